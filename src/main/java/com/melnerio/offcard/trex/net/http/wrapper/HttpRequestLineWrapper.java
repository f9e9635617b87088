package com.melnerio.offcard.trex.net.http.wrapper;

import com.melnerio.offcard.trex.net.http.HTTPRequest;
import com.melnerio.offcard.trex.net.http.HTTPUtil;
import com.melnerio.offcard.trex.net.http.impl.TestLineFormatter;

import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.message.BasicRequestLine;
import org.apache.http.util.CharArrayBuffer;

public class HttpRequestLineWrapper extends BasicRequestLine implements RequestLine, Cloneable {

	private String protocolVersionString = null;

	public HttpRequestLineWrapper(String pMethod, String pUri, ProtocolVersion pVersion) {
		super(pMethod, pUri, pVersion);
	}

	/**
	 * The string is kept as given, but the parent gets HTTPRequest's default protocol version,
	 * because this passes noStringCheck as false.
	 */
	public HttpRequestLineWrapper(String pMethod, String pUri, String pVersion) {
		this(pMethod, pUri, pVersion, false);
		this.protocolVersionString = pVersion;
	}

	public HttpRequestLineWrapper(String pMethod, String pUri, String pVersion, boolean noStringCheck) {
		super(
				pMethod,
				pUri,
                noStringCheck ? HTTPUtil.parseProtocolString(pVersion) : HTTPRequest.getDefaultProtocolVersion()
		);
		this.protocolVersionString = pVersion;
	}

	@Override
	public String toString() {

		// An own formatter, not the shared DEFAULT that keeps the last request's version text.
		TestLineFormatter formatter = new TestLineFormatter();
		formatter.setProtocolVersionString(protocolVersionString);
		String sResult = (formatter.formatRequestLine(
                (CharArrayBuffer) null, (RequestLine)this)).toString();
		
		return sResult;

	}

    public String getProtocolVersionString() {
        return protocolVersionString;
    }
}
