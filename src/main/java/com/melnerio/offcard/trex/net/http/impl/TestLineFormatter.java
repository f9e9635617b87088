package com.melnerio.offcard.trex.net.http.impl;

import org.apache.http.RequestLine;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.util.CharArrayBuffer;

/**
 * Formats request lines with the protocol version text as it was given, so a test can send a
 * malformed version on purpose. Without a version text the request line's own version is written.
 */
public class TestLineFormatter extends BasicLineFormatter {

	public static final TestLineFormatter DEFAULT = new TestLineFormatter();

	private volatile String protocolVersionString = null;

	public void setProtocolVersionString(String pProtocolVersion) {
		protocolVersionString = pProtocolVersion;
	}

	@Override
	protected void doFormatRequestLine(final CharArrayBuffer buffer, final RequestLine reqline) {
		final String version = protocolVersionString;
		if (version == null) {
			super.doFormatRequestLine(buffer, reqline);
			return;
		}
		buffer.append(reqline.getMethod());
		buffer.append(' ');
		buffer.append(reqline.getUri());
		buffer.append(' ');
		buffer.append(version);
	}

}
