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
        TRexRunner run = TRexRunner.run(dir, "[Logging]\nThreshold=INFO\n" + ScriptedCard.CONFIG
            + "[TestCases]\n" + ScriptedCardJobs.class.getName() + "\n");
        assertEquals(0, run.exitCode, run.output);
        for (String test : new String[] { "GDCommandsAndAutoAssert", "AutoGetResponse", "CrsVersion", "EnvelopeChainOnT0" })
        {
            assertTrue(run.output.contains("PASSED_OK " + ScriptedCardJobs.class.getName() + "." + test), run.output);
        }
    }
}
