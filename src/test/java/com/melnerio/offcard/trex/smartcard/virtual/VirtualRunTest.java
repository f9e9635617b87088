package com.melnerio.offcard.trex.smartcard.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.trex.smartcard.globalplatform.TRexRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Replay of a recorded log through VirtualTerminal/VirtualRun in a TRex run.
 */
class VirtualRunTest
{
    @Test
    void replaysResponseRowOfSpacesAndRepeatedCommand(@TempDir Path dir) throws Exception
    {
        Path log = dir.resolve("recorded.txt");
        Files.write(log, Arrays.asList(
            "ATR (cold reset) time [ms]: 00012",
            "<Card ATR [3B 00]",
            "",
            "Card> APDU: 80 CA 00 66 00                                                 ...f",
            "<Card RESP: 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50    ABCDEFGHIJKLMNOP",
            // the ASCII column of a row of 16 spaces is blank, so the trimmed line holds hex only
            "      20 20 20 20 20 20 20 20 20 20 20 20 20 20 20 20                   ",
            "      SW12: 9000",
            "elapsed APDU time [ms]: 00005"));
        TRexRunner run = TRexRunner.run(dir, "[Logging]\nThreshold=ALL\n"
            + "[Terminal]\nReplay=com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminal\n"
            + "[Terminal/Aliases]\nCard=Replay\n"
            + "[Terminal/Replay]\nVirtualSession=com.melnerio.offcard.trex.smartcard.virtual.VirtualRun\nInputFile=" + log + "\n"
            + "[Session/APDUSession]\nResetMode=RESET_ONLY\n"
            + "[TestCases]\n" + VirtualReplay.class.getName() + "\n");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("PASSED_OK " + VirtualReplay.class.getName()), run.output);
    }
}
