package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ExtendedLengthAPDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;

import java.io.IOException;

/**
 * {@link IFDSIMAPDUSession} is the generic base class for IFDSIM-based APDUSessions.
 *
 * Its generic parameter gives the supported abstracted (!) IFDSIM card class and its corresponding
 * abstracted terminal class.
 *
 * {@link IFDSIMAPDUSession} implements basic functionality to connect, disconnect and send any APDU
 * via that IFDSIM card. Extended Length APDUs are split into ENVELOPE commands when T=0 is in use.
 * Resetting the card and raw transmission must be implemented in subclasses.
 */
public abstract class IFDSIMAPDUSession<C extends com.melnerio.ifdsim.api.Card,
        T extends IFDSIMAPDUTerminal<C>>
        extends APDUSession {

    /**
     * Parent terminal
     */
    T terminal;

    /**
     * Current protocol; cleared on disconnect
     */
    ISO7816Protocol currentProtocol;

    /**
     * Creates a {@link IFDSIMAPDUSession}.
     *
     * @param terminal terminal to use
     * @param lc       the session's logical channel index
     */
    protected IFDSIMAPDUSession(T terminal, @LogFormat(prefix = "logical_channel=") int lc) {
        super(lc);
        this.terminal = terminal;
        // Stays null until a protocol is set. Envelope splitting happens only when this is T0.
        this.currentProtocol = null;
    }

    /**
     * Returns the virtual IFDSIM card to operate on.
     *
     * @return the virtual card
     * @throws IOException          if a communication error occurs
     * @throws IllegalStateException if the terminal is closed
     */
    @NotLogged
    public C getCard() throws IOException {
        // No card is created here; the result is null while the session is not connected.
        return this.terminal.getVirtualCard(false);
    }

    /* package */
    void setPhysicalInterfaceID(int id) {
        this.physicalInterfaceID = id;
    }

    @Override
    protected ATR connectRaw() throws IOException {
        // Connecting creates the card if it is missing, then resets it. The ATR returned by
        // connect is the one from that first reset.
        terminal.getVirtualCard(true);
        return resetInternal();
    }

    @Override
    protected void disconnectRaw() throws IOException {
        Card card = null;
        IOException iox = null;

        // IFDSIMInvoker.timeout is a static value shared by all sessions. This value stays in
        // effect for later invocations until transmitRaw() sets timeoutPacket again.
        IFDSIMInvoker.timeout = 300000;

        try {
            card = terminal.getVirtualCard(false);
            if (card != null) {
                try {
                    if (IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue()) {
                        IFDSIMInvoker.invoke(card, null, "deactivate");
                    }
                }
                catch (RuntimeException rx) {
                    iox = new IOException("failed to deactivate virtual card", rx);
                }
            }
        } catch (IOException ex) {
            // A deactivation error takes precedence over an error from getVirtualCard().
            if (iox == null) {
                iox = ex; // Exception from getVirtualCard() should be thrown (if no other is thrown)
            }
        }

        // The protocol is cleared even when an exception is about to be thrown.
        currentProtocol = null;

        if (iox != null) {
            throw iox;
        }
    }

    @NotLogged
    @Override
    public synchronized boolean isConnected() throws IOException {
        Card card = terminal.getVirtualCard(false);

        try {
            // A missing card counts as not connected and raises no exception.
            return card != null && IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue();
        }
        catch (RuntimeException rx) {
            throw new IOException("failed to query virtual card activation state", rx);
        }
    }

    @Override
    protected APDUResponse transmitRaw(APDUCommand command) throws IOException {
        APDUResponse result = null;

        IFDSIMInvoker.timeout = timeoutPacket;

        if (command instanceof ExtendedLengthAPDUCommand) {
            // Handle transmission of Extended Length APDUs manually for T=0:
            if (currentProtocol == ISO7816Protocol.T0) {
                switch (command.getCase()) {
                    case 2:
                        // In T=0 a case-2 command is sent as a short APDU with Le capped at 0x100
                        // (256). For example, Le 1000 becomes 256.
                        return transmit(null, new APDUCommand(command.getName(), command.getCLA(), command.getINS(), command.getP1(), command.getP2(), Math.min(command.getLE(), 0x100)));
                    case 3:
                    case 4:
                        // Up to 255 data bytes fit into a short APDU, so the command is sent
                        // unsplit.
                        if (command.getDataFieldLength() <= 0xFF) {
                            return transmit(result, new APDUCommand(command.getName(), command.getCLA(), command.getINS(), command.getP1(), command.getP2(), command.getDataField()));
                        }
                        // The command's bytes are sent in ENVELOPE parts of up to 255 bytes. For
                        // example, 600 bytes go out as parts of 255, 255 and 90, followed by the
                        // closing ENVELOPE.
                        Bytes xapdu = new Bytes(command);
                        int block = 1;
                        while (xapdu.getLength() > 0) {
                            result = transmit(result, new APDUCommand("ENVELOPE [part " + (block++) + " of extended length APDU]", 0x00, 0xC2, 0x00, 0x00, xapdu.extractRange(0, Math.min(xapdu.getLength(), 0xFF))));
                            // Splitting stops at the first status other than 9000, and that
                            // response is returned.
                            if (result.getSW() != (short) 0x9000) {
                                return result;
                            }
                        }
                        // The closing ENVELOPE carries no part of the command. Its response, with
                        // the merged timing of all parts, is the result.
                        return transmit(result, new APDUCommand("ENVELOPE [extended length APDU complete]", 0x00, 0xC2, 0x00, 0x00, 0x00));
                    default:
                        assert false : "cannot handle case " + command.getCase() + "E APDUs";
                }
            }
        }

        // Short APDUs, and every command under a protocol other than T=0, go straight to the card.
        return transmitRawIFDSIM(command);

    }

    @NotLogged
    protected abstract APDUResponse transmitRawIFDSIM(APDUCommand command) throws IOException;

    /**
     * Resets the card. Modifies the card's ATR bytes.
     *
     * @return the new ATR
     * @throws IOException if a communication error occurs
     */
    @NotLogged
    protected abstract ATR resetInternal() throws IOException;

    /**
     * Transmits a single command and merges its timing into the previous response, if any.
     *
     * @param previous the response of the previous part, or null
     * @param command  the command to transmit
     * @return the response to the command
     * @throws IOException if a communication error occurs
     */
    private APDUResponse transmit(APDUResponse previous, APDUCommand command) throws IOException {
        // Each part is built with CLA 0x00, so the logical channel is applied here, once for every
        // part.
        LogicalChannelTransformer logChTrafo = getCommandTransformer(LogicalChannelTransformer.class);
        if (logChTrafo != null) {
            command = logChTrafo.transform(command);
        }
        LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
        // The parts are plain APDUCommands, so this call never splits them again.
        APDUResponse response = transmitRaw(command);
        LogUtil.logTiming(response.getTiming());
        // The timing is accumulated, so the final response covers the time of every part sent so
        // far.
        return (previous == null) ? response : new APDUResponse(previous.getTiming().merge(response.getTiming()), response);
    }

}
