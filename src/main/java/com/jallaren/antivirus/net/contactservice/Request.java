/*
 * Builds the XML request body for the contact server in a StringBuffer and encrypts its bytes for
 * sending. getRequestXML appends the header with protocol, command and file type, then the device,
 * client, service, extension and account sections, and closes the Request element. Values come
 * from the ContentValues passed in, shared constants and stored settings, and an absent optional
 * value leaves its element empty. setCommand must be called before building, or the Command
 * element holds the text null. Sections that read content need the two-argument constructor.
 */
package com.jallaren.antivirus.net.contactservice;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.jallaren.antivirus.codec.Security;
import com.jallaren.antivirus.common.CommonMethod;
import com.jallaren.antivirus.common.Value;
import com.jallaren.antivirus.util.NQSPFManager;

public class Request
{

	private Context context;
	private String command;

	public void setCommand(String command)
	{
		this.command = command;
	}

	private ContentValues content;
	/**
	 * Accumulates across calls, so each getRequestXML call appends a whole new request to what is
	 * already there; build once per instance.
	 */
	public StringBuffer requestBuffer;

	public Request(ContentValues content, Context context)
	{
		this.content = content;
		this.context = context;
		requestBuffer = new StringBuffer();
	}
	
	public Request(Context context)
	{
		this.context = context;
		requestBuffer = new StringBuffer();
	}
	

	public void addMobileInfo()
	{
		requestBuffer.append("\t<MobileInfo>\n\t\t<Model>");
		requestBuffer.append(Value.Model);
		requestBuffer.append("</Model>\n\t\t<Language>");
		requestBuffer.append(CommonMethod.getPlatformLanguage());
		requestBuffer.append("</Language>\n\t\t<Country>");
		requestBuffer.append(Value.Country);
		requestBuffer.append("</Country>\n\t\t<IMEI>");
		// Each device value is appended only when present, leaving its element empty otherwise.
		if (content.getAsString("IMEI") != null)
			requestBuffer.append(content.getAsString("IMEI"));
		requestBuffer.append("</IMEI>\n\t\t<IMSI>");
		if (content.getAsString("IMSI") != null)
			requestBuffer.append(content.getAsString("IMSI"));
		requestBuffer.append("</IMSI>\n\t\t<SMSCenter>");
		if (content.getAsString("SC") != null)
			requestBuffer.append(content.getAsString("SC"));
		requestBuffer.append("</SMSCenter>\n\t\t<CellID>");
		if (content.containsKey("CellID"))
			requestBuffer.append(content.getAsString("CellID"));
		requestBuffer.append("</CellID>\n\t\t<LAC>");
		if (content.containsKey("LAC"))
			requestBuffer.append(content.getAsString("LAC"));
		requestBuffer.append("</LAC>\n\t\t<APN>");
		if (content.getAsString("APN") != null)
			requestBuffer.append(content.getAsString("APN"));
		requestBuffer.append("</APN>\n\t</MobileInfo>\n\t");
	}

	public void addClientInfo()
	{
		requestBuffer.append("<ClientInfo>\n\t\t<PlatformID>");
		requestBuffer.append(Value.PlatformID);
		requestBuffer.append("</PlatformID>\n\t\t<EditionID>");
		requestBuffer.append(Value.EditionID);
		requestBuffer.append("</EditionID>\n\t\t<CorporationId>");
		requestBuffer.append(Value.CorporationId);
		requestBuffer.append("</CorporationId>\n\t\t<SubCoopID>");
		// SubCoopID comes from stored settings through NQSPFManager rather than from content.
		requestBuffer.append(NQSPFManager.getInstance(context).mIMConfigSpf.getString(
				NQSPFManager.EnumIMConfig.chanelid));
		requestBuffer.append("</SubCoopID>\n\t\t<SoftLanguage>");
		requestBuffer.append(CommonMethod.getPlatformLanguage());
		requestBuffer.append("</SoftLanguage>\n\t");
		requestBuffer.append("</ClientInfo>\n\t");
	}

	public void addServiceInfo()
	{
		requestBuffer.append("<ServiceInfo>\n\t\t<UID>");
		if (content.containsKey("UID"))
			requestBuffer.append(content.getAsString("UID"));
		requestBuffer.append("</UID>\n\t\t<Business>");
		requestBuffer.append(Value.BusinessID);
		requestBuffer.append("</Business>\n\t\t<ContentType>");
		if (content.containsKey("ContentType"))
			requestBuffer.append(content.getAsString("ContentType"));
		requestBuffer.append("</ContentType>\n\t</ServiceInfo>\n\t");
	}

	public void addExtensions()
	{
		requestBuffer.append("<Extensions>\n\t\t<IsAutoBackup>");
		// The boolean flag is sent as Y or N.
		if(Value.IsAutoBackup)
		{
			requestBuffer.append("Y");
		}
		else
		{
			requestBuffer.append("N");
		}
		requestBuffer.append("</IsAutoBackup>\n\t</Extensions>\n");
	}

	public void addAccountInfo()
	{
		requestBuffer.append("<NetqinAccount>\n\t\t<Username>");
		if (content.containsKey("Username"))
		requestBuffer.append(TextUtils.htmlEncode(content.getAsString("Username")));
		requestBuffer.append("</Username>\n\t\t<Password>");
		// The password goes in a CDATA section, and any ]]> inside it is split across two sections
		// so it cannot close the section early. For example a]]>b becomes
		// <![CDATA[a]]]]><![CDATA[>b]]>, which a parser reads back as a]]>b.
		if (content.containsKey("Password"))
			requestBuffer.append("<![CDATA[" + content.getAsString("Password")
					.replace("]]>", "]]]]><![CDATA[>") + "]]>");
		requestBuffer.append("</Password>\n\t</NetqinAccount>\n");
	}

	public void addHeadString()
	{
		requestBuffer.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		requestBuffer.append("<Request>");

		// protocol
		requestBuffer.append("\t<Protocol>");
		requestBuffer.append(Value.ContactBackupProtocolVersion);
		requestBuffer.append("</Protocol>\n\t<Command>");
		requestBuffer.append(command);
		requestBuffer.append("</Command>\n\t<FileType>");
		if (content.containsKey("FileType"))
			requestBuffer.append(content.getAsString("FileType"));
		requestBuffer.append("</FileType>\n");
	}

	public String getRequestXML()
	{
		addHeadString();
		addMobileInfo();
		addClientInfo();
		addServiceInfo();
		addExtensions();
		addAccountInfo();

		requestBuffer.append("</Request>");

		return requestBuffer.toString();
	}

	public byte[] getRequestBytes()
	{
		// Encrypts the XML bytes with Security; ContactProcessor decrypts the server reply the
		// same way.
		return Security.encrypt(getRequestXML().getBytes());
	}
}
