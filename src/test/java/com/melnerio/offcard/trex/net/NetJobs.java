package com.melnerio.offcard.trex.net;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestScenario;
import com.melnerio.offcard.trex.data.hex.HexRecord;
import com.melnerio.offcard.trex.data.hex.IntelHexFile;
import com.melnerio.offcard.trex.data.hex.MotorolaHexFile;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPRequest;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.net.http.Method;
import com.melnerio.offcard.xtrex.smartcard.jc3.GPNetworkPAMCommandSet;
import com.melnerio.offcard.xtrex.smartcard.jc3.JC3ApplicationManager;
import com.melnerio.offcard.xtrex.smartcard.jc3.JC3ClassicAppletApplicationModule;
import com.melnerio.offcard.xtrex.smartcard.jc3.JC3CommandSet;
import com.melnerio.offcard.xtrex.smartcard.jc3.JC3Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TRex scenario for the network sessions: an HTTP exchange, Java Card 3 content management over
 * HTTP and hex files. Settings in section [NetJobs]: AppletModule and LibraryModule (JAR files),
 * IntelHex and SRecord (hex files).
 */
public class NetJobs extends TestScenario
{
    static ConfigSection settings()
    {
        return TRex.getCurrentTestRun().getConfiguration().getSection("NetJobs");
    }

    static TestContext context()
    {
        return TRex.getCurrentTestRun().getContext();
    }

    /** GET, a request with a malformed version and a plain GET after it, over a reused connection */
    public static class Step1HttpExchange extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            HTTPClientSession session = context().createSession(HTTPClientSession.class);
            session.connect();
            session.transmit(new HTTPRequest(Method.GET, "/gp_cardmanager")).checkOK().checkProtocolVersion(HTTPResponse.HTTP_1_1);
            assert session.isConnected() : "connection not kept";
            session.transmit(new HTTPRequest(Method.GET, "/nothing/here", "HTTP/1.1")).checkStatusCode(404);
            if (!session.isConnected())
            {
                session.connect();
            }
            session.transmit(new HTTPRequest(Method.GET, "/gp_cardmanager", "HTTQ/x")).checkOK();
            // a plain request after it goes out (and is logged) with HTTP/1.1 again
            if (!session.isConnected())
            {
                session.connect();
            }
            session.transmit(new HTTPRequest(Method.GET, "/again")).checkStatusCode(404);
            session.disconnect();
            return Result.OK;
        }
    }

    /** load, install and delete a classic applet module, load and delete a classic library module */
    public static class Step2JavaCard3 extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            HTTPClientSession session = context().createSession(HTTPClientSession.class);
            JC3ApplicationManager manager = context().createCommandSet(JC3CommandSet.class, GPNetworkPAMCommandSet.class).createApplicationManager();
            JC3ClassicAppletApplicationModule applets = (JC3ClassicAppletApplicationModule)manager.loadJC3Module(session, settings().getValue("AppletModule", ""));
            applets.getAppletClasses()[0].install(session);
            applets.getAppletClasses()[1].install(session);
            applets.getAppletInstances()[0].delete(session);
            JC3Module library = manager.loadJC3Module(session, settings().getValue("LibraryModule", ""));
            library.delete(session);
            session.disconnect();
            return Result.OK;
        }
    }

    /** the data records of an Intel HEX and of an S-record file */
    public static class Step3HexFiles extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            List<String> intel = new ArrayList<>();
            for (HexRecord record : new IntelHexFile(settings().getValue("IntelHex", "")))
            {
                intel.add(toHex(record.getAddress()) + ":" + toHex(record.getData()));
            }
            assert intel.equals(Arrays.asList("00010000:0102", "00010010:0A0B0C")) : intel;
            List<String> motorola = new ArrayList<>();
            for (HexRecord record : new MotorolaHexFile(settings().getValue("SRecord", "")))
            {
                motorola.add(toHex(record.getAddress()) + ":" + toHex(record.getData()));
            }
            assert motorola.equals(Arrays.asList("1000:0102", "012000:AABB")) : motorola;
            return Result.OK;
        }
    }

    static String toHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
        {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
