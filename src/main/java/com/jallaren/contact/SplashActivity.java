/*
 * Shows a splash screen whose title carries the app version, then after one second opens
 * ContactGuide with a slide transition and finishes itself. The delayed switch travels through
 * splashHandler as a START_ACTIVITY message. onDestroy removes that message so that leaving early
 * does not launch the guide.
 */
package com.jallaren.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.jallaren.contactbackup.R;

public class SplashActivity extends Activity 
{
	
	private static final int START_ACTIVITY = 0x0100;
	private static final int QUIT = 0x0101;
	/**
	 * The delay is in milliseconds.
	 */
	private static final long DELAY = 1000;//1s

	private TextView title;
	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.contact_backup_splash);
        
        title = (TextView) findViewById(R.id.title); 
        String verName = getString(R.string.text_applogo_text);
        // The version name fills the format placeholder in the logo text.
        verName = String.format(verName, getAppVersionName(SplashActivity.this));
        title.setText(verName);
        
        Message msg = new Message();
		msg.what = START_ACTIVITY;
		splashHandler.sendMessageDelayed(msg, DELAY);
		
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash early cancels the pending switch to the guide screen.
        splashHandler.removeMessages(START_ACTIVITY);
        super.onDestroy();
    }
    
    /**
     * Falls back to "1.0" if the package lookup throws, and returns null if the version name is
     * null or empty.
     */
    private String getAppVersionName(Context context){
		String versionName = "1.0";
		try{		
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if(versionName == null || versionName.length() <= 0) return null;
		}catch(Exception e) {			
			Log.e("ERROR","Exception", e);
		}
		
		return versionName;
	}
   
    private Handler splashHandler = new Handler() 
    {
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case START_ACTIVITY:
					Intent mainIntent = new Intent(SplashActivity.this, ContactGuide.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.finish();					
					// Called right after finish so that the slide animation applies to this screen
					// switch.
					SplashActivity.this.overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left);
				break;
				// QUIT and any other code simply close the splash.
				case QUIT:
					finish();
				break;
				default:
					finish();
				break;
			}
			super.handleMessage(msg);
		}

    };
}
