package com.melnerio.offcard.trex.smartcard.melnerio;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestScenario;
import com.melnerio.offcard.trex.smartcard.globalplatform.CRSCommandSet;
import com.melnerio.offcard.trex.smartcard.globalplatform.ScriptedCard;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.AutoGetResponseHandler;
import com.melnerio.offcard.trex.smartcard.iso7816.ExtendedLengthAPDUCommand;

/**
 * TRex scenario on {@link ScriptedCard} (terminal type "Scripted"): vendor commands of
 * GDJavaCardCommandSet, a card assertion turned into a Java assertion by AutoAssertHandler, 61xx
 * answered by AutoGetResponseHandler, the CRS version, and an extended-length APDU sent as an
 * ENVELOPE chain over T=0.
 */
public class ScriptedCardJobs extends TestScenario
{
    static APDUSession connect() throws Exception
    {
        TestContext context = TRex.getCurrentTestRun().getContext();
        APDUSession session = APDUTerminal.getInstance("Scripted").createSession(context, 0);
        session.connect();
        synchronized (ScriptedCard.apdus)
        {
            ScriptedCard.apdus.clear();
        }
        return session;
    }

    static void check(boolean condition, String message)
    {
        if (!condition)
        {
            throw new AssertionError(message);
        }
    }

    public static class GDCommandsAndAutoAssert extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            APDUSession session = connect();
            GDJavaCardCommandSet gd = TRex.getCurrentTestRun().getContext().createCommandSet(GDJavaCardCommandSet.class);
            check(gd.getFreeStack(session) == 0x100, "free stack");
            check(gd.getFreeSpace(session, GDJavaCardCommandSet.MemoryType.MEMORY_PERSISTENT) == 0x1000, "free space");
            session.addAutoResponseHandler(new AutoAssertHandler());
            try
            {
                session.transmit(new APDUCommand(0x00, 0x01, 0x00, 0x00));
            }
            catch (AssertionError ae)
            {
                logInfo("card assertion: " + ae.getMessage());
                check(ae.getMessage().contains("Component 1(0x01), Module 2(0x02), Line 42(0x002a)"), ae.getMessage());
                session.disconnect();
                return Result.OK;
            }
            throw new AssertionError("6FA5 not turned into an assertion");
        }
    }

    public static class AutoGetResponse extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            APDUSession session = connect();
            session.addAutoResponseHandler(new AutoGetResponseHandler());
            session.transmit(new APDUCommand(0x00, 0xB0, 0x00, 0x00, 0x100)).checkOK().checkDataField(new byte[] { 1, 2, 3, 4 });
            session.disconnect();
            return Result.OK;
        }
    }

    public static class CrsVersion extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            APDUSession session = connect();
            CRSCommandSet crs = TRex.getCurrentTestRun().getContext().createCommandSet(CRSCommandSet.class, false);
            crs.selectCRS(session).checkOK();
            check(crs.getVersion(session) == 0x0102, "CRS version");
            check(crs.getGlobalUpdateCounter(session) == 7, "global update counter");
            session.disconnect();
            return Result.OK;
        }
    }

    public static class EnvelopeChainOnT0 extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            APDUSession session = connect();
            session.transmit(new ExtendedLengthAPDUCommand(0x80, 0xE2, 0x00, 0x00, new byte[300])).checkOK();
            String[] apdus;
            synchronized (ScriptedCard.apdus)
            {
                apdus = ScriptedCard.apdus.toArray(new String[0]);
            }
            // 7 + 300 bytes of the extended APDU in parts of 255 and 52, then an empty ENVELOPE (case 1)
            check(apdus.length == 3, "3 ENVELOPE commands, got " + apdus.length);
            check(apdus[0].startsWith("00c20000ff80e2000000012c"), apdus[0]);
            check(apdus[1].startsWith("00c2000034"), apdus[1]);
            check(apdus[2].equals("00c20000"), apdus[2]);
            session.disconnect();
            return Result.OK;
        }
    }
}
