/*
 * Keeps its own reference to the ContentValues that the parent fills, so the status getters can
 * read the fields after parsing.
 */
package com.jallaren.antivirus.net.contactservice;

import android.content.ContentValues;

import com.jallaren.antivirus.net.accountservice.UserAccountResponseHandler;

/**
 * Reads the upload status reply (903): whether this packet and the whole file arrived.
 */
public class UploadInfoHandler extends UserAccountResponseHandler {
	private final ContentValues mContent;

	public UploadInfoHandler() {
		this(new ContentValues());
	}

	private UploadInfoHandler(ContentValues content) {
		super(content);
		mContent = content;
	}

	public boolean getThisTimeStatus() {
		// Only the exact text 1 counts as true; a missing field gives false.
		return "1".equals(mContent.getAsString("ThisTimeStatus"));
	}

	public boolean getTotalStatus() {
		return "1".equals(mContent.getAsString("TotalStatus"));
	}
}
