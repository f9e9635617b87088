/*
 * Acts as an ISO 7816 terminal whose card side is a VirtualSession class named in the
 * configuration, loaded by reflection on first connect and kept until disconnect. Connecting
 * creates that session, runs its connectRaw and then resets it. A cold reset sends the power-off
 * byte before the power-on-and-reset byte, a warm reset only the reset byte, and the reply's first
 * byte is dropped before it is parsed as an ATR. Card data, PPS requests and terminal bytes all
 * pass through the session's transmitRaw, and the protocol from the latest ATR or PPS answers
 * getProtocol.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.VirtualSession;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;

@Reusable
public class VirtualTerminal
        extends APDUTerminal<VirtualTerminalSession, ByteCommand, ByteResponse, ByteResponse>
        implements Configurable, VirtualTerminalIf {

    // name of the VirtualSession implementation class
    protected String virtualSession;
    // the VirtualSession instance, if connected
    protected VirtualSession externalInterfaceSession;
    // default config section
    protected ConfigSection configSection;
    // the currently running protocol
    protected volatile ISO7816Protocol currentProtocol;
    // interface ID to separate physical interfaces
    protected volatile int interfaceID;
    // physical interface ID for terminal sessions
    protected volatile int terminalInterfaceID = 0;
    // set when the session uses warm resets only
    protected boolean warmResetOnly;

    /**
     * Shared by all instances and set to the terminal whose session was initialised most recently;
     * a VirtualSession reaches its settings through getActiveInstance.
     */
    protected static VirtualTerminal active = null;

    protected VirtualTerminal(String subtype) {
        super(subtype);
    }

    public ConfigSection getConfigSection() {
        return configSection;
    }

    public static VirtualTerminal getActiveInstance() {
        return active;
    }

    protected VirtualSession initExternalInterfaceSession() throws CardMuteException {
        String exception = null;
        // active is set before the class is loaded so the new session's constructor and its
        // connectRaw can already reach this terminal's configuration.
        active = this; // make this instance reachable via getActiveInstance()
        try {
            // The class must implement VirtualSession and have a public no-argument constructor;
            // any failure, including a wrong type, is caught and its text becomes the
            // CardMuteException message.
            final Class<? extends VirtualSession> clazz = Class.forName(virtualSession, true,
                configSection.getClassLoader()).asSubclass(VirtualSession.class);
            externalInterfaceSession = clazz.getConstructor().newInstance();
        } catch (Exception ex) {
            exception = ex.toString();
        }
        // externalInterfaceSession is null on entry because connect calls this only when not
        // connected, so null here means creation failed.
        if (externalInterfaceSession == null) {
            throw new CardMuteException(exception);
        }
        return externalInterfaceSession;
    }

    @Override
    public void configure(ConfigSection mySection, Configuration allConfig) throws Exception {
        if (getSubType() != null) {
            // With a subtype the settings come from a subsection; for example, section
            // 'Terminal/Virtual' with subtype 'X' reads 'Terminal/Virtual/X'.
            mySection = allConfig.getSection(mySection.getName() + '/' + getSubType());
        }
        this.configSection = mySection;
        final String aVS = mySection.getValue("VirtualSession", (String) null);
        // A missing VirtualSession entry is checked only when assertions are enabled.
        assert (aVS != null) : "Configure the VirtualSession property under the [Terminal/Virtual] section of the configuration file";
        this.virtualSession = aVS;
        // No protocol is known until a reset or a PPS reply sets one.
        this.currentProtocol = null;
    }

    @Override
    public String getTerminalVersion() {
        // Reports the configured session class name as the terminal version.
        return virtualSession;
    }


    @Override
    public ISO7816Protocol getProtocol() {
        return currentProtocol;
    }


    @Override
    public APDUSession createSession(TestContext aContext, int aLc) {
        // A unique physical interface ID is drawn on the first call and kept for later calls.
        if (interfaceID == 0) {
            interfaceID = Session.createUniquePhysicalInterfaceID();
        }

        final APDUSession out = aContext.createSession(VirtualApduSession.class, this, aLc);
        // remember whether the session uses warm resets only
        warmResetOnly = (out.getResetType() == APDUSession.ResetType.WARM_RESET);
        return out;
    }

    @Override
    public synchronized VirtualTerminalSession createTerminalSession(TestContext context) {
        final VirtualTerminalSession result = context.createSession(VirtualTerminalSession.class, this);
        // Terminal sessions use their own ID, separate from interfaceID; it is drawn once and
        // given to every terminal session.
        if (terminalInterfaceID == 0) {
            terminalInterfaceID = Session.createUniquePhysicalInterfaceID();
        }
        result.setPhysicalInterfaceID(terminalInterfaceID);
        return result;
    }


    @Override
    public boolean isConnected() {
        // Connected means a VirtualSession instance exists; connect sets it and disconnect clears
        // it.
        return externalInterfaceSession != null;
    }

    @Override
    public synchronized ATR connect() throws IOException {
        // cold reset on first connect, unless only warm resets are used
        final APDUSession.ResetType rType = (!isConnected() && !warmResetOnly) ? APDUSession.ResetType.COLD_RESET
            : APDUSession.ResetType.WARM_RESET;
        // The session is created and its connectRaw run only when none exists; otherwise the
        // existing session is reused and only reset.
        if (!isConnected()) {
            externalInterfaceSession = initExternalInterfaceSession();
            externalInterfaceSession.connectRaw();
        }
        return reset(rType == APDUSession.ResetType.COLD_RESET);

    }

    @Override
    public synchronized ATR reset(boolean powerOff) throws IOException {
        // With powerOff the power-off byte goes first and the power-on-and-reset byte follows;
        // without it only the reset byte is sent.
        if (powerOff) {
            send2Terminal(VirtualTerminalIf.VOP_POWER_OFF);
        }
        externalInterfaceSession.resetRaw();
        final ByteResponse atr = send2Terminal(powerOff ? VirtualTerminalIf.VOP_POWER_ON_AND_RESET
            : VirtualTerminalIf.VOP_RESET);
        // error always throws, so atr is non-null from here on.
        if (atr == null) {
            error((byte) 0xE0);
        }
        byte[] bytes = atr.toByteArray();
        final ATRTiming timing = new ATRTiming(atr.getTiming().getTotalTime(), atr.getTiming().getTimeUnit(),
            atr.getTiming().isPrecise(),
            powerOff ? APDUSession.ResetType.COLD_RESET : APDUSession.ResetType.WARM_RESET);
        // strip the leading status byte before the ATR
        bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        final ATR atr2 = new ATR(timing, bytes);
        // The protocol the ATR announces stays current until a PPS reply or disconnect changes it.
        currentProtocol = atr2.getProtocolAfterATR();
        return atr2;
    }

    @Override
    public synchronized PPS handlePps(PPS request) throws IOException {
        PPS result = null;
        // The PPS goes out as card data; a reply shorter than 2 bytes is taken as a one-byte
        // status code and thrown through error.
        final ByteResponse resp = send2Card(request.toByteArray());
        if (resp == null) {
            error((byte) 0xE0);
        }
        byte[] bytes = resp.toByteArray();
        if (bytes.length < 2) {
            error(bytes[0]);
        }
        result = new PPS(resp.getTiming(), bytes);
        currentProtocol = result.getProtocol();
        return result;
    }

    @Override
    public synchronized void disconnect() throws IOException {
        // When not connected this does nothing, so repeated calls are harmless.
        if (isConnected()) {
            externalInterfaceSession.disconnectRaw();
            externalInterfaceSession = null;
            currentProtocol = null;
        }
    }

    @Override
    public void close() throws Exception {
        if (!isClosed()) {
            try {
                // disconnect the virtual session
                disconnect();
            } finally {
                // call closing method of the super class in all cases
                super.close();
            }
        }
    }

    @Override
    public synchronized ByteResponse send2Card(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("terminal is not connected.");
        }
        // Short data is only logged as a warning and is still sent.
        if (data.length < 4) {
            LogUtil.logWarning("Trying to send data to card with data length < 4.");
        }
        return externalInterfaceSession.transmitRaw(new ByteCommand(data));
    }

    @Override
    public synchronized ByteResponse send2Terminal(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IOException("terminal is not connected.");
        }
        // Longer data is logged and still sent; card data and terminal data reach the same
        // transmitRaw, and only the checks and logs differ.
        if (data.length > 1) {
            LogUtil.logInfo("Trying to send proprietary command/ data to terminal.");
        }
        return externalInterfaceSession.transmitRaw(new ByteCommand(data));
    }

    /**
     * Throws a CardMuteException describing the given terminal status / error code.
     *
     * @param errorcode status / errorcode
     * @throws CardMuteException always
     */
    public static void error(byte errorcode) throws CardMuteException {
        // The message is the two-digit hex code, then ' - ', then a description; for example, 0xE1
        // gives the code followed by ' - card is not responding', and any unlisted code reads
        // 'unknown error'.
        final StringBuilder message = new StringBuilder(StringUtil.toHexString(errorcode, 2)).append(" - ");
        switch (errorcode) {
            // The code is a signed byte, so each case casts its hex value to byte for the
            // comparison.
            case (byte) 0x21:
                message.append("card present");
                break;

            case (byte) 0xE0:
                message.append("unable to perform management function");
                break;
            case (byte) 0xE1:
                message.append("card is not responding");
                break;
            case (byte) 0xE2:
                message.append("card is absent");
                break;
            case (byte) 0xE3:
                message.append("card has been removed");
                break;
            case (byte) 0xE4:
                message.append("protocol error");
                break;
            case (byte) 0xE5:
                message.append("parity error");

                break;
            default:
                message.append("unknown error");
                break;
        }
        throw new CardMuteException(message.toString());
    }

    /**
     * This terminal ignores the packet timeout.
     */
    @Override
    public void setPacketTimeout(int timeout) {
    }

}
