package com.melnerio.offcard.trex.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnerio.offcard.trex.net.http.impl.TestLineFormatter;

import org.apache.http.util.CharArrayBuffer;
import org.junit.jupiter.api.Test;

/**
 * The request line goes out with the version text as given, malformed or not.
 */
class RequestLineTest
{
    @Test
    void versionTextIsWrittenVerbatim()
    {
        assertEquals("POST /gp_cardmanager HTTQ/9.z", new HTTPRequest(Method.POST, "/gp_cardmanager", "HTTQ/9.z").getRequestLine().toString());
        TestLineFormatter.DEFAULT.setProtocolVersionString(null);
        CharArrayBuffer line = TestLineFormatter.DEFAULT.formatRequestLine(null, new HTTPRequest(Method.DELETE, "/a", HTTPRequest.HTTP_1_0).getRequestLine());
        assertEquals("DELETE /a HTTP/1.0", line.toString());
    }
}
