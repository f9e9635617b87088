package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ExtendedLengthAPDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;

/**
 * Session that passes APDUs to a VirtualTerminalIf. When the terminal runs T=0, extended-length
 * commands are rewritten as short commands or as an ENVELOPE chain before they are sent.
 */
public class VirtualApduSession extends APDUSession {

    protected final VirtualTerminalIf terminal;

    /**
     * Opens a new APDUSession using the given terminal.
     *
     * @param theTerminal the terminal instance to get a session for
     */
    public VirtualApduSession(VirtualTerminalIf theTerminal, @LogFormat(prefix = "logical_channel=") int lc) {
        super(lc);
        this.terminal = theTerminal;
    }

    /**
     * Sets the physical interface id used for logging the transmitted commands.
     *
     * @param id the interface ID
     */
    public void setPhysicalInterfaceID(int id) {
        this.physicalInterfaceID = id;
    }

    @Override
    protected ATR connectRaw() throws IOException {
        terminal.connect();
        // perform a reset (+PPS)
        return resetInternal();
    }

    @Override
    protected void disconnectRaw() throws IOException {
        // disconnect from card reader
        terminal.disconnect();
    }

    @Override
    @NotLogged
    public synchronized boolean isConnected() {
        return terminal.isConnected();
    }

    @Override
    protected ATR resetRaw() throws IOException {
        return resetInternal();
    }

    @Override
    protected APDUResponse transmitRaw(APDUCommand command) throws IOException {
        APDUResponse result = null;
        // check for extended length APDU transformation
        if ((command instanceof ExtendedLengthAPDUCommand) && terminal.getProtocol() == ISO7816Protocol.T0) {
            // extended APDU
            switch (command.getCase()) {
                // A short APDU cannot ask for more than 256 bytes, so Le is capped. For example,
                // an Le of 1000 goes out as 256.
                case 2: // case 2E -> send as short case 2
                    // limit Le to 256
                    return transmit(null, new APDUCommand(command.getName(), command.getCLA(), command.getINS(),
                            command.getP1(), command.getP2(), Math.min(command.getLE(), 256)));
                case 3: // cases 3E and 4E
                case 4:
                    // Up to 255 data bytes fit in a short Lc, so the command is sent as a short
                    // case 3 without its Le.
                    if (command.getDataFieldLength() <= 255) {
                        // command data fits into a short case 3 command
                        return transmit(null, new APDUCommand(command.getName(), command.getCLA(), command.getINS(),
                                command.getP1(), command.getP2(), command.getDataField()));
                    } else {
                        // command is too long, we need to chain ENVELOPE commands
                        Bytes xapdu = new Bytes(command);
                        // The block number is used only in the logged command name.
                        int block = 1;
                        // The whole serialized extended command, header included, is cut into
                        // chunks of at most 255 bytes. For example, 600 bytes go out as 255, 255
                        // and 90. The loop relies on extractRange removing the bytes it returns;
                        // otherwise it never ends.
                        while (xapdu.getLength() > 0) {
                            // Any status word other than 9000 stops the chain. That response, with
                            // the timings merged so far, is returned.
                            if ((result = transmit(result, new APDUCommand(
                                    // send next block (max. 255 bytes)
                                    "ENVELOPE [part " + (block++) + " of extended length APDU]", 0, 0xC2, 0, 0,
                                    xapdu.extractRange(0, Math.min(xapdu.getLength(), 255)))))
                                    .getSW() != (short) 0x9000) {
                                // The card has already received the earlier parts of the chain, so
                                // a later caller sees only this failing status word.
                                return result;
                            }
                        }
                        // A final empty ENVELOPE with Le 0 closes the chain. Its response is the
                        // result of the whole command, with the timing of all parts merged.
                        return transmit(result,
                                new APDUCommand("ENVELOPE [extended length APDU complete]", 0, 0xC2, 0, 0, 0));
                    }
                default:
                    // With assertions disabled this falls out of the switch, and the extended
                    // command is sent unchanged.
                    assert (false) : "cannot handle case " + command.getCase() + "E APDUs";
            }
        }

        final byte[] data = command.toByteArray();
        // handle ISO7816 command
        terminal.setPacketTimeout(timeoutPacket);
        ByteResponse resp = terminal.send2Card(data);
        if (resp == null) {
            VirtualTerminal.error((byte) 0xE0);
        }
        // A reply shorter than 2 bytes holds no status word. Its first byte is a terminal error
        // code, and error() always throws for it.
        if (resp.getLength() < 2) {
            try {
                VirtualTerminal.error(resp.getByte(0));
            } finally {
                // reset the card if a card mute handler is installed
                if (getAutoResponseHandler(VirtualCardMuteHandler.class) != null) {
                    // The reset sits in finally because error() never returns. The
                    // CardMuteException still propagates after the reset.
                    reset();
                }
            }
        } else {
            APDUTiming tim = new APDUTiming(resp.getTiming().getTotalTime(), resp.getTiming().getTimeUnit(),
                resp.getTiming().isPrecise());
            result = new APDUResponse(tim, resp.toByteArray());
        }
        return result;
    }

