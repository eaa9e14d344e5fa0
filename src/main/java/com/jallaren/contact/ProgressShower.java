package com.jallaren.contact;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;

import com.jallaren.antivirus.common.ProgressTextDialog;
import com.jallaren.contact.vcard.ContactStruct;
import com.jallaren.contact.vcard.EntryHandler;

/**
 * Updates a progress dialog as contact entries are created
 * 
 */
public class ProgressShower implements EntryHandler {

    /*
     * Handler object for processing Runnable object
     */
    private Handler mHandler = null;

    /*
     * A custom progress dialog to show to the user
     */
    private ProgressTextDialog mProgressDialog = null;

    /*
     * ProgressShower class constructor
     */
    public ProgressShower(ProgressTextDialog progDlg, Context context,
            Handler handler) {
        mHandler = handler;
        mProgressDialog = progDlg;

    }

    public void onParsingStart() {
    }

    /**
     * Does nothing unless both the dialog and the handler were given. Otherwise it posts one
     * update per entry, so the bar is only touched on the handler's thread.
     */
    public void onEntryCreated(ContactStruct contactStruct) {
        if (    null != mProgressDialog &&
                null != mHandler) {
            mHandler.post(new ShowProgressRunnable(contactStruct));
        }
    }

    public void onParsingEnd() {

    }

    
    /**
     * 
     * Advances the progress bar by one entry and shows "progress/max"
     *
     */
    private class ShowProgressRunnable implements Runnable {
        public ShowProgressRunnable(ContactStruct contact) {
        }

        public void run() {
            if (null != mProgressDialog) {
                ProgressBar progBar = mProgressDialog
                        .getProgressBar();
                // Each run adds exactly one, so the text counts the entries posted so far. For
                // example, it shows 3/10 after three entries when the maximum is 10.
                progBar.incrementProgressBy(1);
                mProgressDialog.getRightTextView().setText(
                        progBar.getProgress() + "/" + progBar.getMax());
            }
        }
    }
}
