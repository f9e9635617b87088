package com.melnerio.offcard.trex.net.http.impl;

import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.impl.entity.EntitySerializer;
import org.apache.http.impl.io.HttpRequestWriter;
import org.apache.http.io.HttpMessageWriter;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.params.HttpParams;

public class TestHttpClientConnection extends DefaultHttpClientConnection {

	/**
	 * This holds the shared TestLineFormatter.DEFAULT itself, not a private copy; the version
	 * string set here stays until the next request sets another one.
	 */
	TestLineFormatter lineFormatter = TestLineFormatter.DEFAULT;

	public void setProtocolVersionString(String pProtocolVersion) {
		lineFormatter.setProtocolVersionString(pProtocolVersion);
	}

    protected HttpMessageWriter createRequestWriter(
            final SessionOutputBuffer buffer,
            final HttpParams params) {
        // Request lines are written through lineFormatter instead of the library's own formatter.
        return new HttpRequestWriter(buffer, lineFormatter, params);
    }

	protected EntitySerializer createEntitySerializer() {
		// Entity lengths are decided by TestContentLengthStrategy instead of the standard
		// strategy.
		return new EntitySerializer(new TestContentLengthStrategy());
	}

}
