/*
 * Watches each response for status word 6600 and, when it appears, resets the session and throws
 * CardMuteException; any other response passes through unchanged.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;

import java.io.IOException;

/**
 * ResponseHandler automatically detecting that the card has been muted. This resets the session and throws an
 * error.
 */
public class VirtualCardMuteHandler
        extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

    @Override
    public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand originalCommand,
            APDUCommand transformedCommand, APDUResponse originalResponse, APDUResponse transformedResponse)
            throws IOException {

        // Prefers originalResponse and falls back to transformedResponse only when it is null.
        final APDUResponse response = originalResponse != null ? originalResponse : transformedResponse;

        if (response.getSW() == (short) 0x6600) {
            try {
                // If the reset fails, that failure is replaced by the same CardMuteException, so
                // the caller sees the mute either way; after a successful reset the exception is
                // thrown too, so a 6600 response is never returned.
                session.reset();
            } catch (Throwable e) {
                throw new CardMuteException(
                    "card muted in response to " + transformedCommand + " -> " + response);
            }
            throw new CardMuteException("card muted in response to " + transformedCommand + " -> " + response);
        }
        return response;
    }

}
