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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.jc3.Jc3CardStub;

/**
 * A TRex run of {@link NetJobs}: HTTP and Java Card 3 content management against the JC3 card
 * stand-in, hex files, and a socket session whose first answer times out.
 */
class NetJobsTest
{
    @Test
    void networkSessionsInATRexRun(@TempDir Path dir) throws Exception
    {
        Jc3CardStub card = Jc3CardStub.start("-port", "0");
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Thread server = new Thread(() -> serveEcho(echo));
            server.setDaemon(true);
            server.start();
            Path applets = jar(dir.resolve("applets.jar"), "<applet-app><applet><applet-class>com.example.Hello</applet-class>"
                + "<applet-AID>//aid/A000000062/030101</applet-AID></applet><applet><applet-class>com.example.Wallet</applet-class>"
                + "<applet-AID>//aid/A000000062/030102</applet-AID></applet></applet-app>");
            Path library = jar(dir.resolve("library.jar"), null);
            Path intel = Files.write(dir.resolve("data.hex"), Arrays.asList(
                ":020000040001F9", ":0200000001029B", ":030010000A0B0CCC", ":00000001FF"));
            Path motorola = Files.write(dir.resolve("data.s19"), Arrays.asList(
                "S00600004844521B", "S10510000102E7", "S2060120 00AABB00".replace(" ", ""), "S9030000FC"));
            TRexRunner run = TRexRunner.run(dir, "[Logging]\nThreshold=INFO\n"
                + "[Session/HTTPClientSession]\nHost=127.0.0.1\nPort=" + card.getPort() + "\nReUseConnection=true\n"
                + "[Session/EchoSocketSession/AutoResponseHandlers]\n" + ReconnectOnTimeoutHandler.class.getName() + "\n"
                + "[NetJobs]\nAppletModule=" + applets + "\nLibraryModule=" + library + "\nIntelHex=" + intel + "\nSRecord=" + motorola
                + "\nEchoHost=127.0.0.1\nEchoPort=" + echo.getLocalPort() + "\n"
                + "[TestCases]\n" + NetJobs.class.getName() + "\n");
            assertEquals(0, run.exitCode, run.output);
            for (String test : new String[] { "Step1HttpExchange", "Step2JavaCard3", "Step3HexFiles" })
            {
                assertTrue(run.output.contains("PASSED_OK " + NetJobs.class.getName() + "." + test), run.output);
            }
            // the reconnect after the timeout is logged as a warning
            assertTrue(run.output.contains("PASSED_WARNING " + NetJobs.class.getName() + ".Step4SocketSession"), run.output);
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

    private static Path jar(Path file, String appletXml) throws IOException
    {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file)))
        {
            out.putNextEntry(new JarEntry(appletXml != null ? "APPLET-INF/applet.xml" : "com/example/lib/Lib.class"));
            out.write((appletXml != null ? appletXml : "lib").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return file;
    }
}
