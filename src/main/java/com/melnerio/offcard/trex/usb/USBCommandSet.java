/*
 * Builds standard USB control requests through the shared request factory, sends them over a USB
 * session and turns the replies into descriptor objects. Each operation comes as a pair: the
 * overload without a session uses the session given to the constructor, and the overload that
 * takes a session does the work. Every send stores its request and reply in fields, so they hold
 * only the most recent exchange and the next call overwrites them.
 */
package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.trex.usb.descriptor.StringDescriptor;

import java.io.IOException;

public class USBCommandSet
    extends
    CommandSet

{

    /**
     * Process-wide factory instance, the same one every other caller of getInstance receives.
     */
    private USBRequestFactory factory = USBRequestFactory.getInstance();

    private USBRequest request;

    private USBResponse response;

    /**
     * Default session for the overloads that take no session argument; it is null if the
     * constructor was given null.
     */
    protected USBSession theSession = null;

    public USBCommandSet(USBSession session)
    {
        theSession = session;
    }

    public USBRequest getDeviceDescriptorRequest()
    {
        return factory.getDeviceDescriptorRequest();
    }

    public DeviceDescriptor sendGetDeviceDescriptorRequest()
        throws IOException
    {
        return sendGetDeviceDescriptorRequest(theSession);
    }

    public DeviceDescriptor sendGetDeviceDescriptorRequest(USBSession session)
        throws IOException
    {
        request = getDeviceDescriptorRequest();
        response = session.transmit(request);

        // The whole reply goes to the descriptor; no length or status check happens here.
        DeviceDescriptor devDesc = new DeviceDescriptor(response);

        return devDesc;
    }

    public USBRequest getStringDescriptorRequest(int index)
    {
        return factory.getStringDescriptorRequest(index);
    }

    public StringDescriptor sendGetLanguageStringDescriptor()
        throws IOException
    {
        // String descriptor index 0 is requested here, and both language overloads rely on that
        // index.
        return sendGetStringDescriptor(theSession, 0);
    }

    public StringDescriptor sendGetLanguageStringDescriptor(USBSession session)
        throws IOException
    {
        return sendGetStringDescriptor(session, 0);
    }

    public StringDescriptor sendGetStringDescriptor(int index)
        throws IOException
    {
        return sendGetStringDescriptor(theSession, index);
    }

    public StringDescriptor sendGetStringDescriptor(USBSession session,
        int index)
        throws IOException
    {
        request = getStringDescriptorRequest(index);
        response = session.transmit(request);

        // The index travels with the reply so the descriptor knows which string it holds.
        StringDescriptor stringDesc = new StringDescriptor(response, index);

        return stringDesc;
    }

    public USBRequest getSetConfigurationRequest(int config)
    {
        return factory.setConfigurationRequest(config);
    }

    public int sendSetConfiguration(int config)
        throws IOException
    {
        return sendSetConfiguration(theSession, config);
    }

    public int sendSetConfiguration(USBSession session, int config)
        throws IOException
    {
        request = getSetConfigurationRequest(config);
        // The reply is not read; the method returns its own argument, so a caller sees the
        // requested configuration, not a value read back from the device.
        session.transmit(request);

        return config;
    }

    /**
     * USB specific data manager, should only provide USB related data
     * (e.g. descriptors). For general data, use the underlying data manager
     * class.
     * 
     * @param session
     *            the session to use
     * @return session specific data manager
     */
    public USBDataManager createUSBDataManager(USBSession session)
    {
        // Delegates to the inherited factory method, passing the session through.
        return createDataManager(USBDataManager.class, session);
    }

}
