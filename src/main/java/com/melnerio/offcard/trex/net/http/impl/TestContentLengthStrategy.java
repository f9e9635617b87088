package com.melnerio.offcard.trex.net.http.impl;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.entity.ContentLengthStrategy;

/**
 * Decides how an entity is written without rejecting what a test sends on purpose: chunked when
 * the Transfer-Encoding says so, the Content-Length when it is a number, else up to the end.
 */
public class TestContentLengthStrategy implements ContentLengthStrategy {

	public long determineLength(HttpMessage message) {
		Header transferEncoding = message.getFirstHeader("Transfer-Encoding");
		if (transferEncoding != null) {
			return "chunked".equalsIgnoreCase(transferEncoding.getValue().trim()) ? CHUNKED : IDENTITY;
		}
		Header contentLength = message.getFirstHeader("Content-Length");
		if (contentLength != null) {
			try {
				long length = Long.parseLong(contentLength.getValue().trim());
				return length < 0 ? IDENTITY : length;
			} catch (NumberFormatException e) {
				return IDENTITY;
			}
		}
		return IDENTITY;
	}

}
