/*
 * Drives a card reader through the native PC/SC library. The first instance opens the library and
 * establishes one static context shared by every terminal. configure reads the reader name,
 * accepted protocols and post-ATR delay. connect opens or reconnects the card handle and reads the
 * ATR and the active protocol; transmit then sends raw APDU bytes using that protocol, and
 * disconnect drops the handle and unpowers the card. Every native return code passes through
 * check, which turns a failure into an IOException whose cause is a PCSCException holding the
 * code; configure must run before connect, and connect before transmit.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.pcsc.Winscard.Dword;
import com.melnerio.offcard.trex.smartcard.pcsc.Winscard.DwordByReference;
import com.melnerio.offcard.trex.smartcard.pcsc.Winscard.SCardContext;
import com.melnerio.offcard.trex.smartcard.pcsc.Winscard.SCardContextByReference;
import com.melnerio.offcard.trex.smartcard.pcsc.Winscard.SCardHandle;
import com.melnerio.offcard.trex.smartcard.pcsc.Winscard.SCardHandleByReference;
import com.melnerio.offcard.trex.smartcard.pcsc.Winscard.ScardIoRequest;
import com.melnerio.offcard.trex.smartcard.pcsc.Winscard.WinscardLibInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Terminal that will connect to the PCSC subsystem.
 * <p>
 * This terminal accepts the following test parameter:
 * <dl>
 * <dt>TerminalName</dt><dd>The terminal name given by the PCSC suppbsystem.</dd>
 * </dl>
 * 
 */
@Reusable
public class PCSCTerminal extends APDUTerminal<PCSCTerminalSession, ByteCommand, ByteResponse, ByteResponse> implements Configurable
{
    /** Library interface; constants, structs, methods */
    protected static WinscardLibInfo libInfo;

    /** context of the PC/SC */
    private static SCardContext context = null;
    
    /** card */
    protected SCardHandle card;

    /** active terminal name */
    private String terminalName;

    /** Milliseconds to sleep after ATR. */
    private int atrSleep;

    /** Accepted protocols */
    private ISO7816Protocol[] protocols;
    
    /** An ID for this PCSC terminal, that might be used by other parts of the code to assign resources to this specific terminal. */
    protected int interfaceID;
    
    /** the {@link Winscard} protocol that is the current transfer protocol */
    protected int currentProtocol;
    
    /** A buffer for raw device info, if available */
    protected byte[] deviceInfo;
    
    /** class constructor */
    protected PCSCTerminal(String subtypeIdentifier)
    {
        super(subtypeIdentifier);
        // The context is static, so only the first terminal constructed opens the library and
        // establishes it, and later instances reuse both. A failure leaves context null, so the
        // next construction tries again.
        if (context == null) {
            // Initialize PC/SC 
            libInfo = Winscard.openLib();
            SCardContextByReference phContext = new SCardContextByReference();
            // A failure here aborts construction with an IllegalStateException rather than the
            // IOException that check produces.
            if (libInfo.lib.SCardEstablishContext(new Dword(0L), null, null, phContext).intValue() != Winscard.SCARD_S_SUCCESS) {
                throw new java.lang.IllegalStateException("Could not initialize PCSC subsytem");
            }
            context = phContext.getValue();
        }
    }
    
    /**
     * Must run before connect, which iterates over protocols. When a subtype is set, settings are
     * read from the section named after this one plus the subtype, e.g. a section "Terminal/PCSC"
     * with subtype "A" reads "Terminal/PCSC/A".
     */
    public void configure(ConfigSection mySection, Configuration allConfig) throws java.lang.Exception {
        if (getSubType() != null) {
            // in case a subsection is present use it
            mySection = allConfig.getSection(mySection.getName() + '/' + getSubType());
        }
        terminalName = mySection.getValue("TerminalName", (String)null);
        assert terminalName != null : "Configure the TerminalName property under the [Terminal/PCSC] section of the configuration file";
        // Defaults to accepting both T0 and T1. An empty array leaves no protocol flags, so
        // connect takes its direct-mode branch.
        protocols = mySection.getValue("AcceptedProtocols", new ISO7816Protocol[] {ISO7816Protocol.T0, ISO7816Protocol.T1}, new char[0]);
        // connect compares exactly against -1, so the default means no sleep after the ATR.
        atrSleep = mySection.getValue("DelayAfterATR_ms", -1);
    }

    @Override
    public APDUSession createSession(TestContext aContext, int aLc)
    {
        // The ID is assigned once, on the first session, and is then shared by every session on
        // this terminal; PCSCAPDUSession copies it as its physical interface ID.
        if (this.interfaceID == 0) {
            this.interfaceID = Session.createUniquePhysicalInterfaceID();
        }
        return aContext.createSession(PCSCAPDUSession.class, this, aLc);
    }

