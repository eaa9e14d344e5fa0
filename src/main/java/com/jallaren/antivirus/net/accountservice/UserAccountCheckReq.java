/*
 * Builds the account-check request, command 5, whose only property is the username, HTML-escaped,
 * written after the shared sections.
 */
package com.jallaren.antivirus.net.accountservice;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

public class UserAccountCheckReq extends Request {
	private ContentValues content;

	/**
	 * Keeps its own reference to content because the base class field is private.
	 */
	public UserAccountCheckReq(ContentValues content, Context context) {
		super(content, context);
		this.content = content;
		super.setCommand("5");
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
	 * A missing Username leaves the property element empty rather than omitting it.
	 */
	private void addProperties() {
		requestBuffer.append("<Properties>\n");
		requestBuffer.append("\t\t<Property name=\"username\">");
		if (content
				.containsKey("Username"))
			requestBuffer.append(TextUtils.htmlEncode(content
					.getAsString("Username")));
		requestBuffer.append("</Property>\n\t");
		requestBuffer.append("</Properties>\n");
	}

	@Override
	public byte[] getRequestBytes() {
		return getRequestXML().getBytes();
	}
}
