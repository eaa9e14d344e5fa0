/*
 * Restores the user's contacts from the network: it downloads a contact file through
 * ContactService, decrypts and unzips it with CommonMethod, then imports it on a VCardReadThread
 * while a progress dialog shows a percentage. The flow starts in clickOk, which fills the request
 * values and runs the request on a background thread. Results come back as handler messages,
 * routed by arg1 in childFunctionCall. Message 22 starts importContact, while 27, 30, 35 and 36
 * end the run with a dialog built in onCreateDialog. The back key, or stopping the progress dialog
 * before an outcome, cancels both the service and the reader thread.
 */
package com.jallaren.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.ProgDlgActivity;
import com.jallaren.antivirus.common.ProgressTextDialog;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.net.contactservice.ContactService;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.contact.vcard.ContactData;
import com.jallaren.contactbackup.R;

import java.io.File;
import java.io.IOException;

public class ServerRestoreDoing extends ProgDlgActivity
{
	/**
	 * Static reference that clickCancel and clickSucc finish and clear when it is non-null.
	 */
	public static Activity mServerRestoreDoing = null;

	/**
	 * One-shot flag read and reset in onCreate; when set, the screen asks for confirmation before
	 * downloading.
	 */
	public static boolean mFromContactGuide = false;

	/**
	 * Request parameters filled in clickOk and read by the background thread that sends the
	 * request.
	 */
	private ContentValues content;

	private ContactService contactService;

	/**
	 * Progress range taken from arg2 of message 21; message 29 clamps progress to it.
	 */
	private int mProgressMax = 0;

	/**
	 * Current progress position; message 29 only ever moves it forward.
	 */
	private int mProgressCurr = 0;

	private VCardReadThread mVCardReadThread = null;

	/**
	 * Set once an outcome message is handled, so that closing the progress dialog afterwards is
	 * not treated as a cancel.
	 */
	private boolean mProgTextMarkSucc = false;

	public String mUnitString = "B";

	public float mUnitDivisor = 1.0f;

	/**
	 * Static text read by dialogs 20, 27, 30, 35 and 36 when they are created, so it is set before
	 * each showDialog call.
	 */
	private static String mMessageBoxText = "";
	
	
	protected void onDestroy() {
		super.onDestroy();
		content = null;
		mUnitString = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		content = new ContentValues();
		contactService = ContactService.getInstance(this);
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// There are two entry paths: a restore started from the guide downloads at once, while
		// mFromContactGuide first shows a confirmation dialog. Each flag is cleared so that a
		// later onCreate does not repeat the action.
		if (ContactGuide.isRestoreFromContactGuide) {
			ContactGuide.isRestoreFromContactGuide = false;
			clickOk();
		}

		if (mFromContactGuide) {
			mFromContactGuide = false;
			mMessageBoxText = "";
			showDialog(R.string.text_is_restore_from_network);
		}
	}

