/*
 * Creates a new backup account from an e-mail address and password, then sends the user on to the
 * flow that opened this screen. onTextChanged, plus a check-box listener that afterTextChanged
 * reinstalls on each edit, decides when Create is enabled: all fields filled, both passwords 6 to
 * 20 characters and the licence box ticked. clickCreate validates the address, the password's
 * characters and the confirm match, then a worker thread sends the request through AccountService
 * and reads the reply's Code from the same ContentValues. On success it saves the account to the
 * contact preferences and, based on intent extras, opens the server backup or restore screen,
 * clearing the matching ContactGuide flag.
 */
package com.jallaren.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.ProgDlgActivity;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.net.accountservice.AccountService;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.contactbackup.R;

public class ContactAccountCreate extends ProgDlgActivity implements TextWatcher{
    /**
     * Holds the typed e-mail address, which becomes both Username and Email in the request and the
     * saved user name.
     */
    private EditText mAccount;
    private EditText mPassword;
    private EditText mConfirmPsw;
    /**
     * Create stays disabled while this box is unticked.
     */
    private CheckBox mCheckBox;
    private TextView mNQLicense;
    private Button mBtnCreate;    
    private Button mBtnCancel;
    private AccountService accountService;
    /**
     * Replaced by a new map on each clickCreate, so a Code from an earlier attempt never carries
     * over.
     */
    private ContentValues content;
    private Handler handler;
    private TextView mTitle;
    /**
     * The name warning shows past 100 characters; the two password warnings show length errors.
     */
    private TextView mNameWarning,mPswNewWarning,mPswCfmWarning;
    
