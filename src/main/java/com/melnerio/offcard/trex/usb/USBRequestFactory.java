/*
 * Builds filled-in USBRequest objects for the standard USB control requests: status, feature,
 * descriptor, configuration and interface. Most descriptor variants pass through one private
 * builder that writes request type 0x80, the GET_DESCRIPTOR code, the descriptor index and type in
 * the value field, then the index and length fields as low and high bytes. One lazily created
 * factory is shared through getInstance, and each builder call creates a new request, so changing
 * one result does not affect another.
 */
package com.melnerio.offcard.trex.usb;

/**
 * class USB device request factory
 */
public class USBRequestFactory
{

    private static USBRequestFactory instance = null;

    private USBRequestFactory()
    {

    }

    public static USBRequestFactory getInstance()
    {
        // Creates the instance on the first call and returns that same object on later calls.
        if(instance == null)
        {
            instance = new USBRequestFactory();
        }
        return instance;
    }

    public USBRequest getHubStatusRequest()
    {
        // Starts from the generic status request with index 0, then widens wLength from 2 to 4
        // bytes.
        USBRequest req = getStatusRequest(USBRequest.STATUS_HUB, 0);

        // correct wLength value
        req.setWLength(4, 0x00);

        return req;
    }

    public USBRequest getPortStatusRequest(int port)
    {
        USBRequest req = getStatusRequest(USBRequest.STATUS_PORT, port);

        // correct wLength value
        req.setWLength(4, 0x00);

        return req;
    }

    /**
     * statusType becomes the request type, e.g. STATUS_DEVICE (0x80) or STATUS_ENDPOINT (0x82)
     * with the endpoint number as index; the index fills only the low index byte.
     */
    public USBRequest getStatusRequest(int statusType, int index)
    {
        USBRequest req = new USBRequest();
        req.setBmRequestType(statusType);
        req.setBRequest(USBRequest.REQUEST_GET_STATUS);

        req.setWValue(0, 0);
        req.setWIndex(index, 0);
        req.setWLength(2, 0);

        return req;
    }

    public USBRequest clearFeatureRequest(int featureSelector, int index)
    {
        return featureRequest(USBRequest.REQUEST_CLEAR_FEATURE, featureSelector,
            index);
    }

    public USBRequest setFeatureRequest(int featureSelector, int index)
    {
        return featureRequest(USBRequest.REQUEST_SET_FEATURE, featureSelector,
            index);
    }

    public USBRequest getDeviceDescriptorRequest()
    {
        // The value field becomes 0x0100 (index 0 low, type 1 high), and wLength is 18.
        return getDescriptorRequest(USBRequest.DESCRIPTOR_DEVICE, 0, 18, 0);
    }

    public USBRequest getDeviceQualifierDescriptorRequest()
    {
        return getDescriptorRequest(USBRequest.DESCRIPTOR_DEVICE_QUALIFIER, 0, 10, 0);
    }

    public USBRequest getConfigurationDescriptorRequest(int configuration)
    {
        return getDescriptorRequest(USBRequest.DESCRIPTOR_CONFIGURATION, configuration, 9, 0);
    }

    public USBRequest getConfigurationDescriptorRequest(int configuration, int lenLow, int lenHigh)
    {
        return getDescriptorRequest(USBRequest.DESCRIPTOR_CONFIGURATION, configuration, lenLow, lenHigh);
    }

    public USBRequest getOtherSpeedConfigurationDescriptorRequest()
    {
        return getDescriptorRequest(USBRequest.DESCRIPTOR_OTHERSPEED, 0, 9, 0);
    }

    public USBRequest getOtherSpeedConfigurationDescriptorRequest(int lenLow, int lenHigh)
    {
        return getDescriptorRequest(USBRequest.DESCRIPTOR_OTHERSPEED, 0, lenLow, lenHigh);
    }

    public USBRequest getStringDescriptorRequest()
    {
        // A wLength of low 244 and high 1 is 1 * 256 + 244 = 500 bytes; the index field stays 0.
        return getDescriptorRequest(USBRequest.DESCRIPTOR_STRING, 0, 244, 1);
    }

    public USBRequest getStringDescriptorRequest(int valueIndex)
    {
        // Fixed index field 0x0409, written as low byte 0x09, then high byte 0x04.
        int indexLow = 0x09;

        int indexHigh = 0x04;

        int lenLow = 244;

        int lenHigh = 1;

        return getDescriptorRequest(USBRequest.DESCRIPTOR_STRING, valueIndex, indexLow,
            indexHigh, lenLow, lenHigh);
    }

