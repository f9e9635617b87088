/*
 * Watches a session's traffic and strips the SCP01 MAC and encryption command transformers,
 * together with itself, when the channel must be treated as closed. That happens on connect,
 * disconnect, reset, any exception, a 6982 status word, or a successful SELECT sent without secure
 * messaging.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.io.IOException;

/**
 * Removes the SCP01 handling from a session when the secure channel is closed.
 */
@Immutable
public final class SCP01AutoResponseHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	@Override
	public ATR handleConnect(Session<APDUCommand, APDUResponse, ATR> session, ATR answerToReset) {
		removeSCP01Handling(session);
		return answerToReset;
	}

	@Override
	public void handleDisconnect(Session<APDUCommand, APDUResponse, ATR> session) {
		removeSCP01Handling(session);
	}

	@Override
	public ATR handleReset(Session<APDUCommand, APDUResponse, ATR> session, ATR answerToReset) {
		removeSCP01Handling(session);
		return answerToReset;
	}

	@Override
	public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand originalCommand, APDUCommand transformedCommand, APDUResponse originalResponse, APDUResponse transformedResponse) {
		// The untransformed response is preferred when one is present.
		APDUResponse response = originalResponse != null ? originalResponse : transformedResponse;
		boolean closeSecureChannel = false;
		// 6982 is the ISO 7816 status "security status not satisfied".
		if (response.getSW() == 0x6982) {
			closeSecureChannel = true;
		}
		else {
			// An interindustry SELECT (INS A4) sent without secure messaging ends the channel only
			// if it succeeds with 9000, 61xx or 6Cxx. A failing SELECT, for example one answered
			// 6A82, leaves the handling in place.
			if (transformedCommand.hasSecureMessaging() == false && transformedCommand.isInterindustry() && transformedCommand.getINS() == (byte) 0xA4) {
				if (response.getSW() == (short) 0x9000 || response.getSW1() == 0x61 || response.getSW1() == 0x6C) {
					closeSecureChannel = true;
				}
			}
		}
		if (closeSecureChannel) {
			removeSCP01Handling(session);
		}
		return response;
	}

	@Override
	public Object handleException(Session<APDUCommand, APDUResponse, ATR> session, AutoResponseHandler.Action action, APDUCommand originalCommand, APDUCommand transformedCommand, IOException iox, RuntimeException rx) throws IOException {
		// The handling is removed before deferring to the base class, so it is gone even if that
		// call rethrows.
		removeSCP01Handling(session);
		return super.handleException(session, action, originalCommand, transformedCommand, iox, rx);
	}

	/**
	 * Both transformer types are removed and then this handler itself, so later responses of the
	 * session no longer reach it.
	 */
	private void removeSCP01Handling(Session<APDUCommand, APDUResponse, ATR> session) {
		session.removeCommandTransformers(SCP01MACTransformer.class);
		session.removeCommandTransformers(SCP01EncryptTransformer.class);
		session.removeAutoResponseHandler(this);
	}
}
