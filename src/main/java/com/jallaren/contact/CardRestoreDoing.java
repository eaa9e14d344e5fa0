/*
 * Runs one contact restore from the SD card behind a confirm dialog. Pressing OK picks the file
 * the last backup saved under bpfile_card, or ContactCommon's default path when none is saved. It
 * then starts a VCardReadThread with a progress dialog. The thread's single result message reaches
 * childFunctionCall, which shows the success dialog (30) or failure dialog (27) through
 * mMessageBoxText, or a toast on cancel.
 */
package com.jallaren.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.ProgDlgActivity;
import com.jallaren.antivirus.common.ProgressTextDialog;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.contactbackup.R;

/**
 * Restores the contacts from the backup file on the SD card.
 */
public class CardRestoreDoing extends ProgDlgActivity {
    /**
     * When set before launch, onCreate clears it and asks whether to restore.
     */
    public static boolean mFromContactRestoreGuide = false;

    /**
     * Running import, or null once its result has arrived.
     */
    private VCardReadThread mVCardReadThread = null;

    /**
     * Text for dialogs 30 and 27, set before each showDialog call.
     */
    private String mMessageBoxText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (mFromContactRestoreGuide) {
            mFromContactRestoreGuide = false;
            showDialog(R.string.text_is_restore_from_storage_card);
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
        // Only the success dialog gets its own title.
        builder.setTitle(id == 30 ? R.string.label_restore_success_tip : R.string.label_jallaren_antivirus);
        // Backing out of any dialog finishes the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        if (id == R.string.text_is_restore_from_storage_card) {
            builder.setMessage(id);
            builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    clickOk();
                }
            });
            builder.setNegativeButton(R.string.label_cancel, finishListener);
        } else {
            // 30 success, 27 failure
            builder.setMessage(mMessageBoxText);
            builder.setPositiveButton(R.string.label_ok, finishListener);
        }
        return builder.create();
    }

    private void clickOk() {
        String path = NQSPFManager.getInstance(this).mContactSpf.getString(
                NQSPFManager.EnumContact.bpfile_card);
        // isEmpty covers both a missing key (null) and an empty string, and either falls back to
        // the default file.
        if (TextUtils.isEmpty(path)) {
            path = ContactCommon.getSDCardFilePath(this);
        }
        mProgTextDialog = new ProgressTextDialog(this, R.string.text_restoring_contacts_from_sdcard, mHandler);
        mProgTextDialog.setAnimationImageSourceFrom(R.drawable.animation_card);
        mProgTextDialog.setAnimationImageSourceTo(R.drawable.animation_mobile);
        // Posts what 6 to the handler before the thread starts.
        CommonMethod.sendUserMessage(mHandler, 6);
        // A missing file is not checked here; the thread's IOException handling reports it as a 27
        // failure.
        mVCardReadThread = new VCardReadThread(path, this, mHandler, mProgTextDialog);
        mVCardReadThread.start();
    }

    /**
     * Cancelling the progress dialog stops the import.
     */
    @Override
    protected void progressTextDialogOnStop() {
        if (mVCardReadThread != null) {
            mVCardReadThread.cancel();
        }
    }

    @Override
    protected void childFunctionCall(Message msg) {
        // Cleared first so a later stop of the progress dialog does not cancel a finished thread.
        mVCardReadThread = null;
        CommonMethod.sendUserMessage(mHandler, 10);
        switch (msg.arg1) {
        case 30: {
            // arg2 is the number of contacts inserted. getContactCount gives the total on the
            // phone after the import.
            mMessageBoxText = getString(R.string.text_resotre_contact_succ_result, msg.arg2,
                    ContactCommon.getContactCount(this));
            showDialog(30);
            break;
        }
        // Contacts inserted before the cancel stay in place; arg2 says how many there were.
        case 25: {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.text_restore_cantact_cancel, msg.arg2), Toast.LENGTH_SHORT).show();
            finish();
            break;
        }
        default: {
            // The thread's error text, taken either from a parse failure or from an I/O error.
            mMessageBoxText = (String) msg.obj;
            showDialog(27);
            break;
        }
        }
    }
}
