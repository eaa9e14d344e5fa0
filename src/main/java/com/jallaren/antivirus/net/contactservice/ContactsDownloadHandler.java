package com.jallaren.antivirus.net.contactservice;

import android.content.ContentValues;

import com.jallaren.antivirus.net.accountservice.UserAccountResponseHandler;

/**
 * Puts the fields of the contact server's reply into the ContentValues.
 */
public class ContactsDownloadHandler extends UserAccountResponseHandler {
	public ContactsDownloadHandler(ContentValues content) {
		super(content);
	}
}
