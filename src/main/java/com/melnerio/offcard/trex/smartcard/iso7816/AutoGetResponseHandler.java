package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;

import java.io.IOException;
import java.util.Arrays;

/**
 * A response handler automatically issuing a GET RESPONSE command in case of a
 * response code of the form '61' + number of remaining bytes (00 meaning 256).
 * <br>
 * <br>
 * If the processed response already carries data, the data of the GET
 * RESPONSE is appended to it and the timings of both responses are merged.
 *
 * @see com.melnerio.offcard.trex.core.data.Timing#merge(com.melnerio.offcard.trex.core.data.Timing)
 *
 */
@Immutable
public final class AutoGetResponseHandler
    extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR>
{
    

    @Override
    public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand originalCommand,
                                       APDUCommand regeneratedCommand, APDUResponse originalResponse,
                                       APDUResponse regeneratedResponse) throws IOException
    {
        // The result defaults to the original response when present, while the status check runs
        // on the regenerated one when present.
        APDUResponse result = originalResponse != null ? originalResponse : regeneratedResponse;
        APDUResponse toProcess = regeneratedResponse != null ? regeneratedResponse : originalResponse;

        if (toProcess.getSW1() == 0x61)
        {
            // SW2 is masked to 0..255, and 00 means 256. For example, 61 10 gives Le 16.
            int getResponseLe = toProcess.getSW2() & 255;
            if (getResponseLe == 0)
                getResponseLe = 256;
            // The label shows the raw SW2, so 61 00 is named "[0 bytes]" while the Le sent is 256.
            APDUResponse response = session.transmit(new APDUCommand("GET RESPONSE ["+(toProcess.getSW2() & 255)+" bytes]", 0, 0xC0, 0, 0, getResponseLe));
            int orglen, newlen;
            // If the first response carried data, the two are combined. Otherwise the GET RESPONSE
            // result replaces the result entirely.
            if ((orglen = toProcess.getDataFieldLength()) > 0)
            {
                newlen = response.getLength();
                // The array holds the data field of the first response followed by getLength()
                // bytes of the second. For example, 10 and 12 give 22 bytes.
                byte[] combinedResponse = Arrays.copyOf(toProcess.getDataField(), orglen+newlen);
                System.arraycopy(response.toByteArray(), 0, combinedResponse, orglen, newlen);
                result = new APDUResponse(toProcess.getTiming().merge(response.getTiming()), combinedResponse);
                // One APDU can carry only one transformed flag, so mixing transformed and
                // untransformed parts is rejected after the combined response was built.
                if (toProcess.isTransformed() && response.isTransformed())
                    result.setTransformed();
                else if (toProcess.isTransformed() != response.isTransformed())
                    throw new IllegalStateException("cannot combine "+(toProcess.isTransformed() ? "" : "un")+"transformed "+toProcess+" with "+(response.isTransformed() ? "" : "un")+"transformed "+response+" into a single response APDU");
            }
            else
                result = response;
        }

        return result;
    }
}
