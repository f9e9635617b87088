package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestScenario;
import com.melnerio.offcard.trex.smartcard.globalplatform.ApplicationLifeCycleState;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;
import com.melnerio.offcard.trex.smartcard.globalplatform.KeyDataField;
import com.melnerio.offcard.trex.smartcard.globalplatform.SCSessionInfoType;
import com.melnerio.offcard.trex.smartcard.globalplatform.SecureChannelAPDUSession;
import com.melnerio.offcard.trex.smartcard.globalplatform.SecurityLevel;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPAESKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPDESKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKey;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816CommandSet;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

/**
 * TRex scenario for a GlobalPlatform card reached through the terminal alias "Card": ISO 7816
 * commands, a secure channel (SCP from the card's INITIALIZE UPDATE answer) with GET STATUS, GET
 * DATA, PUT KEY, STORE DATA, and CAP file loading, applet installation and SET STATUS through
 * JCApplicationManager and GlobalPlatformCommandSet. Settings in section [CardJobs]: CapFile (path), SecurityLevel (default
 * SIGNED), KeyType (DES or AES, for PUT KEY; default DES).
 * <p>
 * Leaves on the card: the package F0 00 00 01 00 01 and the instance F0 00 00 01 00 01 01 (CAP file: gp.util.HelloCap).
 */
public class CardJobs extends TestScenario
{
    static final AID APPLET = new AID("0x:F0 00 00 01 00 01 01");
    static final AID INSTANCE2 = new AID("0x:F0 00 00 01 00 01 02");

    static ConfigSection settings()
    {
        return TRex.getCurrentTestRun().getConfiguration().getSection("CardJobs");
    }

    static APDUSession connect() throws Exception
    {
        TestContext context = TRex.getCurrentTestRun().getContext();
        APDUSession session = APDUTerminal.getInstanceByAlias("Card").createSession(context, 0);
        session.connect();
        return session;
    }

    static GlobalPlatformCommandSet gp()
    {
        return TRex.getCurrentTestRun().getContext().createCommandSet(GlobalPlatformCommandSet.class);
    }

    static SecureChannelAPDUSession open(GlobalPlatformCommandSet gp, APDUSession session) throws Exception
    {
        gp.selectIssuerSecurityDomain(session).checkOK();
        return gp.openSecureChannel(session, settings().getValue("SecurityLevel", SecurityLevel.SIGNED));
    }

    /** SELECT, GET DATA, MANAGE CHANNEL and a SELECT on the new logical channel */
    public static class Step1Iso7816 extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            APDUSession session = connect();
            GlobalPlatformCommandSet gp = gp();
            ISO7816CommandSet iso = gp;
            gp.selectIssuerSecurityDomain(session).checkOK();
            iso.getData(session, 0x9F, 0x7F, 0x00).checkOK().checkDataFieldMinLength(3);
            APDUSession channel = iso.openLogicalChannel(session);
            int number = channel.getCommandTransformer(LogicalChannelTransformer.class).getChannelNumber();
            logInfo("logical channel " + number + " opened");
            gp.selectIssuerSecurityDomain(channel).checkOK();
            iso.manageChannelClose(session, number, 0x00).checkOK();
            session.disconnect();
            return Result.OK;
        }
    }

    /** secure channel, GET STATUS, GET DATA (key information), PUT KEY, STORE DATA */
    public static class Step2SecureChannel extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            APDUSession session = connect();
            GlobalPlatformCommandSet gp = gp();
            SecureChannelAPDUSession sc = open(gp, session);
            logInfo("secure channel protocol " + sc.getSessionInformation(SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER)
                + ", key version " + sc.getSessionInformation(SCSessionInfoType.KEY_VERSION_NUMBER));
            gp.getStatusOfOPEN(sc).checkOK().checkTLVs(0);
            gp.getData(sc, 0x00, 0xE0, 0x00).checkOK();
            boolean aes = "AES".equalsIgnoreCase(settings().getValue("KeyType", "DES"));
            byte[] key = new byte[16];
            for (int i = 0; i < key.length; i++)
            {
                key[i] = (byte)(0x50 + i);
            }
            GPKey newKey = aes ? new GPAESKey(key) : new GPDESKey(key);
            gp.putKey(sc, 0x00, 0x31, 0x01, new KeyDataField(newKey, true), new KeyDataField(newKey, true), new KeyDataField(newKey, true)).checkOK();
            gp.storeData(sc, new TLV(0x9F65, new byte[] { 0x01 }, TLV.Type.BER_TLV)).checkOK();
            session.disconnect();
            return Result.OK;
        }
    }

    /** loadCAPFile, installApplication, SET STATUS, installOnly + makeSelectable, selectApplet, delete */
    public static class Step3LoadAndInstall extends TestCase
    {
        @Override
        public Result focus() throws Exception
        {
            APDUSession session = connect();
            GlobalPlatformCommandSet gp = gp();
            SecureChannelAPDUSession sc = open(gp, session);
            JCApplicationManager manager = gp.createApplicationManager();
            String capFile = settings().getValue("CapFile", (String)null);
            JCPackage pkg = manager.loadCAPFile(sc, capFile);
            logInfo("loaded " + pkg + " with " + pkg.getAppletClasses().length + " application(s)");
            JCApplication application = pkg.getAppletClasses()[0];
            JCApplet applet = manager.installApplication(sc, application, APPLET);
            gp.setStatus(sc, applet, ApplicationLifeCycleState.PERSONALIZED).checkOK();
            JCApplet second = manager.installOnly(sc, application, INSTANCE2);
            manager.makeSelectable(sc, second);
            gp.getStatusOfApplication(sc, (AID)null).checkOK();
            manager.deleteApplet(sc, second);
            manager.selectApplet(session, applet);
            session.transmit(new APDUCommand(0x80, 0x10, 0x00, 0x00, 0x100, new byte[] { 1, 2, 3 })).checkOK();
            session.disconnect();
            return Result.OK;
        }
    }
}
