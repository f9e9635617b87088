package com.melnerio.offcard.trex.net.http.wrapper;

import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * Every constructor ends up with an HttpRequestLineWrapper, so the request line always prints
 * through TestLineFormatter.
 */
public class HttpRequestWrapper extends BasicHttpEntityEnclosingRequest {

	public HttpRequestWrapper(HttpRequestLineWrapper pRequestLine) {
		super(pRequestLine);
	}

	public HttpRequestWrapper(String pMethod, String pUri, ProtocolVersion pVersion) {
		super(new HttpRequestLineWrapper(pMethod, pUri, pVersion));
	}

	public HttpRequestWrapper(String pMethod, String pUri, String pVersion) {
		super(new HttpRequestLineWrapper(pMethod, pUri, pVersion) );
	}

	public HttpRequestWrapper(String pMethod, String pUri, String pVersion, boolean pNoStringCheck) {
		super(new HttpRequestLineWrapper(pMethod, pUri, pVersion, pNoStringCheck));
	}

	
}
