package com.melnerio.offcard.trex.net;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPRequest;
import com.melnerio.offcard.trex.net.http.Method;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * TRex test case: an answer that is no HTTP response fails the request. Setting in section
 * [NetJobs]: BadPort (a server that answers with the request).
 */
public class MalformedAnswerJob extends TestCase
{
    /** an HTTP session to the port in setting BadPort */
    public static class BadPortSession extends HTTPClientSession
    {
        public BadPortSession()
        {
            hostAddress = new InetSocketAddress("127.0.0.1", NetJobs.settings().getValue("BadPort", 0));
        }
    }

    @Override
    public Result focus() throws Exception
    {
        HTTPClientSession session = NetJobs.context().createSession(BadPortSession.class);
        session.connect();
        try
        {
            session.transmit(new HTTPRequest(Method.GET, "/"));
        }
        catch (IOException e)
        {
            return Result.OK;
        }
        throw new AssertionError("malformed answer taken");
    }
}
