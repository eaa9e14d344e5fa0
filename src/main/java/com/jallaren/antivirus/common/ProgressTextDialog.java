/*
 * Builds a dialog from the progress_text layout. Its getters look views up by id on every call,
 * and ProgDlgActivity's handler updates the bar and side texts through them. Stopping the dialog,
 * by cancel or dismiss, calls back into the activity that created it.
 */
package com.jallaren.antivirus.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallaren.contactbackup.R;

/**
 * A progress dialog with a title, a bar, a text on each side of it and a from/to picture. When
 * it stops, its ProgDlgActivity's progressTextDialogOnStop runs.
 */
public class ProgressTextDialog extends Dialog {
	private final Context mContext;

	public ProgressTextDialog(Context context, int titleId, Handler handler) {
		super(context);
		mContext = context;
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_text);
		getTitleTextView().setText(titleId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The callback runs only when the constructor's context is itself a ProgDlgActivity; any
		// other context skips it.
		if (mContext instanceof ProgDlgActivity) {
			((ProgDlgActivity) mContext).progressTextDialogOnStop();
		}
	}

	public void setAnimationState(int visibility) {
		findViewById(R.id.progress_text_flipper_layout).setVisibility(visibility);
	}

	/** -1 keeps the layout's picture. */
	public void setAnimationImageSourceFrom(int resId) {
		setImage(R.id.progress_text_flipper_from, resId);
	}

	/** -1 keeps the layout's picture. */
	public void setAnimationImageSourceTo(int resId) {
		setImage(R.id.progress_text_flipper_to, resId);
	}

	private void setImage(int viewId, int resId) {
		// -1 keeps the current picture; any other value must be a drawable resource id.
		if (resId != -1) {
			((ImageView) findViewById(viewId)).setImageResource(resId);
		}
	}

	public void setLeftVisibleState(int visibility) {
		getLeftTextView().setVisibility(visibility);
	}

	public TextView getTitleTextView() {
		return (TextView) findViewById(R.id.progress_text_title);
	}

	public TextView getLeftTextView() {
		return (TextView) findViewById(R.id.progress_text_left);
	}

	public TextView getRightTextView() {
		return (TextView) findViewById(R.id.progress_text_right);
	}

	public ProgressBar getProgressBar() {
		return (ProgressBar) findViewById(R.id.progress_text_bar);
	}
}
