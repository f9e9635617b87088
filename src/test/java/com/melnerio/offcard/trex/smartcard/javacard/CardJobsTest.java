package com.melnerio.offcard.trex.smartcard.javacard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.gp.util.HelloCap;
import com.melnerio.offcard.trex.smartcard.globalplatform.TRexRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.card.GpCardStub;

/**
 * TRex runs of {@link CardJobs} on the card stand-in: over the VOP socket with SCP02 (recorded to a
 * log) and SCP03, a replay of the recorded log through VirtualTerminal/VirtualRun, and over PC/SC
 * (pcscd + vsmartcard vpcd, reader "Virtual PCD 00 00").
 */
class CardJobsTest
{
    static final String KEY = "40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F";
    static final String PACKAGE = HelloCap.PackageAid.replace(" ", "");
    static final String APPLET = HelloCap.AppletAid.replace(" ", "");

    static String config(String terminal, Path cap, String keyType)
    {
        return "[Logging]\nThreshold=ALL\n"
            + "[Logging/Handlers]\ncom.melnerio.offcard.xtrex.coretest.CoreLoggingHandler\n"
            + "[Logging/CoreLoggingHandler]\nOutputConsole=false\nLogMethodInvocationsWhen=NEVER\n"
            + "[Terminal]\nVOPSocket=com.melnerio.offcard.trex.smartcard.vopsocket.VOPSocketTerminal\n"
            + "PCSC=com.melnerio.offcard.trex.smartcard.pcsc.PCSCTerminal\n"
            + "Replay=com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminal\n"
            + terminal
            + "[Session/APDUSession]\nResetMode=RESET_ONLY\n"
            // small blocks: LOAD goes out as a chain of several commands
            + "[CommandSet/GlobalPlatformCommandSet]\nMaximumBlockSize=64\n"
            + "[ATS/Parameters]\nSecureChannelEncryptionKey=" + KEY + "\nSecureChannelMACKey=" + KEY
            + "\nDataEncryptionKey=" + KEY + "\nAIDIssuerSecurityDomain=A0 00 00 00 03 00 00 00\n"
            + "[CardJobs]\nCapFile=" + cap + "\nKeyType=" + keyType + "\n"
            + "[TestCases]\n" + CardJobs.class.getName() + "\n";
    }

    static Path cap(Path dir) throws Exception
    {
        Path cap = dir.resolve("hello.cap");
        Files.write(cap, HelloCap.build());
        return cap;
    }

    static void assertLoaded(TRexRunner run, Set<String> contents, Path dir) throws Exception
    {
        assertEquals(0, run.exitCode, run.output + new String(Files.readAllBytes(dir.resolve("out/log.txt"))));
        assertTrue(contents.contains(PACKAGE), contents.toString());
        assertTrue(contents.contains(APPLET), contents.toString());
        assertFalse(contents.contains(PACKAGE + "02"), contents.toString());
    }

    @Test
    void scp02OverVopSocketThenReplay(@TempDir Path dir) throws Exception
    {
        Path cap = cap(dir);
        TRexRunner run;
        GpCardStub card = GpCardStub.start("-port", "0", "-scp", "02", "-keys", KEY.replace(" ", ""));
        try
        {
            run = TRexRunner.run(dir, config("[Terminal/Aliases]\nCard=VOPSocket\n[Terminal/VOPSocket]\nHost=127.0.0.1\nPort=" + card.getPort() + "\n", cap, "DES"),
                "-o", dir.resolve("out").toString());
            assertLoaded(run, card.contents(), dir);
        }
        finally
        {
            card.close();
        }
        Path log = dir.resolve("recorded.txt");
        Files.move(dir.resolve("out/log.txt"), log);
        TRexRunner replay = TRexRunner.run(dir, config("[Terminal/Aliases]\nCard=Replay\n[Terminal/Replay]\nVirtualSession=com.melnerio.offcard.trex.smartcard.virtual.VirtualRun\nInputFile=" + log + "\n", cap, "DES"),
            "-o", dir.resolve("out").toString());
        assertEquals(0, replay.exitCode, replay.output + new String(Files.readAllBytes(dir.resolve("out/log.txt"))));
    }

    @Test
    void scp03OverVopSocket(@TempDir Path dir) throws Exception
    {
        Path cap = cap(dir);
        GpCardStub card = GpCardStub.start("-port", "0", "-scp", "03", "-keys", KEY.replace(" ", ""));
        try
        {
            TRexRunner run = TRexRunner.run(dir, config("[Terminal/Aliases]\nCard=VOPSocket\n[Terminal/VOPSocket]\nHost=127.0.0.1\nPort=" + card.getPort() + "\n", cap, "AES"),
                "-o", dir.resolve("out").toString());
            assertLoaded(run, card.contents(), dir);
        }
        finally
        {
            card.close();
        }
    }

    @Test
    void scp02OverPcsc(@TempDir Path dir) throws Exception
    {
        Assumptions.assumeTrue(new ProcessBuilder("pgrep", "pcscd").start().waitFor() == 0, "pcscd is not running");
        Path cap = cap(dir);
        // vpcd holds one card and the reader is taken exclusively: when another run uses it at the
        // same time (SCARD_E_SHARING_VIOLATION etc.), try again
        // pcscd sees a card come or go on vpcd only at its next poll (about 0.5 s): TRex's connect
        // would find no card (SCARD_E_NO_SMARTCARD) on a machine that starts it sooner
        CardTerminal reader = TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 00");
        for (int attempt = 1; ; attempt++)
        {
            reader.waitForCardAbsent(10000);
            GpCardStub card = GpCardStub.start("-vpcd", "127.0.0.1:35963", "-scp", "02", "-keys", KEY.replace(" ", ""));
            reader.waitForCardPresent(10000);
            try
            {
                TRexRunner run = TRexRunner.run(dir, config("[Terminal/Aliases]\nCard=PCSC\n[Terminal/PCSC]\nTerminalName=Virtual PCD 00 00\n", cap, "DES"),
                    "-o", dir.resolve("out").toString());
                Path log = dir.resolve("out/log.txt");
                if (run.exitCode != 0 && attempt < 3 && Files.exists(log) && new String(Files.readAllBytes(log)).contains("SCARD_"))
                {
                    Thread.sleep(2000);
                    continue;
                }
                assertLoaded(run, card.contents(), dir);
                return;
            }
            finally
            {
                card.close();
            }
        }
    }
}
