/*
 * Writes every exportable contact to a vCard file on a worker thread while a wake lock keeps the
 * device awake. run() opens a FileOutputStream on the given path, attaches it to a VCardComposer
 * and writes one entry per loop pass. After each entry it sends a progress message and, when a
 * ProgressTextDialog was passed in, updates that dialog's counter. The volatile cancel flag and
 * run state are shared with cancel() and onCancel(), so cancelling the dialog stops the loop
 * before its next entry. The finally block always releases the lock, closes the stream and sends a
 * code 12 message with the outcome and the count written.
 */
package com.jallaren.contact;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.ProgressTextDialog;
import com.jallaren.contact.vcard.VCardComposer;
import com.jallaren.contactbackup.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VCardExportThread extends Thread implements DialogInterface.OnCancelListener {

    private static final int RUN_STATE_BEGIN = 0;

    private static final int RUN_STATE_CANCEL = 1;

    private static final int RUN_STATE_END = 2;

    private static final int RUN_STATE_ERROR = 3;

    private PowerManager.WakeLock mWakeLock;

    private Context mContext = null;

    private String mExportFilePath;

    private Handler mHandler = null;

    /**
     * Volatile because it is set from the thread that cancels the dialog and read by the export
     * loop.
     */
    private volatile boolean mCanceled = false;

    private int mProgressCurr = 0;

    /**
     * May be null; the loop then sends only Handler messages and skips the text update.
     */
    private ProgressTextDialog mProgressTextDialog = null;

    private volatile int mRunState = RUN_STATE_BEGIN;

    public VCardExportThread(String exportFilePath, Context cnt, Handler hdl,
            ProgressTextDialog dlg) {
        mExportFilePath = exportFilePath;
        mContext = cnt;
        mHandler = hdl;
        mProgressTextDialog = dlg;
        mProgressCurr = 0;
        init();
    }

    /**
     * Called last in the constructor because it needs mContext; the lock is named after this
     * thread.
     */
    private void init() {
        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE
                | PowerManager.SCREEN_DIM_WAKE_LOCK, this.getName());
    }

    @Override
    public void finalize() {
        // Guards against releasing a lock that run() already released.
        if (mWakeLock != null && mWakeLock.isHeld() == true) {
            mWakeLock.release();
        }
    }

    @Override
    public void run() {
        mWakeLock.acquire();

        // A cancel() made before start() is overwritten here, but mCanceled stays true, so the
        // first loop pass still stops with CANCEL and a count of 0.
        mRunState = RUN_STATE_BEGIN;
        String errorReason = "";
        VCardComposer composer = null;
        mProgressCurr = 0;
        VCardComposer.initCurrentDisplayName();
        CommonMethod.sendUserMessage(mHandler, 6);
        OutputStream outputStream = null;
        try {
            try {
                outputStream = new FileOutputStream(mExportFilePath);
            } catch (FileNotFoundException e) {
                errorReason = mContext.getString(R.string.text_fail_open_file, mExportFilePath);
                mRunState = RUN_STATE_ERROR;
                // The finally block still runs, so the Handler receives ERROR with the
                // open-failure text.
                return;
            }
            composer = new VCardComposer(mContext, "default", true);
            composer.addHandler(composer.new HandlerForOutputStream(outputStream));
            if (composer.init()) {
                int size = composer.getCount();
                if (size <= 0) {
                    // No exportable contact
                    errorReason = mContext.getString(R.string.text_error_no_exportable_contact);
                    mRunState = RUN_STATE_ERROR;
                    return;
                }
                CommonMethod.sendUserMessage(mHandler, 8, size);

                // Each pass either ends at the cursor's end (END), stops on the cancel flag
                // (CANCEL) or stops on a failed entry (ERROR), so the loop cannot outlive the
                // composer's contacts.
                while (true) {
                    if (composer.isAfterLast()) {
                        mRunState = RUN_STATE_END;
                        break;
                    }
                    if (mCanceled) {
                        mRunState = RUN_STATE_CANCEL;
                        return;
                    }

                    // Export one contact at a time
                    if (!composer.createOneEntry()) {
                        errorReason = composer.getErrorReason();
                        mRunState = RUN_STATE_ERROR;
                        break;
                    } else {
                        mProgressCurr++;
                        CommonMethod
                                .sendUserMessage(mHandler, 9,
                                        mProgressCurr);
                        if (mProgressTextDialog != null) {
                            final int total = size;
                            // mProgressCurr is read when the task runs on the Handler's thread
                            // rather than when it is posted, so the text may show a later count
                            // than this pass.
                            Runnable task = new Runnable() {
                                public void run() {
                                    mProgressTextDialog.getRightTextView().setText(
                                            "" + mProgressCurr + "/" + total);
                                }
                            };
                            mHandler.post(task);
                        }
                    }
                }
            } else {
                errorReason = composer.getErrorReason();
                mRunState = RUN_STATE_ERROR;
            }
        } finally {
            if (composer != null) {
                composer.terminate();
            }
            mWakeLock.release();
            // The stream is closed after the composer is terminated, and a close failure is only
            // printed so that the final message is still sent.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Report the final state and the number of exported contacts
            Message msg = new Message();
            msg.what = 12;
            msg.arg2 = mProgressCurr;
            // BEGIN here means an exception left the try block before any state was set; it
            // reports the same arg1 as the default case.
            switch (mRunState) {
                case RUN_STATE_BEGIN:
                    msg.arg1 = 21;
                    break;
                case RUN_STATE_CANCEL:
                    msg.arg1 = 25;
                    break;
                case RUN_STATE_ERROR:
                    msg.arg1 = 34;
                    msg.obj = errorReason;
                    break;
                case RUN_STATE_END:
                    msg.arg1 = 30;
                    break;
                default:
                    msg.arg1 = 21;
                    break;

            }

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Has no effect once the export has ended or failed. Otherwise the loop sees the flag before
     * writing its next entry.
     */
    public void cancel() {
        if (mRunState == RUN_STATE_BEGIN) {
            mCanceled = true;
            mRunState = RUN_STATE_CANCEL;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cancel();
    }
}
