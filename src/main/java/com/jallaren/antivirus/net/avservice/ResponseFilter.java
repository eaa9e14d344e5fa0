/*
 * A SAX handler that collects each element's text and parses the text of Command as an int.
 * getCommand returns -1 if no Command was seen.
 */
package com.jallaren.antivirus.net.avservice;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the Command of a server reply.
 */
public class ResponseFilter extends DefaultHandler {
	private final StringBuilder mText = new StringBuilder();

	private int mCommand = -1;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("Command".equals(localName) || "Command".equals(qName)) {
			// Non-numeric text makes parseInt throw NumberFormatException, which ends the parse. A
			// later Command overwrites an earlier one.
			mCommand = Integer.parseInt(mText.toString().trim());
		}
	}

	public int getCommand() {
		return mCommand;
	}
}
