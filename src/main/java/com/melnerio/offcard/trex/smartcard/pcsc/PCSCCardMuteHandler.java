/*
 * Turns a PC/SC failure during a transmit into a CardMuteException. When the IOException's cause
 * is a PCSCException carrying one of four listed codes, the session is reset and the new exception
 * is thrown; every other action or error falls through to the base handler. The PCSCException
 * arrives as the cause of the IOException that PCSCTerminal.check raises.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;

import java.io.IOException;

/**
 * This AutoResponseHandler detects a muted card from PC/SC error codes during transmission,
 * resets the session and throws a {@link CardMuteException}.
 * 
 */
@Immutable
public final class PCSCCardMuteHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR>
{

    @Override
    public Object handleException(Session<APDUCommand, APDUResponse, ATR> session, AutoResponseHandler.Action action, APDUCommand originalCommand, APDUCommand transformedCommand, java.io.IOException iox, RuntimeException rx) throws java.io.IOException
    {
        // Actions other than TRANSMIT skip these checks and go straight to the base handler.
        if (action == AutoResponseHandler.Action.TRANSMIT) {
            try {
                // Only a PCSCException cause is inspected, so an IOException from any other
                // source, or a RuntimeException in rx, is not treated as a mute.
                if (iox != null && iox.getCause() instanceof PCSCException) {
                    int errorCode = ((PCSCException)iox.getCause()).getCode();
                    // SCARD_W_UNRESPONSIVE_CARD, SCARD_E_COMM_DATA_LOST, ERROR_IO_DEVICE, ERROR_REQUEST_ABORTED
                    if (errorCode == 0x80100066 || errorCode == 0x8010002F || errorCode == 1117 || errorCode == 1235) {
                        // Thrown inside the try only so that the catch below can reset the session
                        // before the exception leaves this method.
                        throw new CardMuteException("Card muted in response to "+transformedCommand, iox.getCause());
                    }
                }
            } catch (CardMuteException cmx) {
                try {
                    session.reset();
                } finally {
                    // Throwing from finally means cmx is rethrown even if session.reset() fails,
                    // and any exception from the reset is discarded.
                    throw cmx;
                }
            }
        }
        // Reached for actions other than TRANSMIT and for errors not recognised as a mute.
        return super.handleException(session, action, originalCommand, transformedCommand, iox, rx);
    }
}
