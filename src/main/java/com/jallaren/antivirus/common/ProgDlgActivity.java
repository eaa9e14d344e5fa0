package com.jallaren.antivirus.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

/**
 * Base of the screens that show progress. Other threads drive the dialogs through mHandler:
 * 1 shows mProgressDlg and 4 dismisses it; 6 shows mProgTextDialog, 7 resets it for the next
 * stage, 8 sets its bar's maximum to arg1, 9 its progress to arg1 along with mProgTextLeft and
 * mProgTextRight, 10 dismisses it; 12 hands the message to childFunctionCall.
 */
public class ProgDlgActivity extends Activity {
	protected String mProgressText;

	protected ProgressDialog mProgressDlg;

	protected ProgressTextDialog mProgTextDialog;

	protected String mProgTextLeft = "";

	protected String mProgTextRight = "";

	protected boolean mActivityVisible = true;

	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mProgressDlg.show();
				break;
			case 4:
				if (mProgressDlg != null) {
					mProgressDlg.dismiss();
				}
				break;
			case 6:
				mProgTextDialog.show();
				break;
			case 7:
				mProgTextLeft = "";
				mProgTextRight = "";
				mProgTextDialog.getProgressBar().setProgress(0);
				mProgTextDialog.getLeftTextView().setText(mProgTextLeft);
				mProgTextDialog.getRightTextView().setText(mProgTextRight);
				break;
			case 8:
				mProgTextDialog.getProgressBar().setMax(msg.arg1);
				break;
			case 9:
				mProgTextDialog.getProgressBar().setProgress(msg.arg1);
				mProgTextDialog.getLeftTextView().setText(mProgTextLeft);
				mProgTextDialog.getRightTextView().setText(mProgTextRight);
				break;
			case 10:
				if (mProgTextDialog != null) {
					mProgTextDialog.dismiss();
				}
				break;
			case 12:
				childFunctionCall(msg);
				break;
			default:
				break;
			}
		}
	};

	/** Handles the steps that other threads report with what 12; arg1 names the step. */
	protected void childFunctionCall(Message msg) {
	}

	/** Runs when mProgTextDialog stops, whether cancelled or dismissed. */
	protected void progressTextDialogOnStop() {
	}
}