    public USBRequest getStringDescriptorRequest(int valueIndex, int language)
    {
        int indexLow, indexHigh;

        // Splits the 16-bit language ID, e.g. 0x0407 into high 0x04 and low 0x07.
        indexHigh = language >> 8;

        indexLow = language & 0xFF;

        int lenLow = 244;

        int lenHigh = 1;

        return getDescriptorRequest(USBRequest.DESCRIPTOR_STRING, valueIndex, indexLow,
            indexHigh, lenLow, lenHigh);
    }

    public USBRequest getHubDescriptorRequest()
    {
        USBRequest req = new USBRequest();
        req.setBmRequestType(USBRequest.STATUS_HUB);
        req.setBRequest(USBRequest.REQUEST_GET_DESCRIPTOR);

        // Type 0x29 goes in the high value byte with index 0, under the hub request type 0xA0, and
        // wLength is 9.
        req.setWValue(0, USBRequest.DESCRIPTOR_HUB);
        req.setWIndex(0, 0);
        req.setWLength(9, 0);

        return req;
    }

    public USBRequest getDescriptorRequest(int valueDescType, int valueIndex,
        int lenLow, int lenHigh)
    {
        return getDescriptorRequest(valueDescType, valueIndex, 0, 0, lenLow, lenHigh);
    }

    /**
     * Request type 0x80 with wLength 1 asks for a one-byte reply.
     */
    public USBRequest getConfigurationRequest()
    {
        USBRequest req = new USBRequest();
        req.setBmRequestType(0x80);
        req.setBRequest(USBRequest.REQUEST_GET_CONFIGURATION);

        req.setWValue(0, 0x00);
        req.setWIndex(0, 0);
        req.setWLength(1, 0);

        return req;
    }

    public USBRequest setConfigurationRequest(int config)
    {
        USBRequest req = new USBRequest();
        req.setBmRequestType(0x00);
        req.setBRequest(USBRequest.REQUEST_SET_CONFIGURATION);

        // The configuration number goes in the low value byte; wLength 0 means no data stage.
        req.setWValue(config, 0x00);
        req.setWIndex(0, 0);
        req.setWLength(0, 0);

        return req;
    }

    public USBRequest getInterfaceRequest(int ifNr)
    {
        USBRequest req = new USBRequest();
        // 0x81 equals STATUS_INTERFACE; the interface number goes in the low index byte.
        req.setBmRequestType(0x81);
        req.setBRequest(USBRequest.REQUEST_GET_INTERFACE);
        req.setWValue(0, 0x00);
        req.setWIndex(ifNr, 0);
        req.setWLength(1, 0);

        return req;
    }

    public USBRequest setInterfaceRequest(int ifNr, int alternate)
    {
        USBRequest req = new USBRequest();
        // The alternate setting goes in the low value byte and the interface in the low index
        // byte, with no data.
        req.setBmRequestType(0x01);
        req.setBRequest(USBRequest.REQUEST_SET_INTERFACE);
        req.setWValue(alternate, 0x00);
        req.setWIndex(ifNr, 0);
        req.setWLength(0, 0);

        return req;
    }

    private USBRequest getDescriptorRequest(int valueDescType,
        int valueIndex, int indexLow, int indexHigh, int lenLow, int lenHigh)
    {
        USBRequest req = new USBRequest();
        req.setBmRequestType(0x80);
        req.setBRequest(USBRequest.REQUEST_GET_DESCRIPTOR);
        // The low value byte carries the descriptor index and the high byte carries the descriptor
        // type.
        req.setWValue(valueIndex, valueDescType);
        req.setWIndex(indexLow, indexHigh);
        req.setWLength(lenLow, lenHigh);

        return req;
    }

    private USBRequest featureRequest(int request, int featureSelector,
        int index)
    {
        USBRequest req = new USBRequest();

        int requestType = 0;

        int lowIndex = 0;

        int highIndex = 0;

        // Endpoint halt uses request type 0x02 and splits the index, e.g. 0x0181 into low 0x81 and
        // high 0x01; remote wakeup uses 0x00 and ignores the index; test mode uses 0x00 with the
        // split index. Any other selector leaves the type and both index bytes at 0.
        switch(featureSelector)
        {

            case USBRequest.FEATURE_ENDPOINT_HALT:
                requestType = 0x02;
                lowIndex = index & 0xFF;
                highIndex = (index & 0xFF00) >> 8;
                break;

            case USBRequest.FEATURE_DEVICE_REMOTE_WAKEUP:
                requestType = 0x00;
                break;

            case USBRequest.FEATURE_DEVICE_TEST_MODE:
                requestType = 0x00;
                lowIndex = index & 0xFF;
                highIndex = (index & 0xFF00) >> 8;
                break;

        }

        req.setBmRequestType(requestType);
        req.setBRequest(request);
        // The selector goes in the value field, and wLength is 0.
        req.setWValue(featureSelector, 0);
        req.setWIndex(lowIndex, highIndex);
        req.setWLength(0, 0);

        return req;
    }

}
