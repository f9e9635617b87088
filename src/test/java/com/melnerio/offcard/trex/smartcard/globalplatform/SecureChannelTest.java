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
    static final String KEYS = "[ATS/Parameters]\n"
        + "SecureChannelEncryptionKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\n"
        + "SecureChannelMACKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\n"
        + "DataEncryptionKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\n"
        + "AIDIssuerSecurityDomain=A0 00 00 00 03 00 00 00\n";

    @Test
    void scp02AndScp03AgainstKnownValues(@TempDir Path dir) throws Exception
    {
        TRexRunner run = TRexRunner.run(dir, "[Logging]\nThreshold=INFO\n"
            + "[Terminal]\nScripted=com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminal\n"
            + "[Terminal/Scripted]\nVirtualSession=" + ScriptedCard.class.getName() + "\n"
            + "[Session/APDUSession]\nResetMode=RESET_ONLY\n"
            + KEYS
            + "[CommandSet/GlobalPlatformCommandSet]\nHostChallengeType=FIXED\nHostChallengeValue=0x:11 22 33 44 55 66 77 88\n"
            + "[TestCases]\n" + SecureChannelKnownValues.class.getName() + "\n");
        assertEquals(0, run.exitCode, run.output);
        for (String test : new String[] { "Scp02", "Scp03", "Scp02WrongCardCryptogram" })
        {
            assertTrue(run.output.contains("PASSED_OK " + SecureChannelKnownValues.class.getName() + "." + test), run.output);
        }
    }
}
