/*
 * Builds the password-change request, command 3, carrying the username, current password and new
 * password. Its base type is the Request of the contactservice package, so the header, mobile,
 * client and service sections come from that class.
 */
package com.jallaren.antivirus.net.accountservice;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

public class UserAccountPasswordChangeReq extends com.jallaren.antivirus.net.contactservice.Request {
	private ContentValues content;

	public UserAccountPasswordChangeReq(ContentValues content, Context context) {
		super(content, context);
		this.content = content;
		super.setCommand("3");
	}

	@Override
	public String getRequestXML() {
		addHeadString();
		addMobileInfo();
		addClientInfo();
		addServiceInfo();
		addProperties();
		requestBuffer.append("</Request>");
		return requestBuffer.toString();
	}

	/**
	 * All three values are escaped with TextUtils.htmlEncode and neither password is hashed here;
	 * the new password is read from the NewPassword key and written to an element named
	 * newPassword.
	 */
	private void addProperties() {
		requestBuffer.append("<Properties>\n");
		requestBuffer.append("\t\t<Property name=\"username\">");
		if (content.containsKey("Username"))
			requestBuffer.append(TextUtils.htmlEncode(content
					.getAsString("Username")));
		requestBuffer.append("</Property>\n");
		requestBuffer.append("\t\t<Property name=\"password\">");
		if (content.containsKey("Password"))
			requestBuffer.append(TextUtils.htmlEncode(content
					.getAsString("Password")));
		requestBuffer.append("</Property>\n");
		requestBuffer.append("\t\t<Property name=\"newPassword\">");
		if (content.containsKey("NewPassword"))
			requestBuffer.append(TextUtils.htmlEncode(content
					.getAsString("NewPassword")));
		requestBuffer.append("</Property>\n\t");
		requestBuffer.append("</Properties>\n");
	}

	@Override
	public byte[] getRequestBytes() {
		return getRequestXML().getBytes();
	}
}
