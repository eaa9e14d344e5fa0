/*
 * Reacts to a broadcast by checking for a connected Wi-Fi network and three stored settings. It
 * then chains two background steps through one main-looper handler. The export thread writes the
 * contacts to the network vCard path, and its what 12, arg1 30 message starts upload, which zips,
 * encrypts and sends the file with the stored credentials. A what 12, arg1 23 message records the
 * count and time, clears the changed flag, schedules the next reminder and posts a notification.
 */
package com.jallaren.contact;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.net.contactservice.ContactService;
import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.contactbackup.R;

import java.util.Calendar;

/**
 * When the phone joins Wi-Fi, with an account logged in and automatic backup on, exports the
 * contacts in the background and backs them up to the server.
 */
public class AutoBackupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		final JallaRenSharedPreferences<EnumContact> spf = NQSPFManager.getInstance(context).mContactSpf;
		// The backup is skipped if any one check fails: mobile data, no network, automatic backup
		// off, logged off, or no stored user name.
		if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI || !info.isConnected()
				|| !spf.getBoolean(EnumContact.need_auto_backup)
				|| !spf.getBoolean(EnumContact.user_state)
				|| TextUtils.isEmpty(spf.getString(EnumContact.user))) {
			return;
		}
		final Context app = context.getApplicationContext();
		final String path = ContactCommon.getVCardNetworkFilePath(app);
		// Bound to the main looper because both worker threads post to it. mCount holds the export
		// count until the upload ends.
		Handler handler = new Handler(Looper.getMainLooper()) {
			private int mCount;

			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 12) {
					return;
				}
				if (msg.arg1 == 30) {
					// Export done: arg2 is the number of contacts.
					mCount = msg.arg2;
					upload(app, spf, path, this);
				} else if (msg.arg1 == 23) {
					// Upload finished.
					spf.putString(EnumContact.contacts_network, Integer.toString(mCount));
					spf.putString(EnumContact.contacts_backup_time, ContactCommon.getPresentTime());
					spf.putBoolean(EnumContact.contactChanged, false);
					// 604800000 ms is 7 × 24 × 60 × 60 × 1000, so the next reminder falls seven
					// days after this backup.
					spf.putLong(EnumContact.next_remind_time,
							Calendar.getInstance().getTimeInMillis() + 604800000L);
					notifyFinish(app, mCount);
				}
			}
		};
		new VCardExportBackgoundThread(path, app, handler).start();
	}

	private static void upload(final Context context, final JallaRenSharedPreferences<EnumContact> spf,
			final String path, final Handler handler) {
		new Thread(new Runnable() {
			public void run() {
				String uploadPath = path + "_final";
				// A non-empty result is an error message; the backup then stops with no
				// notification.
				if (!TextUtils.isEmpty(CommonMethod.zipAndEncryFile(path, uploadPath))) {
					return;
				}
				ContentValues content = new ContentValues();
				content.put("IMEI", CommonMethod.getIMEI(context));
				content.put("IMSI", CommonMethod.getIMSI(context));
				content.put("ContentType", "AV_VCARD");
				content.put("Username", spf.getString(EnumContact.user));
				// The password is stored encrypted and is decrypted here before it is sent.
				content.put("Password", spf.getEncryptString(EnumContact.password));
				content.put("UploadFileName", uploadPath);
				content.put("UID", CommonMethod.getUID(context));
				Value.IsAutoBackup = true;
				// The request runs on this worker thread, and the handler passed in is the one
				// that waits for arg1 23.
				ContactService.getInstance(context).request(handler, content, Value.Command_Backup_File);
			}
		}).start();
	}

	private static void notifyFinish(Context context, int count) {
		// A fixed notification id, so each finished backup replaces the previous notice.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.background_auto_backup_finish, count))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(Value.NOTIFICATION_DIALOG_ID0, notification);
	}
}
