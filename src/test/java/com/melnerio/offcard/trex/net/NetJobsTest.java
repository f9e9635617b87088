package com.melnerio.offcard.trex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.trex.smartcard.globalplatform.TRexRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.jc3.Jc3CardStub;

/**
 * A TRex run of {@link NetJobs}: HTTP and Java Card 3 content management against the JC3 card
 * stand-in, the hex files of the README example, and a socket session whose first answer times out.
 */
class NetJobsTest
{
    @Test
    void networkSessionsInATRexRun(@TempDir Path dir) throws Exception
    {
        Jc3CardStub card = Jc3CardStub.start("-port", "0");
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); ServerSocket bad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Thread server = new Thread(() -> serveEcho(echo));
            server.setDaemon(true);
            server.start();
            // answers an HTTP request with the request itself
            Thread badServer = new Thread(() -> {
                try (Socket s = bad.accept())
                {
                    byte[] request = new byte[999];
                    s.getOutputStream().write(request, 0, s.getInputStream().read(request));
                    s.getInputStream().read();
                }
                catch (IOException e)
                {
                    // the run reports what it missed
                }
            });
            badServer.setDaemon(true);
            badServer.start();
            Path files = Paths.get("src/test/resources/trex/net").toAbsolutePath();
            Path applets = files.resolve("applets.jar");
            Path library = files.resolve("library.jar");
            Path intel = files.resolve("data.hex");
            Path motorola = files.resolve("data.s19");
            TRexRunner run = TRexRunner.run(dir, "[Logging]\nThreshold=INFO\n"
                + "[Session/HTTPClientSession]\nHost=127.0.0.1\nPort=" + card.getPort() + "\nReUseConnection=true\n"
                + "[Session/EchoSocketSession/AutoResponseHandlers]\n" + ReconnectOnTimeoutHandler.class.getName() + "\n"
                + "[NetJobs]\nAppletModule=" + applets + "\nLibraryModule=" + library + "\nIntelHex=" + intel + "\nSRecord=" + motorola
                + "\nEchoHost=127.0.0.1\nEchoPort=" + echo.getLocalPort() + "\nBadPort=" + bad.getLocalPort() + "\n"
                + "[TestCases]\n" + NetJobs.class.getName() + "\n" + SocketSessionJob.class.getName() + "\n" + MalformedAnswerJob.class.getName() + "\n");
            assertEquals(0, run.exitCode, run.output);
            for (String test : new String[] { "Step1HttpExchange", "Step2JavaCard3", "Step3HexFiles" })
            {
                assertTrue(run.output.contains("PASSED_OK " + NetJobs.class.getName() + "." + test), run.output);
            }
            // each request is logged with the line that was sent
            assertTrue(run.output.contains("(GET /gp_cardmanager HTTQ/x)") && run.output.contains("(GET /again HTTP/1.1)"), run.output);
            // the reconnect after the timeout is logged as a warning
            assertTrue(run.output.contains("PASSED_WARNING " + SocketSessionJob.class.getName()), run.output);
            assertTrue(run.output.contains("PASSED_OK " + MalformedAnswerJob.class.getName()), run.output);
            assertEquals(new TreeSet<>(Arrays.asList("A", "//aid/a000000062/030101")), card.contents());
        }
        finally
        {
            card.close();
        }
    }

    /** keeps the first connection's command unanswered, echoes on the next connection */
    private static void serveEcho(ServerSocket echo)
    {
        try (Socket first = echo.accept())
        {
            first.getInputStream().read(new byte[3]);
            try (Socket second = echo.accept())
            {
                InputStream in = second.getInputStream();
                OutputStream out = second.getOutputStream();
                byte[] data = new byte[3];
                int n = in.read(data);
                out.write(data, 0, n);
                out.flush();
                in.read();
            }
        }
        catch (IOException e)
        {
            // the run reports what it missed
        }
    }
}