    @Override
    public String getTerminalVersion()
    {
        // Returns the configured reader name, not a version reported by the reader.
        return this.terminalName;
    }

    @Override
    public void close() throws java.lang.Exception
    {
        // Disconnect runs first so that the card is unpowered, and the finally still closes the
        // base terminal if disconnect throws.
        if (!isClosed()) {
            try {
                disconnect();
            } finally {
                super.close();
            }
        }
    }

    ATR connect(APDUSession.ResetType resetType) throws IOException
    {   
        // encode the accepted protocols as PC/SC protocol flags
        int codedProtocols = 0;
        // Accepting T0 and T1 yields SCARD_PROTOCOL_T0 | SCARD_PROTOCOL_T1. The flags are rebuilt
        // on every call from the configured protocols.
        for (ISO7816Protocol aProtocol : protocols) {
            switch (aProtocol) {
                case T0:
                    codedProtocols = codedProtocols | Winscard.SCARD_PROTOCOL_T0;
                    break;
                case T1:
                    codedProtocols = codedProtocols | Winscard.SCARD_PROTOCOL_T1;
                    break;
                default:
                    // Thrown before any native call, so the card state is left unchanged.
                    throw new IOException("Unsupported Protocol: " + aProtocol);
            }
        }

        // For a cold reset, any open connection is dropped and the card unpowered before connecting again.
        if (resetType == APDUSession.ResetType.COLD_RESET) {
            // After this call card is null, so a cold reset always takes the SCardConnect path
            // below rather than SCardReconnect.
            disconnect();
        }

        SCardHandleByReference phCard = new SCardHandleByReference();
        DwordByReference pdwActiveProtocol = new DwordByReference();
        DwordByReference readerLength = new DwordByReference();
        DwordByReference currentState = new DwordByReference();
        DwordByReference readProtocol = new DwordByReference();
        // atrLength starts at the buffer's capacity because SCardStatus reads it as the buffer
        // size and writes back the real ATR length.
        ByteBuffer atrBuf = ByteBuffer.allocate(128);
        DwordByReference atrLength = new DwordByReference(new Dword(atrBuf.capacity()));

        ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);
        // The timing covers the connect or reconnect and both status queries, and it stops before
        // the optional sleep.
        timing.start();

        if (!isConnected()) {
            // Establish connection to card
            if ((codedProtocols & (Winscard.SCARD_PROTOCOL_T0 | Winscard.SCARD_PROTOCOL_T1)) == 0) {
                // Special case: codedProtocols is set to 0 to use DIRECT mode.
                codedProtocols = 0;

                // after successful initialization the current state or the atr are not necessarily available. 
                pdwActiveProtocol.setValue(new Dword(-1));
                int state = libInfo.lib.SCardConnect(context, terminalName, new Dword(Winscard.SCARD_SHARE_DIRECT), new Dword(codedProtocols), phCard, pdwActiveProtocol).intValue();
                check(new Dword(state));
                
                // Establish connection to device
                ByteBuffer recv = ByteBuffer.wrap(new byte[2000]);
                DwordByReference recvLen = new DwordByReference();
                
                if (terminalName.contains("CLOUD 4700")) {
                    // On Cloud 4700, send an escape IOCTL to read information about the connected device.
                    ByteBuffer ctrl = ByteBuffer.wrap(new byte[] {0x1E});
        
                    final int IOCTL_CCID_ESCAPE = 0x3136B0; 
                    check(libInfo.lib.SCardControl(phCard.getValue(), new Dword(IOCTL_CCID_ESCAPE),
                            ctrl, new Dword(ctrl.capacity()),
                            recv, new Dword(recv.capacity()),
                            recvLen));
                                        
                    int len = recvLen.getValue().intValue();
                    byte[] rx = recv.array();
                    
                    byte versionMajor = rx[0], versionMinor = rx[1], modes = rx[2], protocols = rx[3], slots = rx[8];
                    byte[] serial = Arrays.copyOfRange(rx, 10, len-10);
                    deviceInfo = new byte[serial.length / 2 + 5];
                    deviceInfo[0] = versionMajor;
                    deviceInfo[1] = versionMinor;
                    deviceInfo[2] = modes;
                    deviceInfo[3] = protocols;
                    deviceInfo[4] = slots;
                    for (int i = serial.length / 2 - 1; i >= 0; i--) { // take every second byte of the serial
                        deviceInfo[i+5] = serial[2*i];
                    }
                }
                                            
                codedProtocols = Winscard.SCARD_PROTOCOL_T0 | Winscard.SCARD_PROTOCOL_T1;
                assert false : "'DIRECT': Not implemented yet.";
            } else {
                // Exclusive sharing keeps other applications off the card while this handle is
                // open. currentProtocol is taken from SCardStatus later, not from
                // pdwActiveProtocol.
                check(libInfo.lib.SCardConnect(context, terminalName, new Dword(Winscard.SCARD_SHARE_EXCLUSIVE), new Dword(codedProtocols), phCard, pdwActiveProtocol));
            }
            // Stored only after the connect succeeded, because check throws first, so a failed
            // connect leaves card null.
            card = phCard.getValue();
        } else {
            // Reset connection to card: unpower the card for a cold reset, reset it otherwise
            Dword initMode = new Dword(resetType == APDUSession.ResetType.COLD_RESET ? 2L : 1L);
            // Only a warm reset of an open handle reaches this branch, because a cold reset has
            // already cleared card.
            check(libInfo.lib.SCardReconnect(card, new Dword(Winscard.SCARD_SHARE_EXCLUSIVE), new Dword(codedProtocols), initMode, pdwActiveProtocol));
        }
        
