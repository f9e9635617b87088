package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ExtendedLengthAPDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * PC/SC implementation of an {@link APDUSession}.
 * <p>
 * A PC/SC APDU session wraps a {@link PCSCTerminal PC/SC terminal} and allows test cases to connect to the terminal, reset the card and send APDUs.
 * <p>
 * Reset modes with PPS and full reset as well as sending PPS are not supported; they are handled according to the unsupported reset behavior.
 * 
 */
public class PCSCAPDUSession extends APDUSession
{
    /** terminal this session is a part of.
     * @label part-of
     */
    private PCSCTerminal terminal;

    /** constructor called by the test context when creating a session.
     * 
     * @param theTerminal PCSCTerminal this session belongs to.
     * @param lc Logical Channel on which this session takes place.
     */
    protected PCSCAPDUSession(PCSCTerminal theTerminal, int lc)
    {
        super(lc);
        terminal = theTerminal;
        physicalInterfaceID = terminal.interfaceID;
    }

    @Override
    protected ATR connectRaw() throws IOException
    {
        // Unsupported reset modes always end in a plain reset. Even the ERROR behavior only logs
        // and does not abort the connect.
        switch (resetMode) {
            case RESET_ONLY:
                return terminal.connect(resetType);
            case RESET_PLUS_PPS:
            case FULL_RESET:
                switch (unsupportedResetBehavior) {
                    case IGNORE:
                        return terminal.connect(resetType);
                    case WARNING:
                        LogUtil.logWarning("reset mode " + resetMode.name() + " not supported.");
                        return terminal.connect(resetType);
                    case ERROR:
                        LogUtil.logError("reset mode " + resetMode.name() + " not supported.");
                        return terminal.connect(resetType);
                    default:
                        throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
                }
            default:
                throw new IllegalStateException("unknown reset mode: " + resetMode.name());
        }
    }

    @Override
    protected ATR resetRaw() throws IOException
    {
        // Both reset types go through connectRaw. For a cold reset, PCSCTerminal.connect drops and
        // unpowers any existing connection before connecting again.
        if (isConnected())
            switch (resetType) {
                case COLD_RESET:
                case WARM_RESET:
                    return connectRaw();
                default:
                    throw new IllegalStateException("unknown reset type: " + resetType.name());
            }
        else
            throw new IllegalStateException("terminal is not connected");
    }

    @Override
    protected APDUResponse transmitRaw(APDUCommand command) throws IOException
    {
        // Map APDUs to T0
        APDUResponse result = null;
        // Extended-length commands are rewritten only when the card runs T=0. The rewritten parts
        // are plain APDUCommand objects, so when transmit() calls back into this method they skip
        // this block and go straight to the terminal.
        if (command instanceof ExtendedLengthAPDUCommand && terminal.currentProtocol == Winscard.SCARD_PROTOCOL_T0) {
            switch (command.getCase()) {
                case 2:
                    // Case 2 is sent as a short APDU with Le capped at 256, the largest a short
                    // APDU can ask for. Any larger expected length is cut to 256.
                    return transmit(null, new APDUCommand(command.getName(), command.getCLA(), command.getINS(), command.getP1(), command.getP2(), Math.min(command.getLE(), 256)));
                case 3:
                case 4: {
                    // Up to 255 data bytes still fit a short APDU, so no ENVELOPE is needed.
                    if (command.getDataFieldLength() <= 255)
                        return transmit(null, new APDUCommand(command.getName(), command.getCLA(), command.getINS(), command.getP1(), command.getP2(), command.getDataField()));
                    else { // Envelope
                        // The whole encoded command, header included, is cut into ENVELOPE parts
                        // of at most 255 bytes. The loop relies on extractRange shortening xapdu,
                        // or it would never end. For example, a 600-byte encoding goes out as 255,
                        // 255 and 90 bytes, then one empty closing ENVELOPE: four transmissions in
                        // all.
                        Bytes xapdu = new Bytes(command);
                        int block = 1;
                        while (xapdu.getLength() > 0) {
                            result = transmit(result, new APDUCommand("ENVELOPE [part " + block++ + " of extended length APDU]", 0, 0xC2, 0, 0, xapdu.extractRange(0, Math.min(xapdu.getLength(), 255))));
                            // The first part the card does not answer with 9000 ends the sequence,
                            // and its response is returned without the closing ENVELOPE.
                            if (result.getSW() != (short) 0x9000)
                                return result;
                        }
                        // The empty ENVELOPE marks the end of the extended command. Its response
                        // carries the timing merged over all parts.
                        return transmit(result, new APDUCommand("ENVELOPE [extended length APDU complete]", 0, 0xC2, 0, 0, 0));
                    }
                }

                default:
                    // With assertions disabled, execution falls through and the command is sent
                    // unchanged.
                    assert false : "cannot handle case " + command.getCase() + "E APDUs";
            }
        }

        APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
        byte data[] = command.toByteArray();
        // Only the terminal round trip is timed, not building the byte array.
        timing.start();
        data = this.terminal.transmit(data);
        timing.stop();
        APDUResponse response = new APDUResponse(timing, data);
        return response;
    }
    
    /**
     * Sends one generated part through the logical channel transformer first, because parts are
     * built with CLA 0. When a previous response is given, the timings are merged so the caller
     * sees the total time.
     */
    private APDUResponse transmit(APDUResponse previous, APDUCommand command) throws IOException
    {
        LogicalChannelTransformer logChTrafo = getCommandTransformer(LogicalChannelTransformer.class);
        if (logChTrafo != null) {            
            command = logChTrafo.transform(command); // use transformed command for subsequent processing steps.            
        }
        LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
        APDUResponse response = transmitRaw(command);
        LogUtil.logTiming(response.getTiming());
        return previous == null ? response : new APDUResponse(previous.getTiming().merge(response.getTiming()), response);        
    }

    @Override
    protected PPS transmitRaw(PPS request)
    {
        // No PPS is ever sent. The request is returned unchanged, as if the card had accepted it.
        switch (unsupportedResetBehavior) {
            case IGNORE:
                break;
            case WARNING:
                LogUtil.logWarning("sending PPS not supported.");
                break;
            case ERROR:
                LogUtil.logError("sending PPS not supported.");
                break;
            default:
                throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
        }
        return request;
    }

    @Override
    protected void disconnectRaw() throws IOException
    {
        terminal.disconnect();
    }

    @Override
    public boolean isConnected() throws IOException
    {
        return terminal.isConnected();
    }
}
