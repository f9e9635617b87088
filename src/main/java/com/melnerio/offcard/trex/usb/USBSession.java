package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.trex.usb.iccd.bulk.IccdBulkRequest;
import com.melnerio.offcard.trex.usb.iccd.bulk.IccdBulkResponse;

import java.io.IOException;

public abstract class USBSession
    extends
    Session<USBRequest, USBResponse, DeviceDescriptor>
    implements
    Configurable

{

    /**
     * Evaluates to "Session/USBSession". configure reads this section from allConfig and ignores
     * mySection.
     */
    private final static String SECTION_NAME =
        Session.class.getSimpleName() + '/' + USBSession.class.getSimpleName();

    public static final int TRANSFER_MODE_CONTROL = 0;

    public static final int TRANSFER_MODE_BULK = 1;

    /**
     * Only the two TRANSFER_MODE_ constants are accepted; see setTransferMode.
     */
    protected int iMTransferMode = TRANSFER_MODE_CONTROL;

    protected static final String KEY_CONFIG = "CONFIG";

    /**
     * Default value 1 is used when the configuration has no CONFIG key.
     */
    protected int configuration = 1;

    protected static final String KEY_EP_SEND = "EP_SEND";

    protected int epSend = 0;

    protected static final String KEY_EP_RECEIVE = "EP_RECV";

    protected int epReceive = 0;

    /**
     * Endpoints default to 0 until configure or a setter changes them.
     */
    protected USBSession()
    {
        this(0, 0);
    }
    
    
    /**
     * Creates a session with the given endpoint numbers.
     *
     * @param epSend
     *            the endpoint used for sending messages
     * @param epReceive
     *            the endpoint used for receiving messages
     */
    protected USBSession(int epSend, int epReceive)
    {
    	this.epSend = epSend;
        this.epReceive = epReceive;
    }

    /**
     * Use this method to change between different transfer modes of this
     * terminal (default is {@link #TRANSFER_MODE_CONTROL}).
     * 
     * @param mode
     *            the transfer mode to use, one of {@link #TRANSFER_MODE_BULK}
     *            or {@link #TRANSFER_MODE_CONTROL}
     */
    public void setTransferMode(int mode)
    {
        // Any other value is silently ignored and the previous mode stays.
        if(mode == TRANSFER_MODE_CONTROL || mode == TRANSFER_MODE_BULK)
        {
            iMTransferMode = mode;
        }
    }

    /**
     * Sets the endpoint numbers for sending and receiving messages on the USB
     * interface.
     * 
     * @param epSend
     *            the endpoint used for sending messages
     * @param epReceive
     *            the endpoint used for receiving messages
     */
    public abstract void setEndpoints(int epSend, int epReceive);

    /**
     * Sets the endpoints for the session to the values from the private
     * variables.
     * 
     * @see USBSession#setEndpoints(int, int)
     */
    public void setEndpoints()
    {
        // Reapplies the stored numbers, e.g. after configure has loaded EP_SEND and EP_RECV.
        setEndpoints(epSend, epReceive);
    }

    /**
     * @return the epSend
     */
    public int getEpSend()
    {
        return epSend;
    }

    /**
     * @return the epReceive
     */
    public int getEpReceive()
    {
        return epReceive;
    }

	/**
	 * The current field values act as defaults, so a missing key keeps whatever was set before.
	 * configure only stores the values; setEndpoints() must be called to apply them.
	 */
	@Override
	public void configure(ConfigSection mySection, Configuration allConfig) {
		ConfigSection section = allConfig.getSection(SECTION_NAME);
		configuration = section.getValue(KEY_CONFIG, configuration);
		epSend = section.getValue(KEY_EP_SEND, epSend);
		epReceive = section.getValue(KEY_EP_RECEIVE, epReceive);
	}

    @Override
    protected abstract DeviceDescriptor connectRaw()
        throws IOException;

    @Override
    protected abstract DeviceDescriptor resetRaw()
        throws IOException;

    /**
     * Special transmit method for iccd bulk requests.
     * 
     * @param iccdBulkRequest
     *            iccd request
     * @return iccd response
     * @throws IOException
     */
    public IccdBulkResponse transmit(IccdBulkRequest iccdBulkRequest)
        throws IOException
    {
        // The cast through DataUnit compiles for any IccdBulkRequest, but the object must also be
        // a USBRequest at runtime, or a ClassCastException is thrown.
        USBResponse usbResponse =
            transmit((USBRequest)(DataUnit)iccdBulkRequest);

        // The ICCD response is built from the raw data of the USB response.
        IccdBulkResponse iccdBulkResponse =
            new IccdBulkResponse(usbResponse.getScData());

        return iccdBulkResponse;
    }

    @Override
    protected abstract USBResponse transmitRaw(USBRequest request)
        throws IOException;

}
