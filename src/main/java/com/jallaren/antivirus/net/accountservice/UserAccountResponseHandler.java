/*
 * A SAX handler that flattens a reply into name/value pairs, keyed by the local name or, when that
 * is empty, by the qualified name.
 */
package com.jallaren.antivirus.net.accountservice;

import android.content.ContentValues;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Puts the text of each innermost element of a server reply into the ContentValues, under the
 * element's name.
 */
public class UserAccountResponseHandler extends DefaultHandler {
	private final ContentValues mContent;

	private final StringBuilder mText = new StringBuilder();

	private boolean mInLeaf;

	public UserAccountResponseHandler(ContentValues content) {
		mContent = content;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mText.setLength(0);
		mInLeaf = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Only the first end after a start records a value. For <a><b>x</b></a>, b gets x and a is
		// skipped; a repeated name keeps its last value.
		if (mInLeaf) {
			mContent.put(localName.length() > 0 ? localName : qName, mText.toString().trim());
		}
		mInLeaf = false;
	}
}
