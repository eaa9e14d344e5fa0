/*
 * Main contact backup screen showing login state, the device contact count, and the number and
 * date of the last server backup, with entries that start backup and restore activities. Login
 * state lives in the static ContactCommon.mContactAccount, reloaded from preferences in onCreate
 * when the saved login state flag is set. onResume rereads the preferences and the contact count
 * each time the screen returns to the front, so values change by child activities appear. Before
 * starting a server or card activity it sets a static flag on the target class. When nobody is
 * logged in, server actions open the login screen with a session extra instead: 1 for backup, 2
 * for restore. Back must be pressed twice to leave, and a rightward swipe triggers the debug copy
 * of the contact files.
 */
package com.jallaren.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.util.Market;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.antivirus.util.NqUtil;
import com.jallaren.contact.vcard.ContactData;
import com.jallaren.contactbackup.R;

import java.io.File;

public class ContactGuide extends Activity {
	private TextView passportState;
	/**
	 * Number of back presses that only show a toast before the next press finishes the activity.
	 */
	private static final int QUIT_COUNT = 1;
	
	private TextView contactsMobileNum;
	private TextView contactsBackupNum;
	private TextView lastTimeBackup;
	private LinearLayout layout4;
	private RelativeLayout backupContact;
	private RelativeLayout restoreContact;
	private RelativeLayout managePassport;
	private RelativeLayout moreApps;
	private RelativeLayout mAutoBackup;
	private TextView mTitle;
	private CheckBox mNeedAutoBackup;
	
