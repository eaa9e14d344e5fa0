/*
 * Activity that backs contacts up to a server in stages driven by handler messages. clickOk starts
 * VCardExportThread on the file path, and childFunctionCall then handles each message by its
 * msg.arg1. It starts an upload thread that packs the file with CommonMethod.zipAndEncryFile and
 * sends it with account details through ContactService, tracks byte progress, and on completion
 * saves backup details to preferences or shows a dialog built in onCreateDialog. Dialog buttons
 * lead to clickOk, clickCancel, retryUpload, clickSucc or clickAutoBackup. The public static
 * fields let ContactGuide start the flow and let the close paths finish the running instance.
 */
package com.jallaren.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.ProgDlgActivity;
import com.jallaren.antivirus.common.ProgressTextDialog;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.log.LogEngine;
import com.jallaren.antivirus.net.contactservice.ContactService;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.contactbackup.R;

import java.util.Calendar;

/**
 * Backs up the contacts to the server.
 * 
 */
public class ServerBackupDoing extends ProgDlgActivity {
    /**
     * Export worker started by clickOk; it is cancelled and cleared on Back or when the progress
     * dialog stops.
     */
    private VCardExportThread mVCardExportThread = null;

    /**
     * vCard target path; the upload sends this path with "_final" appended, which is the file
     * zipAndEncryFile writes.
     */
    private String mContactFilePath = "";

    private ContactService contactService = null;

    /**
     * Last created instance, set at the end of onCreate; the close paths finish it and set it to
     * null.
     */
    public static Activity mServerBackDoing = null;

    /**
     * Set by other code before launch; onCreate clears it and asks the user to confirm before
     * backing up.
     */
    public static boolean mFromContactGuide = false;

    /**
     * Contact count taken from arg2 of the message that starts an upload; it is kept for
     * retryUpload and for the success text.
     */
    private int mContactCount = 0;

    /**
     * Display unit for byte counts: "KB" with divisor 1024 when the total exceeds 1024 bytes, else
     * "B" with 1. For example, 3072 bytes gives 3072 / 1024 = 3.0, which is passed to
     * floatEndWithTwo and followed by "KB".
     */
    public String mUnitString = "B";

    public float mUnitDivisor = 1;

    /**
     * Total upload length in bytes; case 29 keeps mProgressCurr between its old value and this
     * maximum.
     */
    private int mProgressMax = 0;

    private int mProgressCurr = 0;

    /**
     * Static text that the dialogs with ids 20, 27, 30, 34 and 36 read when onCreateDialog builds
     * them.
     */
    private static String mMessageBoxText = "";

    private String mContactUploadFilePath = "";

    /**
     * Request parameters shared by every upload; each upload thread puts the same keys again,
     * replacing the earlier values.
     */
    private ContentValues content;

    /**
     * Written by the upload thread from the return value of contactService.request; case 23
     * records the backup only when it is 10.
     */
    private int result;

    private JallaRenSharedPreferences<NQSPFManager.EnumContact> mContactSpf;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        content = new ContentValues();
        contactService = ContactService.getInstance(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        NQSPFManager spfManager = NQSPFManager.getInstance(this);
        mContactSpf = spfManager.mContactSpf;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Portrait unless the screen is wider than it is tall.
        if (dm.widthPixels <= dm.heightPixels) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (ContactGuide.isBackupFromContactGuide) // Click the
                                                    // contactBackupGuide,
                                                    // found the contacts..
        {
            // Cleared before clickOk so the guide's request starts the export once, without the
            // confirmation dialog.
            ContactGuide.isBackupFromContactGuide = false;
            clickOk();
        }
        if (mFromContactGuide) {
            mFromContactGuide = false;
            // Emptied because this dialog takes its message from a resource id, not from
            // mMessageBoxText.
            mMessageBoxText = "";
            showDialog(R.string.text_is_backup_to_network_atonce);
        }
        // Add the mServerBackDoing
        mServerBackDoing = this;
    }

    @Override
    /* KeyCode.KEYCODE_BACK Pressed */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            // Marking the activity hidden stops case 23 from filling the progress bar after the
            // user has cancelled.
            mActivityVisible = false;

