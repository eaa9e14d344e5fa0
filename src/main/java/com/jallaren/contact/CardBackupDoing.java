/*
 * Runs one contact backup to the SD card behind a confirm dialog. Pressing OK builds a progress
 * dialog and starts a VCardExportThread that writes to a temporary path. The thread's outcome
 * arrives in childFunctionCall, which renames the temporary file, saves its final path in the
 * contact preferences and shows a result dialog. Dialogs are keyed by id: the confirm string's
 * resource id, 30 for success and 34 for failure. The two result dialogs take their text from
 * mMessageBoxText, so it must be set before showDialog.
 */
package com.jallaren.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.ProgDlgActivity;
import com.jallaren.antivirus.common.ProgressTextDialog;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.contactbackup.R;

/**
 * Backs up the contacts to the SD card: exports them to the .tmp file, then renames it.
 */
public class CardBackupDoing extends ProgDlgActivity {
    /**
     * When set before launch, onCreate clears it and asks whether to back up.
     */
    public static boolean mFromContactBackupGuide = false;

    /**
     * Running export, or null. childFunctionCall clears it so a later stop of the progress dialog
     * cannot cancel a finished thread.
     */
    private VCardExportThread mVCardExportThread = null;

    /**
     * Kept after clickOk so childFunctionCall can rename the same file once the export succeeds.
     */
    private String mTmpFilePath;

    /**
     * Message for dialogs 30 and 34, set by showMessage just before showDialog.
     */
    private String mMessageBoxText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts window features before content is set, so this stays right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Without the flag no dialog is opened here. Clearing it means the next plain launch does
        // not ask again.
        if (mFromContactBackupGuide) {
            mFromContactBackupGuide = false;
            showDialog(R.string.text_is_backup_to_storage_card);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only the success dialog gets its own title. The confirm and failure dialogs share the
        // app label.
        builder.setTitle(id == 30 ? R.string.label_backup_success_tip : R.string.label_jallaren_antivirus);
        // Backing out of any of these dialogs ends the activity, so it never stays open with no
        // dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // The confirm dialog's id is its message string's resource id, so the id doubles as the
        // message.
        if (id == R.string.text_is_backup_to_storage_card) {
            builder.setMessage(id);
            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    clickOk();
                }
            });
            builder.setNegativeButton(R.string.label_cancel, finishListener);
        } else {
            // 30 success, 34 failure
            builder.setMessage(mMessageBoxText);
            builder.setPositiveButton(R.string.label_ok, finishListener);
        }
        return builder.create();
    }

    private void clickOk() {
        // A null path is reported as the no-SD-card failure, and no thread or progress dialog is
        // created.
        mTmpFilePath = ContactCommon.getSDCardFilePathTemp(this);
        if (mTmpFilePath == null) {
            showMessage(34, getString(R.string.text_because_nosdcard));
            return;
        }
        // The same dialog and handler go to the thread, which reports progress and its outcome
        // through them.
        mProgTextDialog = new ProgressTextDialog(this, R.string.text_backuping_contact_to_card, mHandler);
        mProgTextDialog.setAnimationImageSourceFrom(R.drawable.animation_mobile);
        mProgTextDialog.setAnimationImageSourceTo(R.drawable.animation_card);
        mVCardExportThread = new VCardExportThread(mTmpFilePath, this, mHandler, mProgTextDialog);
        mVCardExportThread.start();
    }

    /**
     * Cancelling the progress dialog stops the export.
     */
    @Override
    protected void progressTextDialogOnStop() {
        if (mVCardExportThread != null) {
            mVCardExportThread.cancel();
        }
    }

    @Override
    protected void childFunctionCall(Message msg) {
        // Cleared before anything else so that progressTextDialogOnStop has nothing left to
        // cancel.
        mVCardExportThread = null;
        CommonMethod.sendUserMessage(mHandler, 10);
        switch (msg.arg1) {
        case 30: {
            // A null return means the temporary file could not become the backup file, so the
            // failure names the temporary path.
            String path = ContactCommon.renameVCardBackupFile(this, mTmpFilePath);
            if (path == null) {
                showMessage(34, getString(R.string.text_fail_create_file, mTmpFilePath));
            } else {
                // CardRestoreDoing reads this key to find the file to restore.
                NQSPFManager.getInstance(this).mContactSpf.putString(
                        NQSPFManager.EnumContact.bpfile_card, path);
                showMessage(30, getString(R.string.text_backup_contact_to_card_succ_result,
                        msg.arg2, path));
            }
            break;
        }
        // Cancelled: a short toast instead of a dialog, then the activity ends.
        case 25: {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.text_backup_cantact_cancel, msg.arg2), Toast.LENGTH_SHORT).show();
            finish();
            break;
        }
        // Any other outcome is a failure whose message text comes in msg.obj.
        default: {
            showMessage(34, (String) msg.obj);
            break;
        }
        }
    }

    /**
     * Sets the text before showDialog because onCreateDialog reads mMessageBoxText.
     */
    private void showMessage(int id, String text) {
        mMessageBoxText = text;
        showDialog(id);
    }
}
