package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;

import java.io.IOException;
import java.util.Arrays;

/**
 * A response handler automatically adjusting the Le set in the command APDU to
 * match the length hinted by a response code of the form '6C' + proposed
 * length.<br>
 * <br>
 * On 6C.ll the command header is repeated once using ll as Le (00 meaning 256).
 * If the processed response already carries data, the data of the repeated
 * command's response is appended to it and the timings are merged.
 *
 */
@Immutable
public final class AutoWrongLEHandler
    extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR>
{

    /**
     * Default constructor.
     */
    public AutoWrongLEHandler()
    {

    }


    @Override
    public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand originalCommand,
                                       APDUCommand regeneratedCommand, APDUResponse originalResponse,
                                       APDUResponse regeneratedResponse) throws IOException
    {
        APDUResponse result = originalResponse != null ? originalResponse : regeneratedResponse;
        APDUResponse toProcess = regeneratedResponse != null ? regeneratedResponse : originalResponse;

        if (toProcess.getSW1() == 0x6C)
        {
            // SW2 is masked to 0..255, and 00 means 256. For example, 6C 08 repeats the command
            // with Le 8.
            int newLe = toProcess.getSW2() & 255;
            String name = regeneratedCommand.getName();
            if (newLe == 0)
                newLe = 256;
            
            // An unnamed command gets a generic label. A named one is chained, as in "NAME ->
            // Le=8".
            name = name == null ? "repeating APDU with " : name+" -> ";
            // Only the header of regeneratedCommand and the new Le are sent, with no data field.
            // regeneratedCommand is dereferenced, so it must not be null here.
            APDUResponse response = session.transmit(new APDUCommand(name+"Le="+newLe, regeneratedCommand.getCLA(), regeneratedCommand.getINS(), regeneratedCommand.getP1(), regeneratedCommand.getP2(), newLe));
            int orglen, newlen;
            // If the first response carried data, it is followed by getLength() bytes of the
            // repeated command's response. Otherwise the new response becomes the result.
            if ((orglen = toProcess.getDataFieldLength()) > 0)
            {
                newlen = response.getLength();
                byte[] combinedResponse = Arrays.copyOf(toProcess.getDataField(), orglen+newlen);
                System.arraycopy(response.toByteArray(), 0, combinedResponse, orglen, newlen);
                result = new APDUResponse(toProcess.getTiming().merge(response.getTiming()), combinedResponse);
                // Mixed transformed and untransformed parts cannot form a single APDU, so that
                // case throws instead of returning.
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