	/**
	 * 
	 * system key define override method
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops both the network request and any running import before the base class handles
		// the key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mActivityVisible = false;
			if (contactService != null) {
				contactService.cancel();
			}
			if (mVCardReadThread != null) {
				mVCardReadThread.cancel();
				mVCardReadThread = null;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void progressTextDialogOnStop()
	{
		// This runs only while no outcome has been reached. If no reader thread exists yet, the
		// run is still at the download stage, so a message with arg1 25 is posted;
		// childFunctionCall then closes the screen and shows the cancel toast.
		if (!mProgTextMarkSucc)
		{
			if (contactService != null)
			{
				contactService.cancel();
			}

			if (mVCardReadThread != null)
			{
				mVCardReadThread.cancel();
				mVCardReadThread = null;
			}
			else
			{
				Message msg = new Message();
				msg.what = 12;
				msg.arg1 = 25;
				msg.arg2 = 0;
				mHandler.sendMessage(msg);
			}
		}
		super.progressTextDialogOnStop();
	}

	/**
	 * Function : create dialog Input : id Return : Dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Every listener here leads to clickCancel, clickOk, clickSucc or viewContact. Back
		// pressed on any of these dialogs counts as a cancel.
		OnClickListener cancelListener = new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				clickCancel();
			}
		};

		DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean ret = false;
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_BACK:
						clickCancel();
						ret = true;
						break;
				}

				return ret;
			}
		};

		OnClickListener viewContact = new OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				viewContact();
			}
		};

		DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				clickOk();
			}
		};

		DialogInterface.OnClickListener succListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				clickSucc();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		// Dialog ids match the arg1 codes used in childFunctionCall. The confirmation dialog uses
		// its string resource id as its dialog id.
		switch (id)
		{
			case 20:
				builder.setTitle(R.string.label_jallaren_antivirus);
				builder.setMessage(mMessageBoxText);
				builder.setPositiveButton(R.string.label_ok, cancelListener);
				builder.setOnKeyListener(mOnKeyListener);
				dialog = builder.create();
				break;
				
				
			case R.string.text_is_restore_from_network:
			
				builder.setTitle(R.string.label_jallaren_antivirus);
				builder.setMessage(R.string.text_is_restore_from_network);
				builder.setPositiveButton(R.string.label_ok, downloadListener);
				builder.setNegativeButton(R.string.label_cancel, cancelListener);
				builder.setOnKeyListener(mOnKeyListener);
				dialog = builder.create();
				break;

			case 27:
				builder.setTitle(R.string.label_jallaren_antivirus);
				builder.setMessage(mMessageBoxText);
				builder.setPositiveButton(R.string.label_ok, cancelListener);
				builder.setOnKeyListener(mOnKeyListener);
				dialog = builder.create();
				break;

			// If an activity can show contacts, OK opens them and Cancel only closes the screen;
			// otherwise OK closes the screen.
			case 30:
				builder.setTitle(R.string.label_restore_success_tip);
				builder.setMessage(mMessageBoxText);
				Intent intent = new Intent(Intent.ACTION_VIEW, ContactData.CONTENT_URI);
				if (ContactCommon.contactViewIsExist(intent, getPackageManager())) {
					builder.setPositiveButton(R.string.label_ok, viewContact);
					builder.setNegativeButton(R.string.label_cancel, succListener);
				} else {
					builder.setPositiveButton(R.string.label_ok, succListener);
				}
				builder.setOnKeyListener(mOnKeyListener);
				dialog = builder.create();
				break;

			case 35:
				builder.setTitle(R.string.label_jallaren_antivirus);
				builder.setMessage(mMessageBoxText);
				builder.setPositiveButton(R.string.label_ok, cancelListener);
				builder.setOnKeyListener(mOnKeyListener);
				dialog = builder.create();
				break;

			// OK on the download-failure dialog retries the download through clickOk.
			case 36:
				builder.setTitle(R.string.label_jallaren_antivirus);
				builder.setMessage(mMessageBoxText);
				builder.setPositiveButton(R.string.label_ok, downloadListener);
				builder.setNegativeButton(R.string.label_cancel, cancelListener);
				builder.setOnKeyListener(mOnKeyListener);
				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void childFunctionCall(Message msg)
	{
		// Messages are chosen by arg1; arg2 carries a number and obj carries error text where one
		// is given.
		int param = msg.arg1;
		switch (param)
		{
			case 27: // import error
			{
				// Each final outcome sets mProgTextMarkSucc first so that dismissing the progress
				// dialog does not trigger the cancel path. Failures log code 24 and success logs
				// 23.
				mProgTextMarkSucc = true;
				ContactCommon.writeOperationLog(24, getFilesDir().getPath());
				CommonMethod.sendUserMessage(mHandler, 10);
				mMessageBoxText = (String) msg.obj;
				showDialog(27);
			}
				break;

			case 21: // set maxrange
			{
				mProgressMax = msg.arg2;
				mProgTextRight = "0%";

				CommonMethod.sendUserMessage(mHandler, 8, mProgressMax);
			}
				break;

			case 29:
			{
				int value = msg.arg2;
				// Stale values are ignored and values above the range are clamped. For example,
				// with max 200 a value of 50 gives 50*100/200 = "25%", and a value of 250 becomes
				// 200, which gives "100%".
				if (value >= mProgressCurr)
				{
					if (value > mProgressMax)
					{
						value = mProgressMax;
					}

					mProgressCurr = value;
					int progress = (int) (((float) (mProgressCurr * 100)) / mProgressMax);
					mProgTextRight = progress + "%";

					CommonMethod.sendUserMessage(mHandler, 9, mProgressCurr);
				}
			}
				break;

			case 35: // Connect failed
			{
				mProgTextMarkSucc = true;
				ContactCommon.writeOperationLog(24, getFilesDir().getPath());
				CommonMethod.sendUserMessage(mHandler, 10);
				mMessageBoxText = (String) msg.obj;
				showDialog(35);
			}
				break;

			case 36: // download failed
			{
				mProgTextMarkSucc = true;
				ContactCommon.writeOperationLog(24, getFilesDir().getPath());
				CommonMethod.sendUserMessage(mHandler, 10);
				mMessageBoxText = getString(R.string.text_downloading_fail);
				showDialog(36);
			}
				break;

			case 30:
			{
				mProgTextMarkSucc = true;
				ContactCommon.writeOperationLog(23, getFilesDir().getPath());
				CommonMethod.sendUserMessage(mHandler, 10);

				// arg2 is the number imported, and count is the phone's total after the import;
				// both fill the result text.
				int importCount = msg.arg2;
				int count = ContactCommon.getContactCount(this);
				Intent intent = new Intent(Intent.ACTION_VIEW, ContactData.CONTENT_URI);
				if (ContactCommon.contactViewIsExist(intent, getPackageManager())) {
					mMessageBoxText = getString(R.string.text_resotre_network_contact_succ_result,importCount, count);
				} else {
					mMessageBoxText = getString(R.string.text_resotre_network_contact_succ_result_noview,importCount, count);
				}
				showDialog(30);
			}
				break;

			case 25:
			{
				clickCancel();
				// arg2 fills the number shown in the cancel toast.
				String strText = getString(R.string.text_restore_cantact_cancel, msg.arg2);
				Toast toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);

				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
				toast.show();
			}
				break;

			case 22:
			{
				// The bar is pushed to full before importing the downloaded file from the app's
				// private files directory.
				if (mProgressCurr < mProgressMax)
				{
					mProgressCurr = mProgressMax;
					mProgTextRight = "100%";
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							CommonMethod.sendUserMessage(mHandler, 9, mProgressCurr);
						}
					});
				}
				File downFile = getFileStreamPath("jallaren_network_down.vcf");
				String fileName = "";
				try
				{
					fileName = downFile.getCanonicalPath();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				importContact(fileName);
			}

			case 37: // do nothing
				break;

			// Any unhandled arg1 is shown to the user in dialog 20 with its code.
			default:
			{
				mMessageBoxText = getString(R.string.text_unprocess_message, msg.arg1);
				showDialog(20);
			}
		}
	}

	/**
	 * 
	 * function : ok button click event
	 */
	private void clickOk() {

		NQSPFManager nqspfMgr = NQSPFManager.getInstance(this);
		JallaRenSharedPreferences<EnumContact> nqspf = nqspfMgr.mContactSpf;

		// A fresh progress dialog is built for each attempt; importContact later retitles this
		// same dialog.
		mProgTextDialog = new ProgressTextDialog(this, R.string.text_downloading_contact1, mHandler);
		mProgTextDialog.setLeftVisibleState(View.VISIBLE);
		mProgTextDialog.setAnimationState(View.VISIBLE);
		mProgTextDialog.setAnimationImageSourceFrom(-1);
		mProgTextDialog.setAnimationImageSourceTo(R.drawable.animation_mobile);

		CommonMethod.sendUserMessage(mHandler, 6);
		// A retry starts afresh: a cancel must stop it, and its progress starts at 0.
		mProgTextMarkSucc = false;
		mProgressCurr = 0;

		content.put("IMEI", CommonMethod.getIMEI(this));
		content.put("IMSI", CommonMethod.getIMSI(this));
		content.put("ContentType", "AV_VCARD");
		content.put("Username", nqspf.getString(EnumContact.user));
		// The password is read from preferences in its encrypted form.
		content.put("Password", nqspf.getEncryptString(EnumContact.password));
		content.put("UID", CommonMethod.getUID(this));

		// The request runs off the UI thread; ContactService reports back through mHandler.
		new Thread(new Runnable() {

			public void run() {
				contactService.request(mHandler, content, Value.Command_DownloadFile);
			}
		}).start();
	}

