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
 * AutoResponseHandler implementation that removes SCP02 secure messaging
 * from the session when the card reports 69 82, when a plain SELECT
 * succeeds, and on connect, disconnect, reset or exceptions.
 */
@Immutable
public final class SCP02AutoResponseHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	@Override
	public ATR handleConnect(Session<APDUCommand, APDUResponse, ATR> session, ATR answerToReset) {
		// A new connection starts without a secure channel, so any SCP02 state left in the session
		// is dropped. The ATR is returned unchanged.
		removeSCP02Handling(session);
		return answerToReset;
	}

	@Override
	public void handleDisconnect(Session<APDUCommand, APDUResponse, ATR> session) {
		removeSCP02Handling(session);
	}

	@Override
	public ATR handleReset(Session<APDUCommand, APDUResponse, ATR> session, ATR answerToReset) {
		removeSCP02Handling(session);
		return answerToReset;
	}

	@Override
	public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand origCmd, APDUCommand xCmd, APDUResponse origRsp, APDUResponse xRsp) {
		// The untransformed response is preferred. The transformed one is used only when origRsp
		// is null.
		final APDUResponse rsp = (origRsp != null ? origRsp : xRsp);
		boolean removeSCP02 = false;

		// Reset command chaining for MAC and ENC on any response other than 90 00, 61 xx and 6C xx.
		if (rsp.getSW() != (short) 0x9000 && rsp.getSW1() != 0x61 && rsp.getSW1() != 0x6C)
			resetSCP02ChainingState(session);

		// 69 82 ends the channel whatever command caused it.
		if (rsp.getSW() == 0x6982) { /* security status not satisfied */
			removeSCP02 = true;

		} else if (xCmd.hasSecureMessaging() || !xCmd.isInterindustry() || xCmd.getINS() != (byte) 0xA4) {
			// Commands with secure messaging, proprietary commands and any INS other than A4
			// (SELECT) leave the channel in place.
			;
		} else if (rsp.getSW() == (short) 0x9000 || rsp.getSW1() == 0x61 || rsp.getSW1() == 0x6C) {
			/* plain select succeeding with 90 00, 61 xx or 6C xx
			 * implicitly closes the channel */
			removeSCP02 = true;
		}

		if (removeSCP02)
			removeSCP02Handling(session);

		return rsp;
	}

	@Override
	public Object handleException(Session<APDUCommand, APDUResponse, ATR> session, AutoResponseHandler.Action action, APDUCommand origCmd, APDUCommand xCmd, IOException iox, RuntimeException rx) throws IOException {
		// Removal happens before delegating, so the channel is gone even when super rethrows.
		removeSCP02Handling(session);
		return super.handleException(session, action, origCmd, xCmd, iox, rx);
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Releases the secure messaging in the session.
	 *
	 * @param session Session.
	 */
	private void removeSCP02Handling(Session<APDUCommand, APDUResponse, ATR> session) {
		// Chaining state is cleared first because SCP02Context keeps these transformer instances
		// and inserts them again on its next setSecurityLevel call.
		resetSCP02ChainingState(session);
		session.removeCommandTransformers(SCP02MACTransformer.class);
		session.removeCommandTransformers(SCP02EncryptTransformer.class);
		// With both transformers and this handler gone, SCP02Context.getSecurityLevel reports
		// NO_SECURITY.
		session.removeAutoResponseHandler(this);
	}

	/**
	 * Resets the SCP02MAC and SCP02Encrypt transformers in the session's command transformer
	 * chain, if available.
	 *
	 * @param session Session.
	 */
	private void resetSCP02ChainingState(Session<APDUCommand, APDUResponse, ATR> session) {
		SCP02MACTransformer macTrafo = session.getCommandTransformer(SCP02MACTransformer.class);
		if (macTrafo != null)
			macTrafo.resetCommandChaining();

		SCP02EncryptTransformer encTrafo = session.getCommandTransformer(SCP02EncryptTransformer.class);
		if (encTrafo != null)
			encTrafo.resetCommandChaining();
	}
}