	/**
	 * Set to true just before opening the login screen for a server backup.
	 */
	public static boolean isBackupFromContactGuide = false;
	/**
	 * Set to true just before opening the login screen for a server restore.
	 */
	public static boolean isRestoreFromContactGuide = false;
	private GestureDetector mGestureDetector = null;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_guide);
		
		// read the saved user again when the login state is kept
        JallaRenSharedPreferences<EnumContact> mContactSpf = NQSPFManager.getInstance(this).mContactSpf;
		// When the flag is false, mContactAccount keeps whatever value it already had in this
		// process.
		if(mContactSpf.getBoolean(EnumContact.user_state)) {
			ContactCommon.mContactAccount = mContactSpf.getString(EnumContact.user);
		}
        mTitle = (TextView)findViewById(R.id.activity_name);
        mTitle.setText(R.string.text_contact_backuprestore);
        passportState = (TextView)findViewById(R.id.contacts_passport_state);
        contactsMobileNum = (TextView)findViewById(R.id.contacts_number);
        lastTimeBackup = (TextView)findViewById(R.id.contacts_last_time);
        contactsBackupNum = (TextView)findViewById(R.id.contacts_number_backup);
        layout4 = (LinearLayout)findViewById(R.id.contacts_guide_layout4);
        
        mAutoBackup = (RelativeLayout)findViewById(R.id.auto_backup_layout);
        mAutoBackup.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View arg0) {
        		clickAutoBackup();
        	}
        });
        
        backupContact = (RelativeLayout)findViewById(R.id.contact_backup_layout);
        backupContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				clickBackupToServer();
			}
        });
        restoreContact = (RelativeLayout)findViewById(R.id.contact_restore_layout);
        restoreContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				clickRestoreFromServer();
			}   	
        });
        managePassport = (RelativeLayout)findViewById(R.id.contact_manage_passport_layout);
        managePassport.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				clickAccountAdmin();
			}   	
        });
        moreApps = (RelativeLayout)findViewById(R.id.jallaren_more_layout);
        moreApps.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Market.MoreApps(ContactGuide.this);
			}   	
        });
        
        mNeedAutoBackup = (CheckBox)findViewById(R.id.autobackup_checkbox);
        // Touches reach this detector only through onTouchEvent below.
        mGestureDetector = new GestureDetector(new GestureDetectorEx());
	}

	
	
	// a horizontal swipe to the right triggers the debug copy of the contact files
	private class GestureDetectorEx extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Swipe limits in pixels and pixels per second, compared in onFling.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {			
			
			// Any exception from the checks or the copy is swallowed so a fling can never crash
			// the screen.
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// Example: start (100, 300), end (260, 350), velocityX 500: vertical drift 50 is
				// within 250, the move right is 160 > 120, and the speed is 500 > 200, so the copy
				// runs. A leftward swipe gives a negative difference and never triggers it.
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {					
					ContactCommon.informationProcess(ContactGuide.this);					
				}
			} catch (Exception e) {
			}
			// Always false, so the fling is never reported as consumed.
			return false;
		}
		
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Events are only observed and onTouchEvent always returns false.
		mGestureDetector.onTouchEvent(event);
		return false;
		
	}
	
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 mGestureDetector = null;
		 layout4 = null;
		 passportState = null;
		 contactsMobileNum = null;
		 lastTimeBackup = null;
		 contactsBackupNum = null;
		 mTitle = null;
		 mNeedAutoBackup = null;
		 backupContact = null;
		 restoreContact = null;
		 managePassport = null;
		 moreApps = null;
	 }
	
    @Override
	protected void onResume() {
		super.onResume();
		// Resetting here means a user coming back to this screen again needs two fresh back
		// presses to leave.
		backCount = 0;

		JallaRenSharedPreferences<EnumContact> mContactSpf = NQSPFManager.getInstance(this).mContactSpf;
		// Defaults of "0" stand for never backed up and drive the visibility logic at the end of
		// this method.
		String contacts_backup_number = mContactSpf.getString(EnumContact.contacts_network, "0");
		String contacts_backup_time = mContactSpf.getString(EnumContact.contacts_backup_time, "0");
		
		if(TextUtils.isEmpty(ContactCommon.mContactAccount)) {
			this.passportState.setText(R.string.contacts_guide_passport_log_off);
		} else {
			passportState.setText(ContactCommon.mContactAccount);
		}
		
		Boolean isAutoBackup = NQSPFManager.getInstance(this).mContactSpf.getBoolean(EnumContact.need_auto_backup, false);
		// Auto backup is forced off and saved as off whenever nobody is logged in, whatever was
		// stored.
		if(!isAutoBackup || TextUtils.isEmpty(ContactCommon.mContactAccount)) {
			mNeedAutoBackup.setChecked(false);
			NQSPFManager.getInstance(this).mContactSpf.putBoolean(EnumContact.need_auto_backup, false);
		} else {
			mNeedAutoBackup.setChecked(true);
		}
		// On the first resume the listener is attached after setChecked, so that call triggers
		// nothing. On later resumes it is already attached and repeats the same preference write.
		SetCheckboxClickableState();
		
		String[] sContactsProjection = new String[] {
       		"_id",
	    };
		// Same count as ContactCommon.getContactCount, done inline so the label can show " 0" when
		// no cursor is returned.
		Cursor mContactCursor = getContentResolver().query(ContactData.CONTENT_URI, sContactsProjection, null, null, null);
        if(mContactCursor == null) {
        	// fall back to the legacy contacts provider
        	Uri mContactsPhoneUri = Uri.parse("content://contacts/people"); 
        	mContactCursor = getContentResolver().query(mContactsPhoneUri, sContactsProjection, null, null, null);
        }
		Integer  mContactsNumber = 0;
        if(mContactCursor != null) {
        	mContactCursor.moveToFirst();
			mContactsNumber = mContactCursor.getCount();
	        if(mContactsNumber > 0) {
	        	contactsMobileNum.setText(" " + mContactsNumber.toString());
	        } else {
	        	contactsMobileNum.setText(" 0");
	        }
	        mContactCursor.close();
        } else {
        	contactsMobileNum.setText(" 0");
        }
		if(contacts_backup_number.equals("0")) {
			contactsBackupNum.setText(" 0");
		} else {
			contactsBackupNum.setText(" " + contacts_backup_number);
		}
		// A backup count of "0" hides the last-backup row entirely.
		if(contacts_backup_number.equals("0")) {
			layout4.setVisibility(View.GONE);
		} else {
			// Keeps only the text before the first space; for a value like yyyy-MM-dd HH:mm:ss
			// that is the date. A value without spaces is shown whole.
			String[] temp = contacts_backup_time.split(" ");
			lastTimeBackup.setText(" " + temp[0]);
			layout4.setVisibility(View.VISIBLE);
		}
	}
    
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) 
    {  
        switch (item.getItemId())  
        {  
            case R.id.backup_to_sdcard:
            	clickBackupToCard();	
                break;  
            case R.id.restore_from_sdcard:  
            	clickRestoreFromCard();
                break;  
            case R.id.privacy_promise:
            	clickPrivacyPromise();
                break;  
            case R.id.advice_feedback:
            	NqUtil.clickAdviceFeedback(this);
                break;  
            default:
        		// Unknown items return false so the default menu handling can run.
        		return false;
        }  
        return true;  
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contacts_menu, menu);
        return true;
	}
	
	private void clickBackupToServer() {
		if(TextUtils.isEmpty(ContactCommon.mContactAccount)) {
			// Without a login, the backup is deferred to the login screen; session 1 marks it as a
			// backup request.
			isBackupFromContactGuide = true;
			Intent mLogin = new Intent(ContactGuide.this, ContactAccountLogin.class);
			mLogin.putExtra("session", 1);
			ContactGuide.this.startActivity(mLogin);
		} else {
			// The static flag is set before startActivity so the new activity can read it when it
			// starts.
			ServerBackupDoing.mFromContactGuide = true;
        	Intent mIntentServerBackup = new Intent(ContactGuide.this, ServerBackupDoing.class);
        	ContactGuide.this.startActivity(mIntentServerBackup);
		}
	}
	
	private void clickRestoreFromServer() {
		if(TextUtils.isEmpty(ContactCommon.mContactAccount)) {
			// Session 2 marks the login as a restore request.
			isRestoreFromContactGuide = true;
			Intent mLogin = new Intent(ContactGuide.this, ContactAccountLogin.class);
			mLogin.putExtra("session", 2);
			ContactGuide.this.startActivity(mLogin);
		} else {
			ServerRestoreDoing.mFromContactGuide = true;
        	Intent mIntentServerRestore = new Intent(ContactGuide.this, ServerRestoreDoing.class);
        	ContactGuide.this.startActivity(mIntentServerRestore);
		}
	}
	
	private void clickPrivacyPromise() {
		Uri uri;
		// Only a simplified Chinese locale gets the plain page; all others get the English
		// language query.
		if(CommonMethod.isLocalSimpleChinese()) {	
			uri = Uri.parse(getString(R.string.text_privacy_promise_website));
		} else {
			uri = Uri.parse(getString(R.string.text_privacy_promise_website) + "?l=en_us");
		}
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}	
		
	private void clickAccountAdmin() {
		Intent mIntentAccountAdmin = new Intent(this, AccountAdminGuide.class);
    	startActivity(mIntentAccountAdmin);
	}
	
	private void clickRestoreFromCard() {
		

	        // check that the SD card can be accessed
	        File fileSdCardReal = new File("/sdcard");
	        boolean isSdCardOK = false;
			if(fileSdCardReal.exists() && fileSdCardReal.isDirectory() && fileSdCardReal.canRead()) {
				isSdCardOK = true;
			}     
			if(isSdCardOK) {
		        JallaRenSharedPreferences<EnumContact> mContactSpf = NQSPFManager.getInstance(ContactGuide.this).mContactSpf;
		        String mSDCardPath = mContactSpf.getString(EnumContact.bpfile_card);
		        // Restore opens if either a backup path was saved in preferences or a readable
		        // backup file exists at the default card location; if neither, a tip dialog is
		        // shown.
		        if(TextUtils.isEmpty(mSDCardPath) && TextUtils.isEmpty(ContactCommon.getSDCardFilePath(this))) {
		        	CommonMethod.messageDialog(ContactGuide.this, R.string.text_not_backup_to_card_tip, R.string.label_jallaren_antivirus);
		        } else {
		        	CardRestoreDoing.mFromContactRestoreGuide = true;
		        	Intent mIntentCardRestore = new Intent(ContactGuide.this, CardRestoreDoing.class);
		        	ContactGuide.this.startActivity(mIntentCardRestore);
				}
			} else {
				CommonMethod.messageDialog(ContactGuide.this, R.string.text_because_nosdcard, R.string.label_jallaren_antivirus);
			}	        

	}
	private void clickBackupToCard() {
        // check that the SD card can be accessed
		File fileSdCardReal = new File("/sdcard");
        boolean isSdCardOK = false;
		// Only the existence and readability of /sdcard are checked here before the backup
		// activity starts.
		if(fileSdCardReal.exists() && fileSdCardReal.isDirectory() && fileSdCardReal.canRead()) {
			isSdCardOK = true;
		}     
		if(isSdCardOK) {
        	CardBackupDoing.mFromContactBackupGuide = true;
        	Intent mIntentCardBackup = new Intent(ContactGuide.this, CardBackupDoing.class);
        	ContactGuide.this.startActivity(mIntentCardBackup);	
		} else {
			CommonMethod.messageDialog(ContactGuide.this, R.string.text_because_nosdcard, R.string.label_jallaren_antivirus);
		}
	}	
	
	/**
	 * Tapping the row toggles the checkbox by hand. Each setChecked that changes the state also
	 * fires the listener from SetCheckboxClickableState, which writes the same value again.
	 */
	private void clickAutoBackup() {
		if(TextUtils.isEmpty(ContactCommon.mContactAccount)) {
			mNeedAutoBackup.setChecked(false);
			NQSPFManager.getInstance(this).mContactSpf.putBoolean(EnumContact.need_auto_backup, false);
			Toast.makeText(getApplicationContext(), R.string.contacts_backup_login_toast, Toast.LENGTH_SHORT).show();
		} else {
			if(mNeedAutoBackup.isChecked()) {
				NQSPFManager.getInstance(this).mContactSpf.putBoolean(EnumContact.need_auto_backup, false);
				mNeedAutoBackup.setChecked(false);
			} else {
				NQSPFManager.getInstance(this).mContactSpf.putBoolean(EnumContact.need_auto_backup, true);
				mNeedAutoBackup.setChecked(true);
			}
		}
	}
	
	/**
	 * Handles direct taps on the checkbox itself. Checking it while nobody is logged in reverts it
	 * to unchecked, which re-enters this listener with false and stores false.
	 */
	private void SetCheckboxClickableState() {
		mNeedAutoBackup.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton btn,boolean isChecked){
				if(isChecked) {
					if(TextUtils.isEmpty(ContactCommon.mContactAccount)) {
						mNeedAutoBackup.setChecked(false);
						NQSPFManager.getInstance(ContactGuide.this).mContactSpf.putBoolean(EnumContact.need_auto_backup, false);
						Toast.makeText(getApplicationContext(), R.string.contacts_backup_login_toast, Toast.LENGTH_SHORT).show();
					} else {
						NQSPFManager.getInstance(ContactGuide.this).mContactSpf.putBoolean(EnumContact.need_auto_backup, true);
					}
				} else {
					NQSPFManager.getInstance(ContactGuide.this).mContactSpf.putBoolean(EnumContact.need_auto_backup, false);
				}
			}
		});
		
	}
	
	/**
	 * Counts back presses since the last onResume.
	 */
	private int backCount = 0;
	
	 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// First press: 0 differs from 1, so the count becomes 1 and a toast is shown.
				// Second press: the count equals 1 and the activity finishes. Returning true stops
				// the default back handling either time.
				if (backCount == QUIT_COUNT) {
					finish();
				} else {
					backCount += 1;
					 Toast.makeText(this, getString(R.string.exit_manager), Toast.LENGTH_SHORT).show();
				}
				return true;
			default:
				// Keys other than back get the platform default behaviour.
				return super.onKeyDown(keyCode, event);
		}
	}


}
