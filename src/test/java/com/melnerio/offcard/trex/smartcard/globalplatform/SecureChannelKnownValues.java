package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestScenario;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

import java.util.Arrays;

/**
 * TRex scenario: SCP02 (i=15) and SCP03 secure channels opened on {@link ScriptedCard} (terminal
 * type "Scripted", static keys 40..4F, host challenge 11 22 33 44 55 66 77 88); the session keys,
 * the EXTERNAL AUTHENTICATE and the C-MAC of the following GET STATUS are compared with values
 * computed independently (GP Card Spec 2.2 E.4 / Amd D).
 */
public class SecureChannelKnownValues extends TestScenario
{
    static void check(String what, String expected, String actual)
    {
        if (!expected.equalsIgnoreCase(actual))
        {
            throw new AssertionError(what + " is " + actual + ", expected " + expected);
        }
    }

    static String[] openAndGetStatus(String initializeUpdateResponse, SecureChannelContext[] context) throws Exception
    {
        ScriptedCard.initializeUpdateResponse = initializeUpdateResponse;
        synchronized (ScriptedCard.apdus)
        {
            ScriptedCard.apdus.clear();
        }
        TestContext testContext = TRex.getCurrentTestRun().getContext();
        APDUSession session = APDUTerminal.getInstance("Scripted").createSession(testContext, 0);
        session.connect();
        GlobalPlatformCommandSet gp = testContext.createCommandSet(GlobalPlatformCommandSet.class);
        SecureChannelAPDUSession sc = gp.openSecureChannel(session, SecurityLevel.SIGNED);
        gp.getStatus(sc, 0x80, 0x00, (AID)null).checkOK();
        context[0] = sc.getContext();
        session.disconnect();
        synchronized (ScriptedCard.apdus)
        {
            return ScriptedCard.apdus.toArray(new String[0]);
        }
    }

    /** SCP02: sequence counter 002A, card challenge A1..A6 */
    public static class Scp02 extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            SecureChannelContext[] context = new SecureChannelContext[1];
            String[] apdus = openAndGetStatus("000102030405060708092002002aa1a2a3a4a5a6b2b0fcff404de0b9", context);
            logInfo("APDUs: " + Arrays.toString(apdus));
            check("INITIALIZE UPDATE", "8050000008112233445566778800", apdus[0]);
            check("S-MAC", "2983ba77d709c2daa1e6000abccac951", ScriptedCard.hex(((SCP02Context)context[0]).getSessionMACKey()));
            check("EXTERNAL AUTHENTICATE", "84820100107692ebaca48eef073cafdcf6a34b741d", apdus[1]);
            check("GET STATUS with C-MAC (ICV encrypted)", "84f280000a4f00d27bc76467817cd8", apdus[2].substring(0, 30));
            return Result.OK;
        }
    }

    /** SCP03: i=00, card challenge B1..B8 */
    public static class Scp03 extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            SecureChannelContext[] context = new SecureChannelContext[1];
            String[] apdus = openAndGetStatus("00010203040506070809300300b1b2b3b4b5b6b7b88420605f581a3329", context);
            logInfo("APDUs: " + Arrays.toString(apdus));
            check("EXTERNAL AUTHENTICATE", "84820100109d4b326f9e6d49c7af07f6d002df06a5", apdus[1]);
            check("GET STATUS with C-MAC (chained)", "84f280000a4f0056025c37a726ba8e", apdus[2].substring(0, 30));
            return Result.OK;
        }
    }

    /** A wrong card cryptogram must stop the channel before EXTERNAL AUTHENTICATE. */
    public static class Scp02WrongCardCryptogram extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            SecureChannelContext[] context = new SecureChannelContext[1];
            try
            {
                openAndGetStatus("000102030405060708092002002aa1a2a3a4a5a6b2b0fcff404de0b8", context);
            }
            catch (java.io.IOException iox)
            {
                logInfo("rejected: " + iox.getMessage());
                synchronized (ScriptedCard.apdus)
                {
                    check("APDUs sent", "1", String.valueOf(ScriptedCard.apdus.size()));
                }
                return Result.OK;
            }
            throw new AssertionError("wrong card cryptogram accepted");
        }
    }
}