    @Override
    protected PPS transmitRaw(PPS request) throws IOException {
        // handle PPS
        return this.terminal.handlePps(request);
    }

    /**
     * Performs a reset of the terminal and card and brings the card into the protocol communication mode provided
     * in the session.
     *
     * @return the ATR received from the card
     * @throws IOException in case of any communication problems
     * @throws IllegalStateException in case the terminal is not in connected state
     */
    protected synchronized ATR resetInternal() throws IOException {
        // A reset needs an open terminal. isConnected() is checked before any reset or PPS is
        // sent.
        if (!isConnected()) {
            throw new IllegalStateException("terminal is not connected");
        }

        // do we need a PPS?
        boolean pps = true;

        switch (resetMode) {
            case RESET_ONLY:
                // only a reset, no PPS
                pps = false;
                break;
            case RESET_PLUS_PPS:
                // reset + PPS
                break;
            // FULL_RESET leaves pps true, so after the configured log message it behaves like
            // RESET_PLUS_PPS.
            case FULL_RESET: // not supported by the virtual terminal
                switch (unsupportedResetBehavior) {
                    case IGNORE:
                        break;
                    case WARNING:
                        LogUtil.logWarning("reset mode " + resetMode.name() + " not supported.");
                        break;
                    case ERROR:
                        LogUtil.logError("reset mode " + resetMode.name() + " not supported.");
                        break;
                    default:
                        throw new IllegalStateException(
                            "unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
                }
                break;
            default:
                throw new IllegalStateException("unknown reset mode: " + resetMode.name());
        }

        // do the reset
        final ATR result = terminal.reset(resetType == APDUSession.ResetType.COLD_RESET);
        LogUtil.logTiming(result.getTiming());
        // PPS needed?
        if (pps) {
            // negotiate protocol and speed
            transmitRaw(new PPS(protocol, divider));
        }
        return result;
    }

    /**
     * Sends a command APDU to the card, applying the logical channel transformer if one is installed.
     *
     * @param previous response already received previously, e.g. when sending an extended APDU command in parts;
     *            its timing is merged into the returned response
     * @param command the command to be sent to the card
     * @return response APDU including timing information
     * @throws IOException in case of any communication problems
     */
    protected APDUResponse transmit(APDUResponse previous, APDUCommand command) throws IOException {
        APDUResponse response;

        // The command is transformed before it is logged and sent, so the log shows the bytes that
        // actually go to the card.
        final LogicalChannelTransformer logChTrafo = getCommandTransformer(LogicalChannelTransformer.class);
        if (logChTrafo != null) {
            // transform the command for logical channel support
            command = logChTrafo.transform(command);
        }
        // set the sequence number for this entry of log and protocol
        LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
        // transmit the command
        response = transmitRaw(command);
        LogUtil.logTiming(response.getTiming());
        // In a chained send, each response carries the timing of every part sent so far.
        return previous == null ? response
            : new APDUResponse(previous.getTiming().merge(response.getTiming()), response);
    }

}