            // Stop the upload and the export.
            if (null != contactService) {
                contactService.cancel();
            }
            if (mVCardExportThread != null) {
                mVCardExportThread.cancel();
                mVCardExportThread = null;
            }
            // Sends arg1 37, the value childFunctionCall's case 37 handles by closing the screen
            // and showing a toast; arg2 stays 0, and that 0 is formatted into the toast text.
            Message msg = new Message();
            msg.what = 12;
            msg.arg1 = 37;
            mHandler.sendMessage(msg);
        }
        // Returns the superclass result, so Back still gets its default handling after the cancel
        // work.
        return super.onKeyDown(keyCode, event);
    }

    /*
     * Stops the export when the progress dialog stops.
     */
    protected void progressTextDialogOnStop() {
        // Only the export is cancelled here; the superclass handler runs afterwards.
        if (mVCardExportThread != null) {
            mVCardExportThread.cancel();
            mVCardExportThread = null;
        }
        super.progressTextDialogOnStop();
    }

    /*
     * OnCreateDialog to show the Message,Include deciding on whether before or
     * after the backup to give the backup prompt
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                clickOk();
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                clickCancel();
            }
        };

        // Back on any of these dialogs acts like Cancel and closes the whole screen; returning
        // true marks the key as consumed.
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                boolean consumed = false;
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    clickCancel();
                    consumed = true;
                }
                return consumed;
            }
        };
        DialogInterface.OnClickListener uploadListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                retryUpload();
            }
        };
        DialogInterface.OnClickListener succListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clickSucc();
            }
        };

        DialogInterface.OnClickListener autoBackupListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clickAutoBackup();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Ids 20, 27 and 34 build the same message box, whose OK closes the screen; 30 leads to
        // clickSucc, 36 offers retry or cancel, and 37 asks about automatic backup.
        switch (id) {
        case R.string.text_is_backup_to_network_atonce: {
            builder.setTitle(R.string.label_jallaren_antivirus);
            builder.setMessage(R.string.text_is_backup_to_network_atonce);
            builder.setPositiveButton(R.string.label_ok, okListener);
            builder.setNegativeButton(R.string.label_cancel, cancelListener);
            builder.setOnKeyListener(keyListener);
            dialog = builder.create();
            break;
        }
        case 20: {
            builder.setTitle(R.string.label_jallaren_antivirus);
            builder.setMessage(mMessageBoxText);
            builder.setPositiveButton(R.string.label_ok, cancelListener);
            builder.setOnKeyListener(keyListener);
            dialog = builder.create();
            break;
        }
        case 27: {
            builder.setTitle(R.string.label_jallaren_antivirus);
            builder.setMessage(mMessageBoxText);
            builder.setPositiveButton(R.string.label_ok, cancelListener);
            builder.setOnKeyListener(keyListener);
            dialog = builder.create();
            break;
        }
        case 34: {
            builder.setTitle(R.string.label_jallaren_antivirus);
            builder.setMessage(mMessageBoxText);
            builder.setPositiveButton(R.string.label_ok, cancelListener);
            builder.setOnKeyListener(keyListener);
            dialog = builder.create();
            break;
        }
        case 30: {
            builder.setTitle(R.string.label_backup_success_tip);
            builder.setMessage(mMessageBoxText);
            builder.setPositiveButton(R.string.label_ok, succListener);
            builder.setOnKeyListener(keyListener);
            dialog = builder.create();
            break;
        }
        case 36: {
            builder.setTitle(R.string.label_backup_break_off_tip);
            builder.setMessage(mMessageBoxText);
            builder.setPositiveButton(R.string.label_ok, uploadListener);
            builder.setNegativeButton(R.string.label_cancel, cancelListener);
            builder.setOnKeyListener(keyListener);
            dialog = builder.create();
            break;
        }

        case 37: {
            builder.setTitle(R.string.worm_tip);
            builder.setMessage(getString(R.string.auto_backup_under_wifi));
            builder.setPositiveButton(R.string.label_yes, autoBackupListener);
            builder.setNegativeButton(R.string.label_no, cancelListener);
            builder.setOnKeyListener(keyListener);
            dialog = builder.create();
            break;
        }

        default:
            // Any other id is built by ProgDlgActivity.
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /*
     * Child deal with function
     * 
     * @param msg
     *            Message Parameters.
     */
    protected void childFunctionCall(Message msg) {
        // arg1 picks the stage; arg2 carries a byte length, a progress position or a contact
        // count, depending on the stage.
        int type = msg.arg1;
        int length = msg.arg2;
        JallaRenSharedPreferences<NQSPFManager.EnumContact> spf =
                NQSPFManager.getInstance(this).mContactSpf;
        switch (type) {
        case 21: {
            mProgTextDialog.getTitleTextView().setText(
                    R.string.text_uploading_contact2);
            // For example, length 2048 picks KB with divisor 1024, while exactly 1024 stays in
            // bytes.
            if (length > 1024) {
                mUnitDivisor = 1024;
                mUnitString = "KB";
            } else {
                mUnitDivisor = 1;
                mUnitString = "B";
            }
            mProgressMax = length;
            mProgressCurr = 0;
            // Resets the percent text and hands the new maximum to the handler with code 8.
            mProgTextRight = "0%";
            CommonMethod.sendUserMessage(mHandler,
                    8, mProgressMax);
            break;
        }
        case 23: {
            LogEngine.insertOperationItemLog(20, "", getFilesDir().getPath());
            // If the last progress report fell short, the bar is shown at full size and 100%
            // before closing; this is skipped once Back has cleared mActivityVisible.
            if ((true == mActivityVisible) && (mProgressCurr < mProgressMax)) {
                mProgressCurr = mProgressMax;
                if (mUnitString.equalsIgnoreCase("KB")) {
                    mProgTextLeft = ContactCommon
                            .floatEndWithTwo(mProgressCurr / mUnitDivisor)
                            + mUnitString;
                } else {
                    mProgTextLeft = mProgressCurr + mUnitString;
                }
                mProgTextRight = "100%";
                CommonMethod.sendUserMessage(mHandler,
                        9, mProgressCurr);
            }
            CommonMethod
                    .sendUserMessage(mHandler, 10);
            // result is set by the upload thread in case 30 or 33; only the value 10 stores the
            // count, the backup time, the cleared change flag and the next reminder.
            if (result == 10) {
                spf.putString(
                      NQSPFManager.EnumContact.contacts_network, 
                        Integer.toString(mContactCount));
                spf.putString(
                      NQSPFManager.EnumContact.contacts_backup_time,
                        ContactCommon.getPresentTime());
                spf.putBoolean(
                      NQSPFManager.EnumContact.contactChanged,
                        false);

                // Next reminder in one week
                Calendar calendar = Calendar.getInstance();
                // 604800000 ms = 7 × 24 × 3600 × 1000.
                spf.putLong(
                        NQSPFManager.EnumContact.next_remind_time,
                        calendar.getTimeInMillis() + 604800000L);

                // Posted so the text and dialog use mProgressCurr after the updates above; OK on
                // dialog 30 goes to clickSucc.
                mHandler.post(new Runnable() {
                    public void run() {
                        String tmpStr;
                        if (mUnitString.equalsIgnoreCase("KB")) {
                            tmpStr = ContactCommon
                                    .floatEndWithTwo(mProgressCurr / mUnitDivisor)
                                    + mUnitString;
                        } else {
                            tmpStr = mProgressCurr + mUnitString;
                        }
                        mMessageBoxText = getString(
                                R.string.text_backup_contact_to_network_succ_result,
                                mContactCount, tmpStr);
                        showDialog(30);
                    }
                });
            }

            break;
        }
        case 29: {
            // Reports below the current position are dropped so the bar never moves back, and
            // values past the maximum are clamped. For example, max 2048 and a report of 512 give
            // (512 × 100) / 2048 = 25%.
            if (length >= mProgressCurr) {
                if (length > mProgressMax)
                    length = mProgressMax;
                mProgressCurr = length;
                int percent = (int) (((float) (mProgressCurr * 100) / mProgressMax));
                mProgTextRight = percent + "%";
                CommonMethod.sendUserMessage(mHandler,
                        9, mProgressCurr);
            }
            break;
        }
        case 37: {
            // Stops the upload, closes the screen and shows a short toast near the bottom whose
            // text includes arg2.
            if (null != contactService) {
                contactService.cancel();
                contactService = null;
            }
            clickCancel();
            String msgTxt =
                    this.getResources().getString(
                            R.string.text_backup_cantact_cancel, length);
            Toast t =
                    Toast.makeText(this.getApplicationContext(), msgTxt,
                            Toast.LENGTH_SHORT);
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
            t.show();
            break;
        }
        case 27: {
            // Error with its text in msg.obj: stops the service, logs the operation, sends code 10
            // and shows the text with an OK that closes the screen.
            if (null != contactService) {
                contactService.cancel();
                contactService = null;

            }
            ContactCommon.writeOperationLog(21, this.getFilesDir().getPath());
            CommonMethod.sendUserMessage(mHandler,
                    10);
            mMessageBoxText = (String) msg.obj;
            showDialog(27);

            break;
        }
        // Failure with a retry choice: OK on dialog 36 calls retryUpload, which reuses the file
        // that has already been packed.
        case 36: {
            if (null != contactService) {
                contactService.cancel();
                contactService = null;

            }
            ContactCommon.writeOperationLog(21, this.getFilesDir().getPath());
            CommonMethod.sendUserMessage(mHandler,
                    10);
            mMessageBoxText = getString(R.string.text_uploading_fail);
            showDialog(36);
            break;

        }
        // Same as case 27, except that contactService is kept.
        case 34: {
            ContactCommon.writeOperationLog(21, this.getFilesDir().getPath());
            CommonMethod.sendUserMessage(mHandler,
                    10);
            mMessageBoxText = (String) msg.obj;
            showDialog(34);
            break;

        }
        // Export finished with the contact count in arg2: the vCard is packed into the "_final"
        // file on a new thread and then uploaded.
        case 30: {
            mContactCount = msg.arg2;
            mContactUploadFilePath = mContactFilePath + "_final";

            if (null == contactService) {
                contactService = ContactService.getInstance(this);
            }
            new Thread(new Runnable() {
                public void run() {
                    String errorInfo = CommonMethod.zipAndEncryFile(mContactFilePath,
                            mContactUploadFilePath);
                    // A non-empty error string from packing is sent back as arg1 27, and the
                    // request is then not made.
                    if (!TextUtils.isEmpty(errorInfo)) {
                        Message msg = new Message();
                        msg.what = 12;
                        msg.arg1 = 27;
                        msg.obj = errorInfo;
                        mHandler.sendMessage(msg);
                    } else {
                        content.put("IMEI",
                                CommonMethod.getIMEI(ServerBackupDoing.this));
                        content.put("IMSI",
                                CommonMethod.getIMSI(ServerBackupDoing.this));
                        content.put("ContentType",
                                "AV_VCARD");
                        content.put("Username",
                                spf.getString(NQSPFManager.EnumContact.user));
                        content.put("Password",
                                spf.getEncryptString(NQSPFManager.EnumContact.password));
                        content.put("UploadFileName",
                                mContactUploadFilePath);
                        content.put("UID",
                                CommonMethod.getUID(ServerBackupDoing.this));
                        // Marks this as a manual backup before the request; case 23 reads the
                        // stored result later.
                        Value.IsAutoBackup = false;
                        result = 0;
                        if (null != contactService) {
                            result =
                                    contactService
                                            .request(
                                                    mHandler,
                                                    content,
                                                    Value.Command_Backup_File);
                        }
                    }
                }
            }).start();

            break;
        }
        // Retry path from retryUpload: the same request as case 30, but packing is skipped and the
        // existing "_final" file is sent.
        case 33: {
            mContactCount = msg.arg2;
            mContactUploadFilePath = mContactFilePath + "_final";

            if (null == contactService) {
                contactService = ContactService.getInstance(this);
            }

            new Thread(new Runnable() {
                public void run() {
                    content.put("IMEI",
                            CommonMethod.getIMEI(ServerBackupDoing.this));
                    content.put("IMSI",
                            CommonMethod.getIMSI(ServerBackupDoing.this));
                    content.put("ContentType",
                            "AV_VCARD");
                    content.put("Username",
                            spf.getString(NQSPFManager.EnumContact.user));
                    content.put("Password",
                            spf.getEncryptString(NQSPFManager.EnumContact.password));
                    content.put("UploadFileName",
                            mContactUploadFilePath);
                    content.put("UID",
                            CommonMethod.getUID(ServerBackupDoing.this));
                    Value.IsAutoBackup = false;
                    result = 0;
                    // Back may have cleared the service since this thread started.
                    ContactService service = contactService;
                    if (null != service) {
                        result = service
                                .request(
                                        mHandler,
                                        content,
                                        Value.Command_Backup_File);
                    }
                }
            }).start();

            break;
        }
        // Any unknown stage stops the upload, sends codes 4 and 10, and shows the unhandled arg1
        // in dialog 20.
        default: {
            if (null != contactService) {
                contactService.cancel();
                contactService = null;
            }
            CommonMethod.sendUserMessage(mHandler,
                    4);
            CommonMethod.sendUserMessage(mHandler,
                    10);
            mMessageBoxText = getString(
                    R.string.text_unprocess_message, msg.arg1);
            showDialog(20);
            break;
        }
        }
    }

    /**
     * Ok Click processing: exports the contacts to the vCard file to be
     * uploaded. If no file path is available, a message is shown instead.
     */
    private void clickOk() {
        // An empty path stops the backup with a message box instead of a progress dialog.
        mContactFilePath = ContactCommon.getVCardNetworkFilePath(this);
        if (TextUtils.isEmpty(mContactFilePath)) {
            String messge = getString(R.string.text_fail_create_file,
                    mContactFilePath);

            CommonMethod.messageDialog(ServerBackupDoing.this, messge,
                    R.string.label_jallaren_antivirus);
        } else {
            // The new dialog replaces mProgTextDialog, which the later stages update and
            // clickCancel dismisses.
            mProgTextDialog = new ProgressTextDialog(ServerBackupDoing.this,
                    R.string.text_exporting_contact1, mHandler);

            mProgTextDialog.setAnimationState(0);
            mProgTextDialog
                    .setAnimationImageSourceFrom(R.drawable.animation_mobile);
            mProgTextDialog.setAnimationImageSourceTo(-1);
            mProgTextDialog
                    .setLeftVisibleState(0);

            // Thread creation is posted to the handler, so it runs after this dialog setup; the
            // thread gets the file path, the handler and the dialog.
            mHandler.post(new Runnable() {
                public void run() {

                    mVCardExportThread = new VCardExportThread(
                            mContactFilePath, ServerBackupDoing.this,
                            mHandler, mProgTextDialog);
                    mVCardExportThread.start();
                }
            });
        }
    }

    /**
     * Cancel Click processing: closes this screen and dismisses the progress
     * dialogs.
     */
    private void clickCancel() {
        // Finishes this screen and also the static instance, which may be a different instance,
        // then dismisses whichever progress dialogs exist.
        ServerBackupDoing.this.finish();
        if (null != mServerBackDoing) {
            mServerBackDoing.finish();
            mServerBackDoing = null;
        }
        if (null != mProgTextDialog) {
            mProgTextDialog.dismiss();
        }
        if (null != mProgressDlg) {
            mProgressDlg.dismiss();
        }
    }

    /**
     * Builds a fresh upload dialog, sends code 6, then sends arg1 33 with the saved contact count,
     * so case 33 uploads again without exporting.
     */
    private void retryUpload() {
        mProgTextDialog = new ProgressTextDialog(ServerBackupDoing.this,
                R.string.text_uploading_contact2, mHandler);
        mProgTextDialog.setAnimationState(0);
        mProgTextDialog.setAnimationImageSourceFrom(R.drawable.animation_mobile);
        mProgTextDialog.setAnimationImageSourceTo(-1);
        mProgTextDialog.setLeftVisibleState(0);

        CommonMethod.sendUserMessage(mHandler, 6);
        Message msg1 = new Message();
        msg1.what = 12;
        msg1.arg1 = 33;
        msg1.arg2 = mContactCount;
        mHandler.sendMessage(msg1);
    }

    /**
     * Saves the choice to back up automatically, then closes this screen and the static instance.
     */
    private void clickAutoBackup() {
        mContactSpf.putBoolean(
                NQSPFManager.EnumContact.need_auto_backup, true);
        ServerBackupDoing.this.finish();
        if (null != mServerBackDoing) {
            mServerBackDoing.finish();
            mServerBackDoing = null;
        }
    }

    /**
     * is_first_backup defaults to true, so the first success shows dialog 37 unless automatic
     * backup is already on; the flag is then set to false so the question comes once. Later
     * successes just close both screens.
     */
    private void clickSucc() {
        final boolean isFirstRemind =
                mContactSpf.getBoolean(
                        NQSPFManager.EnumContact.is_first_backup, true);
        if (isFirstRemind) {
            // After the first backup, ask whether to back up automatically
            final boolean ifAutoBackup =
                    mContactSpf.getBoolean(
                            NQSPFManager.EnumContact.need_auto_backup, false);
            if (ifAutoBackup) {
                ServerBackupDoing.this.finish();
            } else {
                showDialog(37);
            }
            mContactSpf.putBoolean(
                    NQSPFManager.EnumContact.is_first_backup, false);
        } else {
            ServerBackupDoing.this.finish();
            if (null != mServerBackDoing) {
                mServerBackDoing.finish();
                mServerBackDoing = null;
            }
        }
    }
}
