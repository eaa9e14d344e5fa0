/*
 * Keeps one manager per application context, holding two preference files whose keys come from the
 * two enums. A call with a different application context replaces the instance.
 */
package com.jallaren.antivirus.util;

import android.content.Context;

/**
 * The app's preference files: the contact backup settings and the client configuration.
 */
public class NQSPFManager {
	/**
	 * These names are the stored keys in the contact file, so renaming one loses its saved value.
	 */
	public enum EnumContact {
		user, password, user_state, version, contacts_network, contacts_backup_time,
		contactChanged, contact_changed_num, next_remind_time, need_auto_backup,
		is_first_backup, bpfile_card
	}

	public enum EnumIMConfig {
		chanelid
	}

	private static NQSPFManager sInstance;

	private final Context mContext;

	public final JallaRenSharedPreferences<EnumContact> mContactSpf;

	public final JallaRenSharedPreferences<EnumIMConfig> mIMConfigSpf;

	private NQSPFManager(Context context) {
		mContext = context;
		mContactSpf = new JallaRenSharedPreferences<EnumContact>(context, "contact");
		mIMConfigSpf = new JallaRenSharedPreferences<EnumIMConfig>(context, "imconfig");
	}

	public static synchronized NQSPFManager getInstance(Context context) {
		// Using the application context keeps the static field from holding an activity.
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new NQSPFManager(app);
		}
		return sInstance;
	}
}
