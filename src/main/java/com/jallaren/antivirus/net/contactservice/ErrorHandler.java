package com.jallaren.antivirus.net.contactservice;

import android.content.ContentValues;

import com.jallaren.antivirus.net.accountservice.UserAccountResponseHandler;

/**
 * Puts the fields of the contact server's reply into the ContentValues.
 */
public class ErrorHandler extends UserAccountResponseHandler {
	public ErrorHandler(ContentValues content) {
		super(content);
	}
}
