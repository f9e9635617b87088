package com.melnerio.offcard.trex.smartcard.melnerio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.trex.smartcard.globalplatform.ScriptedCard;
import com.melnerio.offcard.trex.smartcard.globalplatform.TRexRunner;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GDJavaCardCommandSet, AutoAssertHandler, AutoGetResponseHandler, CRSCommandSet and the T=0
 * ENVELOPE chain: a TRex run of
 * {@link ScriptedCardJobs}.
 */
class ScriptedCardJobsTest
{
    @Test
    void vendorCommandsAssertionsCrsAndEnvelope(@TempDir Path dir) throws Exception
    {
        TRexRunner run = TRexRunner.run(dir, "[Logging]\nThreshold=INFO\n"
            + "[Terminal]\nScripted=com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminal\n"
            + "[Terminal/Scripted]\nVirtualSession=" + ScriptedCard.class.getName() + "\n"
            + "[Session/APDUSession]\nResetMode=RESET_ONLY\n"
            + "[ATS/Parameters]\nSecureChannelEncryptionKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\n"
            + "SecureChannelMACKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\n"
            + "DataEncryptionKey=40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F\nAIDIssuerSecurityDomain=A0 00 00 00 03 00 00 00\n"
            + "[TestCases]\n" + ScriptedCardJobs.class.getName() + "\n");
        assertEquals(0, run.exitCode, run.output);
        for (String test : new String[] { "GDCommandsAndAutoAssert", "AutoGetResponse", "CrsVersion", "EnvelopeChainOnT0" })
        {
            assertTrue(run.output.contains("PASSED_OK " + ScriptedCardJobs.class.getName() + "." + test), run.output);
        }
    }
}
