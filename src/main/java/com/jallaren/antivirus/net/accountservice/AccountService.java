package com.jallaren.antivirus.net.accountservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

/**
 * The account requests of the user server: 1 create, 2 login, 3 change password, 4 find back
 * password, 5 check account. The reply's fields land in the given ContentValues.
 */
public class AccountService {
	private static AccountService sInstance;

	private final Context mContext;

	private final AccountProcessor mProcessor;

	private AccountService(Context context) {
		mContext = context;
		mProcessor = new AccountProcessor(context);
	}

	public static synchronized AccountService getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new AccountService(app);
		}
		return sInstance;
	}

	/** Returns 10 when the reply was parsed, 8 or 16 when it could not be had, 15 for an unknown command. */
	public int request(Handler handler, ContentValues content, int command) {
		return mProcessor.process(command, handler, content);
	}
}
