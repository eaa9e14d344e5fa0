/*
 * Adapts a Vector of log items to list rows. It inflates log_item only when no recycled view is
 * passed in, then fills the row's name and time.
 */
package com.jallaren.antivirus.log;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallaren.contactbackup.R;

import java.util.Vector;

/**
 * Shows the log items of one category, a line per operation and its time.
 */
public class LogListAdapter extends BaseAdapter {
	private final Context mContext;

	private final Vector<LogItem> mItems;

	public LogListAdapter(Context context, Vector<LogItem> items, int category) {
		mContext = context;
		// The vector is kept by reference, so changes made to it appear after
		// notifyDataSetChanged.
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.log_item, parent, false);
		LogItem item = mItems.get(position);
		((TextView) view.findViewById(R.id.log_name)).setText(operationText(item.type));
		((TextView) view.findViewById(R.id.log_time)).setText(item.time);
		return view;
	}

	/**
	 * Maps a log type to a message. 20 and 23 give the success texts, 21 gives backup failure, and
	 * any other type, such as 22, shows restore failure.
	 */
	private int operationText(int type) {
		switch (type) {
		case 20:
			return R.string.label_backup_success_tip;
		case 21:
			return R.string.text_backup_contact_fail;
		case 23:
			return R.string.label_restore_success_tip;
		default:
			return R.string.text_restore_contact_fail;
		}
	}
}
