package com.melnerio.offcard.trex.smartcard.globalplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SCP02 and SCP03 derivations against known values: a TRex run of {@link SecureChannelKnownValues}
 * on the scripted card of a VirtualTerminal.
 */
class SecureChannelTest
{
    @Test
    void scp02AndScp03AgainstKnownValues(@TempDir Path dir) throws Exception
    {
        TRexRunner run = TRexRunner.run(dir, "[Logging]\nThreshold=INFO\n" + ScriptedCard.CONFIG
            + "[CommandSet/GlobalPlatformCommandSet]\nHostChallengeType=FIXED\nHostChallengeValue=0x:11 22 33 44 55 66 77 88\n"
            + "[TestCases]\n" + SecureChannelKnownValues.class.getName() + "\n");
        assertEquals(0, run.exitCode, run.output);
        for (String test : new String[] { "Scp02", "Scp03", "Scp02WrongCardCryptogram" })
        {
            assertTrue(run.output.contains("PASSED_OK " + SecureChannelKnownValues.class.getName() + "." + test), run.output);
        }
    }
}
