/*
 * Lets a signed-in contact-backup user change the account password. Any edit in the four fields
 * re-runs onTextChanged, which enables OK only when all fields are filled and the three passwords
 * are 6 to 20 characters long, and shows length warnings for the new and confirm fields. clickOk
 * checks the new password's characters and the confirm match, then sends the hex_sha1 forms of the
 * old and new passwords through AccountService on a worker thread and handles the reply on
 * mHandler. mActivityVisible is true from onCreate until onDestroy, and the reply code shows
 * dialogs or stores anything only while it is true.
 */
package com.jallaren.contact;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jallaren.antivirus.codec.SHA1Util;
import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.ProgDlgActivity;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.net.accountservice.AccountService;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.contactbackup.R;

public class ContactAccountChange extends ProgDlgActivity implements TextWatcher{
    private EditText mETUser;
    private EditText mETPwdOrg;
    private EditText mETPwdNew;
    private EditText mETPwdCfm;
    private Button mBtnOk;
    /**
     * Read by the reply runnable posted to mHandler; once onDestroy sets it false, a late reply
     * shows no dialog and stores nothing.
     */
    private boolean mActivityVisible = false;
    private AccountService accountService;
    private String mAccount;
    /**
     * Request and reply share this map: clickOk puts the request keys in, and the reply's Code is
     * read back from it after accountService.request returns.
     */
    private ContentValues content;
    private Handler handler;
    private TextView mTVWarning1,mTVWarning2;
    private TextView mTitle;
    /**
     * Drops view and data references; mActivityVisible is cleared so a request still running finds
     * the screen gone.
     */
    protected void onDestroy()
    {   
        super.onDestroy();
        mActivityVisible = false;
    	mETUser = null;
    	mETPwdOrg = null;
    	mETPwdNew = null;
    	mETPwdCfm = null;
    	mBtnOk = null;
    	mAccount = null;
    	content = null;
        handler = null;
        mTVWarning1 = mTVWarning2 = null;
        mTitle = null;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The service and the request map are set up before super.onCreate, so they exist before
        // any click can use them.
        accountService = AccountService.getInstance(this);
        content = new ContentValues();
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, which is why the layout is set
        // after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.contact_account_change);
        mActivityVisible = true;
        mETUser = (EditText)findViewById(R.id.contact_account_change_user);
        mETPwdOrg = (EditText)findViewById(R.id.contact_account_change_pwdorg);
        mETPwdNew = (EditText)findViewById(R.id.contact_account_change_pwdnew);
        mETPwdCfm = (EditText)findViewById(R.id.contact_account_change_pwdcfm);
        mBtnOk = (Button)findViewById(R.id.contact_account_change_ok);
        mTVWarning1 = (TextView)findViewById(R.id.contact_account_change_warning1);
        mTVWarning2 = (TextView)findViewById(R.id.contact_account_change_warning2);
        mTitle = (TextView)findViewById(R.id.activity_name);
        mTitle.setText(R.string.label_change_password);
        // Listeners go on only after every view is found, because setText below fires
        // onTextChanged, which reads mBtnOk and both warnings.
        mETUser.addTextChangedListener(this);
        mETPwdOrg.addTextChangedListener(this);
        mETPwdNew.addTextChangedListener(this);
        mETPwdCfm.addTextChangedListener(this);
        // The user field is prefilled with the saved user name; that setText runs the enable check
        // once, so OK starts disabled while the password fields are empty.
        mAccount = NQSPFManager.getInstance(this).mContactSpf.getString(NQSPFManager.EnumContact.user);
        mETUser.setText(mAccount);
        mBtnOk.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
            	clickOk();
            }
        });
        
        Button btnCancel = (Button)findViewById(R.id.contact_account_change_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view)
            {
            	clickCancel();
            }
        });
    }
    
    public void afterTextChanged(Editable s) 
    {}

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) 
    {}

    /**
     * Called for any of the four fields, so it re-reads all of them rather than using s. Trimmed
     * lengths decide: a new password "abc12" (5 characters) shows the less-than-6 warning and
     * disables OK, while "abc123" (6) clears the warning.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) 
    {
    	String account = mETUser.getText().toString().trim();
    	String pwdorg = mETPwdOrg.getText().toString().trim();
    	String pwdnew = mETPwdNew.getText().toString().trim();
    	String pwdcfm = mETPwdCfm.getText().toString().trim();
    	if(TextUtils.isEmpty(account) || TextUtils.isEmpty(pwdorg) || TextUtils.isEmpty(pwdnew) || TextUtils.isEmpty(pwdcfm)){
    		mBtnOk.setEnabled(false);
    	}else{
    	    if(pwdorg.length() < 6 || pwdorg.length() > 20 || pwdnew.length() < 6 
    	    		|| pwdnew.length() > 20 || pwdcfm.length()< 6 || pwdcfm.length()>20){
    	        mBtnOk.setEnabled(false);
    	    }
    	    else{
    	        mBtnOk.setEnabled(true);
    	    }
    	}
    	// Warnings cover only the new and confirm fields and stay hidden while a field is empty;
    	// the old password gets no warning, only the disabled button.
    	if(pwdnew.length() > 0){
        	if(pwdnew.length() < 6){
        		mTVWarning1.setText(R.string.text_less_than_6);
        		mTVWarning1.setVisibility(View.VISIBLE);
        	}else if(pwdnew.length() > 20){
        		mTVWarning1.setText(R.string.text_more_than_20);
        		mTVWarning1.setVisibility(View.VISIBLE);
        	}else{
        		mTVWarning1.setVisibility(View.GONE);
        	}
        }else{
        	mTVWarning1.setVisibility(View.GONE);
        } 
        if(pwdcfm.length() > 0){
        	if(pwdcfm.length() < 6){
        		mTVWarning2.setText(R.string.text_less_than_6);
        		mTVWarning2.setVisibility(View.VISIBLE);
        	}else if(pwdcfm.length() > 20){
        		mTVWarning2.setText(R.string.text_more_than_20);
        		mTVWarning2.setVisibility(View.VISIBLE);
        	}else{
        		mTVWarning2.setVisibility(View.GONE);
        	}
        }else{
        	mTVWarning2.setVisibility(View.GONE);
        }    	
    }
    
    private void clickOk()
    {
		// These values are not trimmed, unlike the checks in onTextChanged, so spaces the user
		// typed go into the hashed values and the stored password.
		final String account = mETUser.getText().toString();
		final String pwdorg = mETPwdOrg.getText().toString();
		final String pwdnew = mETPwdNew.getText().toString();
		final String pwdcfm = mETPwdCfm.getText().toString();
		if(!CommonMethod.isValidLetterAndNumber(pwdnew)){
			CommonMethod.messageDialog(this, R.string.text_password_must_letter_number, R.string.label_jallaren_antivirus);
		}
		else if(pwdnew.compareTo(pwdcfm) != 0)
		{
			// A mismatch clears only the confirm field and puts the cursor back there.
			final String msg = getString(R.string.text_antilost_setpassword_diff);
			CommonMethod.messageDialog(this, msg, R.string.label_jallaren_antivirus);
			mETPwdCfm.setText("");
			mETPwdCfm.requestFocus();
		}
		else
		{
			// Both the old and the new password go out as SHA1Util.hex_sha1 values, next to the
			// user name and the device UID.
			content.put("Username", account);
			content.put("Password", SHA1Util.hex_sha1(pwdorg));
			content.put("NewPassword", SHA1Util.hex_sha1(pwdnew));
	        content.put("UID", CommonMethod.getUID(this));
			mProgressText = (String)getText(R.string.text_connecting);
			mProgressDlg = CommonMethod.progressDlgCreate(this, mProgressText, mHandler);
			// 1 shows the progress dialog
			CommonMethod.sendUserMessage(mHandler, 1);
			
			new Thread(new Runnable() {				
				public void run() {
					// Blocks this worker thread until the server answers; both the returned result
					// and content's Code key are read after it.
					int result = accountService.request(ContactAccountChange.this.handler, ContactAccountChange.this.content, Value.UserAccountPasswordChangeCommand);
					// 4 dismisses the progress dialog
					CommonMethod.sendUserMessage(mHandler, 4);
                    // Posting to mHandler moves reply handling off the worker thread, to the
                    // thread where dialogs and views can be touched.
                    mHandler.post(new Runnable()
                    {   
                        public void run()
                        {
                            if(mActivityVisible){
                                // 8 and 16 mean the request could not be sent or received
        						if(result == 8 || result == 16 )
        						{
        							CommonMethod.messageDialog(ContactAccountChange.this, R.string.SEND_RECEIVE_ERROR, R.string.label_jallaren_antivirus);
        						}
        						else
        						{
        					        // A reply without Code, or with a Code other than 0, -1, -2 or
        					        // -3, shows nothing beyond the dismissed progress dialog.
        					        if(ContactAccountChange.this.content.containsKey("Code")){
        								String code = ContactAccountChange.this.content.getAsString("Code");
                						if(code.equals("0"))
                						{
                							// Saves the new password as typed, not its hex_sha1
                							// value, through putStringWithEncrypt.
                							NQSPFManager.getInstance(ContactAccountChange.this).mContactSpf.putStringWithEncrypt(NQSPFManager.EnumContact.password, pwdnew);
                							finish();
                							// Also closes the account guide screen if its static
                							// instance is set, and clears that reference.
                							if(AccountAdminGuide.mAccountAdminGuide != null){
                								AccountAdminGuide.mAccountAdminGuide.finish();
                								AccountAdminGuide.mAccountAdminGuide = null;
                							}
                							// The toast uses the application context, which stays
                							// valid after finish() above.
                							Toast toast = Toast.makeText(getApplicationContext(), R.string.text_modify_password_succ, Toast.LENGTH_LONG);
                	                        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);
                							toast.show();
                						}
                						else if(code.equals("-1"))
                						{
                							CommonMethod.messageDialog(ContactAccountChange.this, R.string.SYSTEM_ERROR, R.string.label_jallaren_antivirus);
                						}
                						else if(code.equals("-2"))
                						{
                							CommonMethod.messageDialog(ContactAccountChange.this, R.string.USERNAME_NOT_EXIST, R.string.label_jallaren_antivirus);
                						}
                						else if(code.equals("-3"))
                						{
                							CommonMethod.messageDialog(ContactAccountChange.this, R.string.ORIGINAL_PASSWORD_ERROR, R.string.label_jallaren_antivirus);
                							// A wrong original password clears that field and
                							// focuses it for another try.
                							mETPwdOrg.setText("");
                							mETPwdOrg.requestFocus();
                						}
        								
        					        }
        						}
                            }
                        }});		
				}
			}).start();	
		}		
    }
    
    private void clickCancel()
    {			
		// Leaves without sending any request.
		finish();
    }    
}
