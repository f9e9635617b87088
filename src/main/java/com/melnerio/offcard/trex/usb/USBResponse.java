/*
 * Wraps the raw bytes of a USB reply in an SCData buffer along with its timing, which defaults to
 * a new Timing when none is given. Length, byte array and hex text all come from that buffer.
 */
package com.melnerio.offcard.trex.usb;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;

public class USBResponse
    extends
    Response<USBResponse, Timing>
{

    protected SCData scData = null;

    /**
     * @return the scData
     */
    public SCData getScData()
    {
        return scData;
    }

    public USBResponse(SCData in)
    {
        super(new Timing());
        scData = in;
    }

    public USBResponse(SCData in, Timing timing)
    {
        super(timing);
        this.scData = in;
    }

    public USBResponse(byte[] byteArray)
    {
        super(new Timing());
        this.scData = new SCData(byteArray);
    }

    public USBResponse(byte[] byteArray, Timing timing)
    {
        super(timing);
        this.scData = new SCData(byteArray);
    }

    @Override
    public int getLength()
    {
        return scData.size();
    }

    @Override
    public byte[] toByteArray()
    {
        return scData.toByteArray();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for(int index = 0; index < scData.size(); index++)
        {
            // Same format as USBRequest.toString: two hex digits per byte, separated by spaces.
            sb.append(String.format(" %02X", scData.getByte(index)));
        }

        return sb.toString().trim();
    }

    @Override
    public USBResponse checkOK()
    {
        // Performs no check and returns this, so every reply passes and chained checkOK calls
        // never raise an error here.
        return this;
    }
}
