/*
 * Builds the create-account request, command 1, with username, password and email properties after
 * the shared sections of Request.
 */
package com.jallaren.antivirus.net.accountservice;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.jallaren.antivirus.codec.SHA1Util;

public class UserAccountCreateReq extends Request {
	private ContentValues content;

	public UserAccountCreateReq(ContentValues content, Context context) {
		super(content, context);
		this.content = content;
		super.setCommand("1");
	}

	/**
	 * Same order as the base method, with Properties inserted just before the closing Request tag.
	 */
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
	 * Username and email go through TextUtils.htmlEncode, so a name like a<b is sent as a&lt;b and
	 * leaves the XML well formed. The password instead goes through SHA1Util.hex_sha1 and is not
	 * escaped.
	 */
	private void addProperties() {
		requestBuffer.append("<Properties>\n");
		requestBuffer.append("\t\t<Property name=\"username\">");
		if (content
				.containsKey("Username"))
			requestBuffer.append(TextUtils.htmlEncode(content
					.getAsString("Username")));
		requestBuffer.append("</Property>\n");
		requestBuffer.append("\t\t<Property name=\"password\">");
		if (content
				.containsKey("Password"))
			requestBuffer.append(SHA1Util.hex_sha1(content
					.getAsString("Password")));
		requestBuffer.append("</Property>\n");
		requestBuffer.append("\t\t<Property name=\"email\">");
		if (content.containsKey("Email"))
			requestBuffer.append(TextUtils.htmlEncode(content
					.getAsString("Email")));
		requestBuffer.append("</Property>\n\t");
		requestBuffer.append("</Properties>\n");
	}

	@Override
	public byte[] getRequestBytes() {
		return getRequestXML().getBytes();
	}
}
