package com.melnerio.offcard.trex.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnerio.offcard.trex.net.http.impl.TestLineFormatter;

import org.junit.jupiter.api.AfterEach;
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
    }

    /** the shared formatter keeps the last version text; later tests in this JVM get the request line's own version */
    @AfterEach
    void resetFormatter()
    {
        TestLineFormatter.DEFAULT.setProtocolVersionString(null);
    }
}
