package com.jallaren.antivirus.net.contactservice;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

/**
 * The contact server's requests: 901 backs up the file named by UploadFileName, 902 downloads
 * the backup. Each request gets a fresh ContactProcessor.
 */
public class ContactService {
	private static ContactService sInstance;

	private final Context mContext;

	private ContactProcessor mProcessor;

	private ContactService(Context context) {
		mContext = context;
	}

	public static synchronized ContactService getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (sInstance == null || sInstance.mContext != app) {
			sInstance = new ContactService(app);
		}
		return sInstance;
	}

	public int request(Handler handler, ContentValues content, int command) {
		ContactProcessor processor = new ContactProcessor(mContext);
		mProcessor = processor;
		return processor.process(command, handler, content);
	}

	/** Stops the running request. */
	public void cancel() {
		ContactProcessor processor = mProcessor;
		if (processor != null) {
			processor.setCancel(true);
		}
	}
}