    /**
     * Clears mActivityVisible so the reply runnables that check it return without touching this
     * screen.
     */
    protected void onDestroy()
    {   
        super.onDestroy();
        mActivityVisible = false;
        mAccount = null;
        mPassword = null;
        mConfirmPsw = null;
        mBtnCreate = null;
        mBtnCancel = null;
        mCheckBox = null;
        content = null;
        handler = null;
        mNQLicense = null;
        mTitle = null;
        mNameWarning =mPswNewWarning = mPswCfmWarning =null;
    }
    
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        // Must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.contacts_account_create);
        accountService = AccountService.getInstance(this); 
        mAccount = (EditText)findViewById(R.id.contacts_account_create_user);
        mPassword = (EditText)findViewById(R.id.contacts_account_create_pwd);
        mConfirmPsw = (EditText)findViewById(R.id.contacts_account_create_pwd_confirm);
        mBtnCreate = (Button)findViewById(R.id.contacts_account_create_ok);
        mBtnCancel = (Button)findViewById(R.id.contacts_account_create_cancel);
        mCheckBox = (CheckBox)findViewById(R.id.account_create_agree);
        mNQLicense = (TextView)findViewById(R.id.jallaren_license);
        mTitle = (TextView)findViewById(R.id.activity_name);
        mTitle.setText(R.string.label_create_account_tip);
        mNameWarning = (TextView)findViewById(R.id.contacts_account_create_name_warning);
        mPswNewWarning = (TextView)findViewById(R.id.contacts_account_create_psw_warning);
        mPswCfmWarning = (TextView)findViewById(R.id.contacts_account_create_psw_cfm_warning);
        // Watchers are attached before the prefill below, so its setText runs the enable check and
        // afterTextChanged installs the check-box listener.
        mAccount.addTextChangedListener(this);
        mPassword.addTextChangedListener(this);
        mConfirmPsw.addTextChangedListener(this);
        // Uses the first Google account on the device, if any, as the suggested address and moves
        // the cursor to the password field; with none the field is left empty.
        Account[] googleAccount = AccountManager.get(this).getAccountsByType("com.google");
        if(googleAccount.length > 0)
        {
            mAccount.setText(googleAccount[0].name);
            mPassword.requestFocus();
        }
        else
        {
            mAccount.setText("");
        }
        mAccount.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Runs only when the field loses focus: non-empty text that fails isValidEmail is
                // rejected and cleared, while an empty field passes here and is caught by
                // clickCreate.
                if(!hasFocus)
                {
                    String account = mAccount.getText().toString().trim();
                    boolean isEmail = CommonMethod.isValidEmail(account);
                    if(!isEmail && !TextUtils.isEmpty(account))
                    {
                        CommonMethod.messageDialog(ContactAccountCreate.this, R.string.text_account_invalid, R.string.label_jallaren_antivirus);
                        mAccount.setText("");
                    }
                }
            }            
        });
        mBtnCreate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                clickCreate();
            }            
        });    
        mBtnCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                clickCancel();
            }            
        });
        mNQLicense.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Tapping the licence text opens DeclareNote.
                startActivity(new Intent(ContactAccountCreate.this, DeclareNote.class));
            }
        });
    }
    
    private void clickCancel(){
        // Each extra names the ContactGuide flow that opened this screen; the matching static flag
        // is cleared, and the screen finishes whether or not either extra is set.
        Intent intent = getIntent();
        boolean isBackupFromContactGuide = intent.getBooleanExtra("createAccountBackup", false);
        boolean isRestoreFromContactGuide = intent.getBooleanExtra("createAccountRestore", false);
        if (isBackupFromContactGuide) {
            finish();
            ContactGuide.isBackupFromContactGuide = false;
        }
        if (isRestoreFromContactGuide) {
            finish();
            ContactGuide.isRestoreFromContactGuide = false;
        }
        finish();
    }
    
    protected void clickCreate() 
    {
        // Passwords are trimmed, matching the length checks in onTextChanged.
        final String pwd = mPassword.getText().toString().trim();
        final String pwdcfm = mConfirmPsw.getText().toString().trim();
        accountService = AccountService.getInstance(this); 
        // A fresh map per attempt keeps keys from a previous reply out of this one.
        content = new ContentValues();
        // Checks run in order and stop at the first failure: address format, password characters,
        // then confirm match; only a mismatch clears a field.
        if(!CommonMethod.isValidEmail(mAccount.getText().toString().trim()))
        {
            CommonMethod.messageDialog(this, R.string.text_account_invalid, R.string.label_jallaren_antivirus);
        }
        else if(!CommonMethod.isValidLetterAndNumber(pwd))
        {
            CommonMethod.messageDialog(this, R.string.text_password_must_letter_number, R.string.label_jallaren_antivirus);
        }
        else if(pwd.compareTo(pwdcfm) != 0)
        {
            CommonMethod.messageDialog(this, R.string.text_confirmpsw_wrong, R.string.label_jallaren_antivirus);
            mConfirmPsw.setText("");
        }
        else
        {
            mProgressText = (String)getText(R.string.text_creating_backup_account);
            mProgressDlg = CommonMethod.progressDlgCreate(this, mProgressText, mHandler);
            // 1 shows the progress dialog
            CommonMethod.sendUserMessage(mHandler, 1);
            // The thread keeps its own references: leaving the screen clears the fields.
            final ContentValues content = this.content;
            // The address is read once, trimmed, and reused for the request and for the saved
            // user.
            final String account = mAccount.getText().toString().trim();
            new Thread(new Runnable(){
                public void run()
                {
                    // Device IDs and the UID are read on the worker thread; the password goes into
                    // the request as typed, with no hashing here.
                    content.put("IMEI", CommonMethod.getIMEI(ContactAccountCreate.this));
                    content.put("IMSI", CommonMethod.getIMSI(ContactAccountCreate.this));
                    content.put("Username", account);
                    content.put("Password", pwd);
                    content.put("Email", account);
                    content.put("UID", CommonMethod.getUID(ContactAccountCreate.this));
                    // Blocks until the server replies; the reply's Code is read from the same
                    // content map.
                    int result = accountService.request(handler, content, Value.UserAccountCreateCommand);
                    // 4 dismisses the progress dialog, whatever the reply
                    CommonMethod.sendUserMessage(mHandler, 4);
                    // 8 and 16 mean the request could not be sent or received
                    if(result == 8 || result == 16 )
                    {
                        // Reply handling for a failed send moves to the UI thread through
                        // runOnUiThread.
                        runOnUiThread(new Runnable(){
                            public void run()
                            {
                                if(!mActivityVisible) return;
                                CommonMethod.messageDialog(ContactAccountCreate.this, R.string.SEND_RECEIVE_ERROR, R.string.label_jallaren_antivirus);
                                // 4 dismisses the progress dialog
                                CommonMethod.sendUserMessage(mHandler, 4);
                            }
                        });
                    }
                    else if(content.containsKey("Code"))
                    {
                        String code = content.getAsString("Code");
                        // Only Code 0 counts as success; -1 and -2 show dialogs, and any other
                        // value or no Code at all leaves the screen as it is with the progress
                        // dialog dismissed.
                        if(code.equals("0"))
                        {
                            // Only the toast is posted to the UI thread; the steps after it run on
                            // this worker thread.
                            runOnUiThread(new Runnable(){
                                public void run()
                                {
                                    Toast toast = Toast.makeText(ContactAccountCreate.this, R.string.text_succ_create_account, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 100);
                                    toast.show();
                                }});
                            
                            // The new address is also kept in ContactCommon.mContactAccount.
                            ContactCommon.mContactAccount = account;
                            // A new account starts with contacts_network and contacts_backup_time
                            // set to "0".
                            NQSPFManager.getInstance(ContactAccountCreate.this).mContactSpf.putString(NQSPFManager.EnumContact.contacts_network, "0");
                            NQSPFManager.getInstance(ContactAccountCreate.this).mContactSpf.putString(NQSPFManager.EnumContact.contacts_backup_time, "0");
                            // The extras pick the next screen: a backup flow goes on to
                            // ServerBackupDoing, a restore flow to ServerRestoreDoing, each marked
                            // as coming from ContactGuide; with neither set the screen just
                            // finishes.
                            Intent intent = getIntent();
                            boolean isBackupFromContactGuide = intent.getBooleanExtra("createAccountBackup", false);
                            boolean isRestoreFromContactGuide = intent.getBooleanExtra("createAccountRestore", false);
                            if (isBackupFromContactGuide) {
                                ContactGuide.isBackupFromContactGuide = false;
                                ServerBackupDoing.mFromContactGuide = true;
                                startActivity(new Intent(ContactAccountCreate.this,ServerBackupDoing.class));
                                finish();
                            }
                            if (isRestoreFromContactGuide) {
                                ContactGuide.isRestoreFromContactGuide = false;
                                ServerRestoreDoing.mFromContactGuide = true;
                                startActivity(new Intent(ContactAccountCreate.this,ServerRestoreDoing.class));
                                // Starting a restore also closes any open backup screen and clears
                                // its static reference.
                                if (ServerBackupDoing.mServerBackDoing != null) {
                                    ServerBackupDoing.mServerBackDoing.finish();
                                    ServerBackupDoing.mServerBackDoing = null;
                                }
                                finish();
                            }
                            finish();
                            // Closes the account guide screen if one is recorded, and clears the
                            // reference.
                            if(AccountAdminGuide.mAccountAdminGuide != null){
                                AccountAdminGuide.mAccountAdminGuide.finish();
                                AccountAdminGuide.mAccountAdminGuide = null;
                            }
                            CommonMethod.sendUserMessage(mHandler, 4);
                            
    						// The account is saved as the signed-in user: name, password through
    						// putStringWithEncrypt, user_state true and version "1.0".
    						JallaRenSharedPreferences<NQSPFManager.EnumContact> contactSPF = NQSPFManager.getInstance(ContactAccountCreate.this).mContactSpf;
    						contactSPF.putString(NQSPFManager.EnumContact.user, account);
    						contactSPF.putStringWithEncrypt(NQSPFManager.EnumContact.password, pwd);
    						contactSPF.putBoolean(NQSPFManager.EnumContact.user_state, true);
    						contactSPF.putString(NQSPFManager.EnumContact.version, "1.0");
                        }
                        else if(code.equals("-1"))
                        {
                            runOnUiThread(new Runnable(){
                                public void run()
                                {
                                    if(!mActivityVisible) return;
                                    CommonMethod.messageDialog(ContactAccountCreate.this, R.string.SYSTEM_ERROR, R.string.label_create_account_tip);
                                    CommonMethod.sendUserMessage(mHandler, 4);
                                }});
                        }
                        else if(code.equals("-2"))
                        {
                            runOnUiThread(new Runnable(){
                                public void run()
                                {
                                    if(!mActivityVisible) return;
                                    CommonMethod.messageDialog(ContactAccountCreate.this, R.string.USERNAME_REPEAT, R.string.label_create_account_tip);
                                    CommonMethod.sendUserMessage(mHandler, 4);
                                    // A name that is already taken clears the address field and
                                    // focuses it for a new one.
                                    mAccount.setText("");
                                    mAccount.requestFocus();
                                }});
                        }
                    }  
                    
                }}).start();    
        }         
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after){}

    /**
     * Runs for each of the three fields and re-reads all of them. The first block disables Create
     * when a field is empty or the box is unticked, and otherwise enables it only for lengths 6 to
     * 20; it never disables for bad lengths itself, which is left to the warning checks below, so
     * a 5-character password shows text_less_than_6 and turns the button off there.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        String pwdnew = mPassword.getText().toString().trim();
        String pwdcfm = mConfirmPsw.getText().toString().trim();
        String name = mAccount.getText().toString().trim();
        if(TextUtils.isEmpty(pwdcfm) || TextUtils.isEmpty(pwdnew) || TextUtils.isEmpty(name) || !mCheckBox.isChecked())
        {
            mBtnCreate.setEnabled(false);
        }
        else
        {
            if(pwdnew.length() <= 20 && pwdnew.length() >= 6 && pwdcfm.length() <= 20 && pwdcfm.length() >= 6){
                mBtnCreate.setEnabled(true);
            }
        }
        // A name over 100 characters only shows the warning; it does not change the button.
        if(name.length() > 100){
            mNameWarning.setVisibility(View.VISIBLE);
        }
        else{
            mNameWarning.setVisibility(View.GONE);
        }
        // An empty field hides its warning; the check above already keeps the button off in that
        // case.
        if(pwdnew.length() > 0){
            if(pwdnew.length() < 6){
                mPswNewWarning.setText(R.string.text_less_than_6);
                mPswNewWarning.setVisibility(View.VISIBLE);
                mBtnCreate.setEnabled(false);
            }
            else if(pwdnew.length() > 20){
                mPswNewWarning.setText(R.string.text_more_than_20);
                mPswNewWarning.setVisibility(View.VISIBLE);
                mBtnCreate.setEnabled(false);
            }else{
                mPswNewWarning.setVisibility(View.GONE);
            }
        }else{
            mPswNewWarning.setVisibility(View.GONE);
        }
        if(pwdcfm.length() > 0){
            if(pwdcfm.length() < 6){
                mPswCfmWarning.setText(R.string.text_less_than_6);
                mPswCfmWarning.setVisibility(View.VISIBLE);
                mBtnCreate.setEnabled(false);
            }
            else if(pwdcfm.length() > 20){
                mPswCfmWarning.setText(R.string.text_more_than_20);
                mPswCfmWarning.setVisibility(View.VISIBLE);
                mBtnCreate.setEnabled(false);
            }else{
                mPswCfmWarning.setVisibility(View.GONE);
            }
        }
        else{
            mPswCfmWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Each edit installs a new check-box listener that captures the three trimmed texts at that
     * moment and replaces the one before it, so ticking the box judges the texts as they stood
     * after the latest edit.
     */
    public void afterTextChanged(Editable s){
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            final String textAccount = mAccount.getText().toString().trim();
            final String textPassword = mPassword.getText().toString().trim();
            final String textConfirmPsw = mConfirmPsw.getText().toString().trim();
            
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
                // Unticking disables Create; ticking enables it only when the captured texts are
                // all non-empty and both passwords are 6 to 20 characters, the same rule
                // onTextChanged applies.
                if(!isChecked && !mCheckBox.isChecked()){
                    mBtnCreate.setEnabled(false);
                }
                else{
                    if(TextUtils.isEmpty(textAccount) || TextUtils.isEmpty(textPassword) || TextUtils.isEmpty(textConfirmPsw)){
                        mBtnCreate.setEnabled(false);
                    }
                    else{
                        if(textPassword.length() < 6 || textPassword.length() > 20 || textConfirmPsw.length() < 6 
                        		|| textConfirmPsw.length() > 20){
                            mBtnCreate.setEnabled(false);
                        }
                        else{
                            if(!isChecked){
                                mBtnCreate.setEnabled(false);
                            }
                            else{
                                mBtnCreate.setEnabled(true);
                            }
                        }
                    }
                }
            }
        });
    }
}