        // Get the ATR
        check(libInfo.lib.SCardStatus(card, null, readerLength, currentState, readProtocol, atrBuf, atrLength));
        // The first SCardStatus call passes no name buffer so that the library reports the
        // reader-name length. The buffer is then sized to that length and the call is repeated.
        final int readerLengthInt = readerLength.getValue().intValue();
        ByteBuffer readerName = ByteBuffer.allocate(readerLengthInt);
        check(libInfo.lib.SCardStatus(card, readerName, readerLength, currentState, readProtocol, atrBuf, atrLength));
        final int atrLengthInt = atrLength.getValue().intValue();
        // The limit trims the 128-byte buffer to the reported length, e.g. a 19-byte ATR yields a
        // 19-byte array.
        atrBuf.limit(atrLengthInt);
        byte[] atrBytes = new byte[atrBuf.remaining()];
        atrBuf.get(atrBytes);

        // transmit picks its send PCI from this value, and PCSCAPDUSession compares it with T0 to
        // split extended-length APDUs.
        currentProtocol = readProtocol.getValue().intValue();
       
        timing.stop(resetType);
        if (atrSleep != -1) {
            // An interrupt ends the delay early, and the ATR is still returned.
            try { Thread.sleep(atrSleep); } catch (InterruptedException ix) { }
        }
        return new ATR(timing, atrBytes);
    }

    boolean isConnected()
    {
        // A non-null handle is the only connection state kept; disconnect clears it, and so does
        // connect on a cold reset.
        return card != null;
    }

    void disconnect() throws IOException
    {
        if (isConnected()) {
            final SCardHandle oldCardId = card; 
            // card is cleared before the native call, so a failing SCardDisconnect still leaves
            // the terminal marked disconnected and the next connect opens a new handle.
            card = null;
            // unpower the card
            check(libInfo.lib.SCardDisconnect(oldCardId, new Dword(2L)));
        }
    }   

    byte[] transmit(byte[] data) throws IOException
    {
        ByteBuffer command = ByteBuffer.wrap(data);
        ByteBuffer response = ByteBuffer.allocate(0x8064);

        ScardIoRequest pioSendPci;
        // The protocol recorded by the last connect selects the send PCI. Before any connect,
        // currentProtocol is 0, which matches none of the cases and throws.
        switch (currentProtocol) {
            case Winscard.SCARD_PROTOCOL_T0:
                pioSendPci = libInfo.SCARD_PCI_T0;
                break;
            case Winscard.SCARD_PROTOCOL_T1:
                pioSendPci = libInfo.SCARD_PCI_T1;
                break;
            case Winscard.SCARD_PROTOCOL_RAW:
                pioSendPci = libInfo.SCARD_PCI_RAW;
                break;
            default:
                throw new IllegalStateException("Don't know how to transmit for protocol " + currentProtocol);
        }
        DwordByReference recvLength = new DwordByReference(new Dword(response.remaining())); // PC/SC needs the length of receive buffer.
        // The receive PCI is passed as null, and recvLength is overwritten with the number of
        // bytes received.
        check(libInfo.lib.SCardTransmit(card, pioSendPci, command, new Dword(command.remaining()), null, response, recvLength));
        final int recvLengthInt = recvLength.getValue().intValue();
        // The array has exactly the reported length, e.g. 2 bytes for a response that is only a
        // status word.
        byte[] outData = new byte[recvLengthInt];
        response.get(outData);

        return outData;
    }

    void check(Dword result) throws IOException
    {
        final int res = result.intValue();
        // Codes missing from the name table are shown in hex, and a negative code prints as its
        // eight-digit two's-complement form.
        if (res != Winscard.SCARD_S_SUCCESS) {
            String errorMsg = WinscardConstants.ERROR_TO_VARIABLE_NAME.get(res);
            if (errorMsg == null)
                errorMsg = "Unknown error: 0x" + Integer.toHexString(res);
            // The PCSCException is wrapped as the cause so that callers see an IOException;
            // PCSCCardMuteHandler unwraps it to read the code.
            throw new IOException(new PCSCException(res, errorMsg));
        }
    }
}
