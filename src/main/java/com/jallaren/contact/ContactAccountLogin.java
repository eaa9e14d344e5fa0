/*
 * Shows a sign-in screen for the contact backup account, pre-filling the last saved user name and
 * enabling OK only while both fields hold non-blank text. On OK it hashes the password with SHA-1,
 * puts the user name, the hash and the device UID into a shared ContentValues, and sends a login
 * request on a worker thread. The reply code is read back from that same ContentValues. Results
 * reach the UI through mHandler posts and are dropped if the screen was paused while the request
 * ran. A successful login saves the account and the server's contact count and backup time, then
 * may start the backup or restore screen chosen by the session extra.
 */
package com.jallaren.contact;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.contactbackup.R;

import java.util.Calendar;

public class ContactAccountLogin extends ProgDlgActivity implements
		TextWatcher {
	private EditText mETAccount = null;
	private EditText mETPassword = null;
	private Button mBtnOk = null, mBtnCancel = null;
	private TextView forgetPsw, createAccount;
	/**
	 * Read from the "session" extra. After a successful login, 1 opens the backup screen, 2 opens
	 * the restore screen, and any other value (default 0) opens nothing.
	 */
	private int mSession = 0; // 此页面函数的来由
	private String mAccount;

	private AccountService accountService;

	/**
	 * Also receives the server reply: clickBtnOk reads the "Code" key from it after request
	 * returns.
	 */
	private ContentValues content; // 上传服务器的内容
	/**
	 * When true, a successful login also finishes the activity held in
	 * AccountAdminGuide.mAccountAdminGuide.
	 */
	private boolean isFromAAG;
	/**
	 * Static handle to the most recently created login screen; onCreate sets it and a successful
	 * login finishes whatever it holds.
	 */
	public static Activity mContactAccountLogin = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mETAccount = null;
		mETPassword = null;
		mBtnOk = null;
		mBtnCancel = null;
		forgetPsw = null;
		createAccount = null;
		content = null;
		// Compared first so that destroying an older instance does not clear the reference a newer
		// instance has set.
		if (mContactAccountLogin == this) {
			mContactAccountLogin = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		accountService = AccountService.getInstance(this); 

		content = new ContentValues();
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the platform rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_account_login);
		mContactAccountLogin = this;

		mActivityVisible = true;
		Intent thisIntent = getIntent();
		// Missing extras fall back to session 0, which starts no follow-up screen, and to false.
		mSession = thisIntent.getIntExtra("session", 0);
		isFromAAG = thisIntent.getBooleanExtra("isFromAAG", false);
		mETAccount = (EditText) findViewById(R.id.contacts_account_login_user);
		mETPassword = (EditText) findViewById(R.id.contacts_account_login_pwd);

		mBtnOk = (Button) findViewById(R.id.contact_account_login_ok);
		mBtnCancel = (Button) findViewById(R.id.contact_account_login_cancel);
		forgetPsw = (TextView) findViewById(R.id.contact_account_login_forget);
		createAccount = (TextView) findViewById(R.id.contact_account_login_create);

		// 读取配置
		JallaRenSharedPreferences<EnumContact> spf = NQSPFManager.getInstance(
				this).mContactSpf;
		mAccount = spf.getString(EnumContact.user);
		// With a saved user name, focus jumps straight to the password field; otherwise the
		// account field is set empty.
		if (!TextUtils.isEmpty(mAccount)) {
			mETAccount.setText(mAccount);
			mETPassword.requestFocus();
		} else {
			mETAccount.setText("");
		}
		// 加监听器，检查state使ok可用
		mETAccount.addTextChangedListener(this);
		mETPassword.addTextChangedListener(this);
		// The button is registered too (Button is a TextView), so a change to its own text also
		// re-runs the enable check.
		mBtnOk.addTextChangedListener(this);

		mBtnOk.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickBtnOk();
			}
		});
		mBtnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickBtnCancel();
			}
		});
		forgetPsw.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickForgetBackupAccount();
			}
		});
		createAccount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				clickCreateBackupAccount();
			}
		});
	}

	@Override
	protected void onPause() {
		mActivityVisible = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		mActivityVisible = true;
		super.onResume();
	}

	public void afterTextChanged(Editable s) {

	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Recomputes OK's enabled state from both fields on every edit, whichever view fired.
	 * Whitespace-only input counts as empty after trim, so "  " keeps OK disabled.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String userName = mETAccount.getText().toString().trim();
		String password = mETPassword.getText().toString().trim();
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
			mBtnOk.setEnabled(true);
		} else {
			mBtnOk.setEnabled(false);
		}
	}

	/**
	 * Picks the create-account extra from the ContactGuide flags: the backup flag wins over the
	 * restore flag, and neither sends no extra. Each branch finishes this screen after starting
	 * ContactAccountCreate, and the final finish call runs as well.
	 */
	private void clickCreateBackupAccount() {
		// 从快捷引导页面进来注册新账户
		if (ContactGuide.isBackupFromContactGuide) {
			Intent createBackupAccount = new Intent(this,
					ContactAccountCreate.class);
			createBackupAccount.putExtra("createAccountBackup", true);
			startActivity(createBackupAccount);
			finish();
		} else {
			if (ContactGuide.isRestoreFromContactGuide) {
				Intent createRestoreAccount = new Intent(this,
						ContactAccountCreate.class);
				createRestoreAccount.putExtra("createAccountRestore", true);
				startActivity(createRestoreAccount);
				finish();
			} else {
				startActivity(new Intent(this, ContactAccountCreate.class));
				finish();
			}
		}
		finish();
	}

	/**
	 * The password is sent only as its SHA-1 hex string. On success, the trimmed plain password is
	 * what gets saved through putStringWithEncrypt.
	 */
	private void clickBtnOk() {
		final String account = mETAccount.getText().toString().trim();
		final String password = mETPassword.getText().toString().trim();
		// 显示进度框
		mProgressText = (String) getText(R.string.text_account_logining);
		mProgressDlg = CommonMethod.progressDlgCreate(this, mProgressText,
				mHandler);
		// Message 1 is sent right after the progress dialog is built, before the network work
		// starts.
		CommonMethod.sendUserMessage(mHandler, 1);

		content.put("Username", account);
		content.put("Password", SHA1Util.hex_sha1(password));
		content.put("UID", CommonMethod.getUID(this));

		new Thread(new Runnable() {
			public void run() {
				// Blocking network call, so it runs off the UI thread; request writes the reply
				// into content.
				int ret = accountService.request(null, content, Value.UserAccountLoginCommand);
				final String accountInfo = ContactCommon.getAccountInfo(
						ContactAccountLogin.this, account);
				// Sent before the visibility check, so it goes out whether or not the screen is
				// still shown.
				CommonMethod.sendUserMessage(mHandler, 4);
				// If onPause ran during the request, every result is discarded, including a
				// successful login, so nothing gets saved.
				if (!mActivityVisible) {
					return;
				}

				// Return codes 8 and 16 are reported as a send/receive error; any other value goes
				// on to the reply code.
				if (ret == 8 || ret == 16) {
					handleMSG(R.string.SEND_RECEIVE_ERROR);
					return;
				}

				// A reply without "Code", or with a code other than 0, -1, -2 or -3, ends the
				// thread with no message.
				if (content.containsKey("Code")) {
					String code = content.getAsString("Code");
					if (code.equals("0")) {
						// Posting runs the success steps on mHandler's thread, where the toast,
						// the preference writes and the activity calls are made.
						mHandler.post(new Runnable() {
							public void run() {
								Toast toast = Toast.makeText(
										getApplicationContext(),
										R.string.text_succ_login,
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.BOTTOM
										| Gravity.CENTER_HORIZONTAL, 0, 100);
								toast.show();
								if (isFromAAG) {
									AccountAdminGuide.mAccountAdminGuide
											.finish();
									AccountAdminGuide.mAccountAdminGuide = null;
								}

								// The static reference is finished afterwards. When it points at
								// this instance, this is a second finish of the same activity;
								// otherwise an older login screen is closed.
								finish();

								if (mContactAccountLogin != null) {
									mContactAccountLogin.finish();
									mContactAccountLogin = null;
								}

								switch (mSession) {
								case 1:
									// 备份流程
									startActivity(new Intent(
											ContactAccountLogin.this,
											ServerBackupDoing.class));
									break;
								case 2:
									// 恢复流程
									startActivity(new Intent(
											ContactAccountLogin.this,
											ServerRestoreDoing.class));
									break;
								default:
									break;
								}
								// 登陆成功，将账号，密码保存在配置文件里
								JallaRenSharedPreferences<EnumContact> spf = NQSPFManager
										.getInstance(ContactAccountLogin.this).mContactSpf;
								spf.putStringWithEncrypt(EnumContact.password,
										password);
								spf.putString(EnumContact.user, account);
								spf.putBoolean(EnumContact.user_state, true);
								spf.putString(EnumContact.version, "1.0");
								ContactCommon.mContactAccount = account;
								// 保存网络联系人数量
								if (accountInfo.equals("-1")
										|| accountInfo.equals("-2")
										|| accountInfo.equals("-3")
										|| TextUtils.isEmpty(accountInfo)) {
									spf.putString(
											EnumContact.contacts_network, "0");
									spf.putString(
											EnumContact.contacts_backup_time,
											"0");
								} else {
									// Takes the text between the first and second '#' as the
									// count, and the text before the first 'T' as the time. For
									// "xTy#5" that gives "5" and "x".
									String networkCount = accountInfo
											.split("#")[1];
									String backupTime = accountInfo
											.split("T")[0];
									spf.putString(
											EnumContact.contacts_network,
											networkCount);
									spf.putString(
											EnumContact.contacts_backup_time,
											backupTime);
									spf.putBoolean(
											EnumContact.contactChanged, false);
									spf.putInt(EnumContact.contact_changed_num,
											0);
									// 604800000 ms is 7 × 24 × 3600 × 1000, one week, added to the
									// current time for the next reminder.
									Calendar cl = Calendar.getInstance();
									// 一周后提醒
									spf.putLong(
											EnumContact.next_remind_time,
											cl.getTimeInMillis()
													+ 604800000L);
								}
							}
						});

					} else if (code.equals("-1")) {
						handleMSG(R.string.SYSTEM_ERROR);
					} else if (code.equals("-2")) {
						handleMSG(R.string.USERNAME_NOT_EXIST);
					} else if (code.equals("-3")) {
						handleMSG(R.string.PASSWORD_ERROR);
					}
				}
			}
		}).start();
	}

	/**
	 * Posts the dialog to mHandler so it can be called from the worker thread; the dialog is
	 * titled with label_jallaren_antivirus.
	 */
	private void handleMSG(final int msgID) {
		mHandler.post(new Runnable() {
			public void run() {
				CommonMethod.messageDialog(ContactAccountLogin.this, msgID,
						R.string.label_jallaren_antivirus);
			}
		});
	}

	private void clickBtnCancel() {
		this.finish();
	}

	/**
	 * Closes this screen before opening the password-reset page through ACTION_VIEW. The switch
	 * value is the constant 0, so only case 0 is taken, the first url is always replaced, and
	 * isLocalSimpleChinese alone picks the page's language parameter.
	 */
	private void clickForgetBackupAccount() {
		finish();
		String url = "http://o.vendor.example";

		if (CommonMethod.isLocalSimpleChinese()) {
			switch (0) {
			case 0:
				url = "http://www.vendor.example/uc/goResetPassAndroid.html?l=zh_cn";
				break;
			case 1:
				url = "http://vm.vendor.example:4080/uc/goResetPassAndroid.html?l=zh_cn";
				break;
			case 2:
				url = "http://www.vendor.example/uc/goResetPassAndroid.html?l=zh_cn";
				break;
			default:
				break;
			}
		} else {
			switch (0) {
			case 0:
				url = "http://www.vendor.example/uc/goResetPassAndroid.html?l=en_us";
				break;
			case 1:
				url = "http://vm.vendor.example:4080/uc/goResetPassAndroid.html?l=en_us";
				break;
			case 2:
				url = "http://www.vendor.example/uc/goResetPassAndroid.html?l=en_us";
				break;
			default:
				break;
			}
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}
}
