/*
 * Builds the XML body of an account-service request by appending sections to one StringBuffer. The
 * sections are a header with protocol and command, mobile details taken from the ContentValues,
 * fixed client settings plus a channel id from shared preferences, and service info with the UID.
 * getRequestXML calls the section builders in that order and closes the root element. Subclasses
 * override it to add a Properties block before the close. The buffer is never reset, so each
 * instance should build only once; a second call appends a second document.
 */
package com.jallaren.antivirus.net.accountservice;

import android.content.ContentValues;
import android.content.Context;

import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.util.NQSPFManager;

public class Request {
	private Context context;

	/**
	 * Public, so subclasses append their Properties block straight into the same buffer.
	 */
	public StringBuffer requestBuffer;

	private ContentValues content;

	private String command;

	/**
	 * Must be called before addHeadString, which writes this value into the Command element; for
	 * example, "2" yields <Command>2</Command>.
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	public Request(ContentValues content, Context context) {
		this.content = content;
		this.context = context;
		requestBuffer = new StringBuffer();
	}

	/**
	 * Leaves content null, so addMobileInfo and addServiceInfo, which read it, need the
	 * two-argument constructor.
	 */
	public Request(Context context) {
		this.context = context;
		requestBuffer = new StringBuffer();
	}

	/**
	 * Every element is always written, and its text is added only when the key has a value; for
	 * example, content without IMSI yields <IMSI></IMSI>, so the element set is the same on every
	 * request.
	 */
	public void addMobileInfo() {
		requestBuffer.append("<MobileInfo>\n");
		requestBuffer.append("\t\t<Model>");
		requestBuffer.append(Value.Model);
		requestBuffer.append("</Model>\n");
		requestBuffer.append("\t\t<Language>");
		requestBuffer.append(CommonMethod.getPlatformLanguage());
		requestBuffer.append("</Language>\n");
		requestBuffer.append("\t\t<Country>");
		requestBuffer.append(Value.Country);
		requestBuffer.append("</Country>\n");
		requestBuffer.append("\t\t<IMEI>");
		if (content.getAsString("IMEI") != null)
			requestBuffer.append(content
					.getAsString("IMEI"));
		requestBuffer.append("</IMEI>\n");
		requestBuffer.append("\t\t<IMSI>");
		if (content.getAsString("IMSI") != null)
			requestBuffer.append(content
					.getAsString("IMSI"));
		requestBuffer.append("</IMSI>\n");
		requestBuffer.append("\t\t<SMSCenter>");
		if (content.getAsString("SC") != null)
			requestBuffer.append(content
					.getAsString("SC"));
		requestBuffer.append("</SMSCenter>\n");
		requestBuffer.append("\t\t<CellID>");
		if (content.containsKey("CellID"))
			requestBuffer.append(content.getAsString("CellID"));
		requestBuffer.append("</CellID>\n");
		requestBuffer.append("\t\t<LAC>");
		if (content.containsKey("LAC"))
			requestBuffer.append(content.getAsString("LAC"));
		requestBuffer.append("</LAC>\n");
		requestBuffer.append("\t\t<APN>");
		if (content.getAsString("APN") != null)
			requestBuffer.append(content
					.getAsString("APN"));
		requestBuffer.append("</APN>\n");
		requestBuffer.append("\t</MobileInfo>\n\t");
	}

	public void addClientInfo() {// 客户端信息，设置为默认值
		requestBuffer.append("<ClientInfo>\n");
		requestBuffer.append("\t\t<SoftLanguage>");
		requestBuffer.append(Value.SoftLanguage);
		requestBuffer.append("</SoftLanguage>\n");
		requestBuffer.append("\t\t<PlatformID>");
		requestBuffer.append(Value.PlatformID);
		requestBuffer.append("</PlatformID>\n");
		requestBuffer.append("\t\t<EditionID>");
		requestBuffer.append(Value.EditionID);
		requestBuffer.append("</EditionID>\n");
		requestBuffer.append("\t\t<SubCoopID>");
		// SubCoopID comes from the chanelid entry of the IM config preferences rather than from
		// content.
		requestBuffer.append(NQSPFManager.getInstance(this.context).mIMConfigSpf
				.getString(NQSPFManager.EnumIMConfig.chanelid));
		requestBuffer.append("</SubCoopID>\n\t");
		requestBuffer.append("</ClientInfo>\n\t");
	}

	public void addServiceInfo() {// 服务所对应的用户唯一标识
		requestBuffer.append("<ServiceInfo>\n");
		requestBuffer.append("\t\t<UID>");
		if (content.containsKey("UID"))
			requestBuffer.append(content.getAsString("UID"));
		requestBuffer.append("</UID>\n");
		requestBuffer.append("\t\t<Business>");
		requestBuffer.append(Value.BusinessID);
		requestBuffer.append("</Business>\n\t");
		requestBuffer.append("</ServiceInfo>\n\t");
	}

	public void addHeadString() {
		requestBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		requestBuffer.append("<Request>");
		requestBuffer.append("\t<Protocol>");
		requestBuffer.append("1.0.0");
		requestBuffer.append("</Protocol>\n\t");
		requestBuffer.append("<Command>");
		requestBuffer.append(command);
		requestBuffer.append("</Command>\n\t");
	}

	public String getRequestXML() {
		addHeadString();
		addMobileInfo();
		addClientInfo();
		addServiceInfo();
		requestBuffer.append("</Request>");
		return requestBuffer.toString();
	}

	/**
	 * String.getBytes uses the platform default charset, which on Android is UTF-8, the encoding
	 * named in the XML declaration.
	 */
	public byte[] getRequestBytes() {
		return getRequestXML().getBytes();
	}
}
