package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.io.IOException;
import java.util.Arrays;

@Immutable
public final class AutoGetResponseHandler extends
		AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	/**
	 * Automatically fetches additional response data if the response indicates
	 * that more data is available.
	 * 
	 * This handler only applies to commands with class byte 0xA0. It will
	 * automatically trigger a GET RESPONSE APDU (with the response length
	 * given by {@link APDUResponse#getSW2()}) if the response status word
	 * {@link APDUResponse#getSW1()} is 0x9F.
	 * 
	 * If the response has a payload, this handler will also merge this payload
	 * with the subsequently fetched response data.
	 * 
	 * That means the result may not only contain the response to the original
	 * APDU command but also the response to the GET RESPONSE command.
	 * 
	 * <b>Note:</b><br>
	 * The GET RESPONSE APDU command may be subject to dynamic transformations
	 * if the AutoGetResponseHandler is applied to a dynamically transformed
	 * session.
	 * 
	 * @param session
	 *            The session to use to send additional APDU commands (if
	 *            required).
	 * @param originalCommand
	 *            The original APDU command.
	 * @param transformedCommand
	 *            A (potentially) transformed version of the original APDU
	 *            command.
	 * @param originalResponse
	 *            The response received by the card, a response is expected but
	 *            null if the original command was removed because of a dynamic
	 *            transformation.
	 * @param transformedResponse
	 *            A (potentially) transformed version of the response received by
	 *            the card
	 *
	 * @return Return a combined response (including subsequent commands if
	 *         required).
	 *
	 * @exception IOException
	 *                Thrown if there is a communication problem while sending
	 *                additional APDU commands to obtain further data (e.g. using
	 *                GET RESPONSE)
	 */
	@Override
	public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand originalCommand,
			APDUCommand transformedCommand, APDUResponse originalResponse, APDUResponse transformedResponse)
			throws IOException {

		// The returned value prefers the original response, while the checks and data below use
		// the transformed one when there is one.
		APDUResponse result = originalResponse != null ? originalResponse : transformedResponse;
		APDUResponse toProcess = transformedResponse != null ? transformedResponse : originalResponse;
		// Only the original command's class byte decides this, not the transformed command's.
		if (!((originalCommand.getCLA() & 0xFF) == 0xA0))
			return result;

		if (!((toProcess.getSW1() & 0xFF) == 0x9F))
			return result;

		// An SW2 of 0x00 asks for 256 bytes, so 9F 00 gives Le 0x100. The command name still shows
		// the raw SW2, "[0 bytes]".
		int getResponseLe = (toProcess.getSW2() & 0xFF);
		if (getResponseLe == 0x00)
			getResponseLe = 0x100;

		// The GET RESPONSE reuses the original command's class byte.
		APDUResponse response = session.transmit(new APDUCommand("GET RESPONSE [" + (toProcess.getSW2() & 0xFF)
				+ " bytes]", originalCommand.getCLA(), 0xC0, 0x00, 0x00, getResponseLe));

		int orglen;
		// With no data in the first response, the GET RESPONSE reply replaces it entirely, status
		// word included.
		if ((orglen = toProcess.getDataFieldLength()) > 0) {
			// Combine response data ...
			int newlen = response.getLength();
			// Only the first response's data field is kept and the reply is appended after it. For
			// example, 4 data bytes and a 6-byte reply give a 10-byte array with the reply
			// starting at index 4.
			byte[] combinedResponse = Arrays.copyOf(toProcess.getDataField(), orglen + newlen);
			System.arraycopy(response.toByteArray(), 0, combinedResponse, orglen, newlen);
			result = new APDUResponse(toProcess.getTiming().merge(response.getTiming()), combinedResponse);
			// Both parts must share the same transformed state. If neither is transformed the
			// result stays untransformed, and a mixed pair throws.
			if (toProcess.isTransformed() && response.isTransformed()) {
				result.setTransformed();
			} else if (toProcess.isTransformed() != response.isTransformed()) {
				throw new IllegalStateException("cannot combine " + (toProcess.isTransformed() ? "" : "un")
						+ "transformed " + toProcess + " with " + (response.isTransformed() ? "" : "un")
						+ "transformed " + response + " into a single response APDU");
			}
		} else {
			result = response;
		}
		return result;
	}
}
