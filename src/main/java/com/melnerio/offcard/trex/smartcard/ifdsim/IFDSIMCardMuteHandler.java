/*
 * Turns IFD-SIM send failures that carry error code 51 into a CardMuteException during transmit
 * handling, and resets the session before rethrowing. Every other action or failure goes to the
 * base handler.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SendFailedException;
import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;

import java.io.IOException;

@Immutable
public final class IFDSIMCardMuteHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {
	@Override
	public Object handleException(final Session<APDUCommand, APDUResponse, ATR> session, final AutoResponseHandler.Action action, final APDUCommand originalCommand, final APDUCommand transformedCommand, final IOException iox, final RuntimeException rx) throws IOException {
		if (action == AutoResponseHandler.Action.TRANSMIT) {
			try {
				// The runtime exception is checked first. The IOException branch only matches when
				// its cause is the SendFailedException. getErrorCode is called reflectively
				// through IFDSIMInvoker, and its Integer result is unboxed for the comparison with
				// 51.
				if (rx instanceof SendFailedException && IFDSIMInvoker.invoke(rx, Integer.class, "getErrorCode") == 51) {
					throw new CardMuteException("card muted in response to " + transformedCommand, rx);
				} else if (iox != null && iox.getCause() instanceof SendFailedException && IFDSIMInvoker.invoke(iox.getCause(), Integer.class, "getErrorCode") == 51) {
					throw new CardMuteException("Card muted in response to " + transformedCommand, iox.getCause());
				}
			} catch (CardMuteException cmx) {
				try {
					// The throw sits in the finally block, so cmx still propagates if reset
					// throws, and any exception from reset is discarded.
					session.reset();
				} finally {
					throw cmx;
				}
			}
		}
		// This is reached for non-TRANSMIT actions and for any failure without code 51.
		return super.handleException(session, action, originalCommand, transformedCommand, iox, rx);
	}
}
