/*
 * Collects the text of the host element during a SAX parse and hands it out through getJumpUrl.
 * startDocument clears the last result, so one handler can be reused for several replies.
 */
package com.zalnera.android.player;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Reads the jump server's reply, {@code <jump><host>name</host></jump>}: the host that serves the file. */
public class JumpXmlHandler extends DefaultHandler {
	private StringBuilder mText;
	private String mJumpUrl = "";

	@Override
	public void startDocument() {
		mJumpUrl = "";
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// SAX fills qName or localName depending on namespace processing, so both are checked. The
		// start of any other element stops collecting.
		mText = "host".equals(qName) || "host".equals(localName) ? new StringBuilder() : null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (mText != null) {
			mText.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (mText != null) {
			// Whitespace is dropped. If several host elements come, the last one wins; with none
			// the result stays empty.
			mJumpUrl = mText.toString().trim();
			mText = null;
		}
	}

	public String getJumpUrl() {
		return mJumpUrl;
	}
}