	/**
	 * 
	 * function : cancel button click event
	 */
	private void clickCancel()
	{
		// Closes the static activity if one is set, dismisses both progress dialogs, then
		// finishes.
		if (mServerRestoreDoing != null)
		{
			mServerRestoreDoing.finish();
			mServerRestoreDoing = null;
		}

		if (mProgTextDialog != null)
		{
			mProgTextDialog.dismiss();
		}

		if (mProgressDlg != null)
		{
			mProgressDlg.dismiss();
		}

		finish();
	}

	/**
	 * 
	 * function : success button click event
	 */
	private void clickSucc()
	{
		finish();

		if (mServerRestoreDoing != null)
		{
			mServerRestoreDoing.finish();
			mServerRestoreDoing = null;
		}
	}

	/**
	 * 
	 * function : import contacts to phone Input : filepath
	 */
	private void importContact(final String downFileName) {
		// This single failure message, with arg1 27, is used both for a decryption error and for a
		// missing or unreadable file.
		Message msg = new Message();
		msg.what = 12;
		msg.arg1 = 27;

		mProgTextDialog.getTitleTextView().setText(R.string.text_importing_contact2);

		File file = new File(downFileName);

		if (file.exists() && file.canRead()) {

			// Decrypted output goes next to the download. For example, "jallaren_network_down.vcf"
			// becomes "jallaren_network_down.vcf_final".
			final String unzipFileName = downFileName + "_final";

			String errorInfo = CommonMethod.decryAndUnzipFile(downFileName, unzipFileName);

			// A non-empty return is error text; an empty one means the unzipped file is ready.
			if ( !TextUtils.isEmpty(errorInfo) )
			{
				msg.obj = errorInfo;
				mHandler.sendMessage(msg);
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						CommonMethod.sendUserMessage(mHandler, 7);
						CommonMethod.sendUserMessage(mHandler, 9, 0);
					}
				});
				// The reader thread is created and started from a runnable posted to mHandler, so
				// mVCardReadThread is assigned on the handler's thread.
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mVCardReadThread = new VCardReadThread(unzipFileName,
						        ServerRestoreDoing.this, mHandler, mProgTextDialog);
						mVCardReadThread.start();
					}
				});
			}
		} else {
			msg.obj = getString(R.string.text_contact_not_exist, downFileName);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 
	 * function : view imported contacts;
	 */
	private void viewContact()
	{
		// The screen finishes first; if no activity handles the contact view, the exception text
		// is shown as a toast.
		finish();
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, ContactData.CONTENT_URI);
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast toast = Toast.makeText(getApplicationContext(), e.getLocalizedMessage(),
			        Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
			toast.show();
		}
	}
}
