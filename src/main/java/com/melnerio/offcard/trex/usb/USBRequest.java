/*
 * Holds one USB device request in a zero-filled byte buffer, alongside named constants for request
 * codes, descriptor types, request types and feature selectors. Each two-byte field sits at a
 * fixed offset with the low byte first: request type at 0, request code at 1, value at 2, index at
 * 4 and length at 6. Getters and setters read and write those bytes directly, and getSCData
 * returns the buffer object itself, so writes made through it show up in this request.
 */
package com.melnerio.offcard.trex.usb;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.data.DataUnit;

/**
 * class USB device request
 * 
 */
public class USBRequest
    extends
    DataUnit
{

    // Definition of request codes.
    public static final int REQUEST_GET_STATUS = 0x00;

    public static final int REQUEST_CLEAR_FEATURE = 0x01;

    public static final int REQUEST_SET_FEATURE = 0x03;

    public static final int REQUEST_SET_ADDRESS = 0x05;

    public static final int REQUEST_GET_DESCRIPTOR = 0x06;

    public static final int REQUEST_SET_DESCRIPTOR = 0x07;

    public static final int REQUEST_GET_CONFIGURATION = 0x08;

    public static final int REQUEST_SET_CONFIGURATION = 0x09;

    public static final int REQUEST_GET_INTERFACE = 0x0A;

    public static final int REQUEST_SET_INTERFACE = 0x0B;

    public static final int REQUEST_SYNCH_FRAME = 0x0C;

    // Definition of descriptor type codes.
    public static final int DESCRIPTOR_DEVICE = 0x01;

    public static final int DESCRIPTOR_CONFIGURATION = 0x02;

    public static final int DESCRIPTOR_STRING = 0x03;

    public static final int DESCRIPTOR_INTERFACE = 0x04;

    public static final int DESCRIPTOR_ENDPOINT = 0x05;

    public static final int DESCRIPTOR_DEVICE_QUALIFIER = 0x06;

    public static final int DESCRIPTOR_OTHERSPEED = 0x07;

    public static final int DESCRIPTOR_INTERFACE_POWER = 0x08;

    /**
     * Bit 5 set plus 9 gives 0x29 (41); the factory writes it into the high byte of the value
     * field.
     */
    public static final int DESCRIPTOR_HUB = (1 << 5) | 9;

    // Definition of configuration descriptor type values.
    public static final int CONFIG_DESC_STANDARD = 0x01;

    public static final int CONFIG_DESC_FULL = 0x02;

    public static final int CONFIG_DESC_OTHER_STANDARD = 0x03;

    public static final int CONFIG_DESC_OTHER_FULL = 0x04;

    // Definition of endpoint descriptor transfer type values.
    public static final int ENDPOINT_TRANSFER_CONTROL = 0x00;

    public static final int ENDPOINT_TRANSFER_ISOCHRON = 0x01;

    public static final int ENDPOINT_TRANSFER_BULK = 0x02;

    public static final int ENDPOINT_TRANSFER_INT = 0x03;

    // Definition of request types for status requests.
    public static final int STATUS_DEVICE = ((1 << 7) | (0x0 << 5) | 0x00);

    /**
     * Evaluates to 0x81; the device and endpoint forms differ only in the low bits, giving 0x80
     * and 0x82.
     */
    public static final int STATUS_INTERFACE = ((1 << 7) | (0x00 << 5) | 0x01);

    public static final int STATUS_ENDPOINT = ((1 << 7) | (0x0 << 5) | 0x02);

    /**
     * 160 is 0xA0, and the port value 163 below is 0xA3; both are written in decimal, unlike their
     * neighbours.
     */
    public static final int STATUS_HUB = 160;

    public static final int STATUS_PORT = 163;

    // Definition of feature selector values.
    public static final int FEATURE_DEVICE_REMOTE_WAKEUP = 0x01;

    public static final int FEATURE_ENDPOINT_HALT = 0x00;

    public static final int FEATURE_DEVICE_TEST_MODE = 0x02;

    /**
     * Buffer length in bytes; the eight field bytes end at offset 7, and getLength and toByteArray
     * report all ten bytes.
     */
    private static final int USBRequestSize = 10;

    protected SCData data = null;

    /**
     * Byte offsets into the buffer; each two-byte field occupies its offset and the one after it.
     */
    short bmRequestTypeOffset = 0; // 1

    short bRequestOffset = 1; // 1

    short wValueOffset = 2; // 2

    short wIndexOffset = 4; // 2

    short wLengthOffset = 6; // 2

    /**
     * Protected, so outside this package and its subclasses requests come from USBRequestFactory.
     */
    protected USBRequest()
    {
        data = new SCData();
        data.setSize(USBRequestSize);

        // sets all bits to `0´
        for(int i = 0; i < USBRequestSize; i++)
        {
            // Zeroes every byte, so any field a factory method never sets reads as zero.
            data.setByte(i, 0);
        }
    }

    @Override
    public int getLength()
    {
        return getSCData().size();
    }

    @Override
    public byte[] toByteArray()
    {
        return getSCData().toByteArray();
    }

    public int getBmRequestType()
    {
        return data.getByte(bmRequestTypeOffset);
    }

    public void setBmRequestType(int requestType)
    {
        data.setByte(bmRequestTypeOffset, requestType);
    }

    public short getBRequest()
    {
        return data.getByte(bRequestOffset);
    }

    public void setBRequest(int request)
    {
        data.setByte(bRequestOffset, request);
    }

    /**
     * Returns the two bytes as {low, high}; a stored index of 0x0409 gives {0x09, 0x04}.
     */
    public short[] getWIndex()
    {
        short result[] = new short[2];

        result[0] = data.getByte(wIndexOffset);
        result[1] = data.getByte(wIndexOffset + 1);

        return result;
    }

    /**
     * Expects {low, high} with at least two elements; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setWIndex(short[] index)
    {
        data.setByte(wIndexOffset, index[0]);
        data.setByte(wIndexOffset + 1, index[1]);
    }

    /**
     * Low byte first, matching the buffer order; a caller holding one 16-bit value must split it,
     * e.g. 0x0409 becomes (0x09, 0x04).
     */
    public void setWIndex(int low_index, int high_index)
    {
        data.setByte(wIndexOffset, low_index);
        data.setByte(wIndexOffset + 1, high_index);
    }

    public short[] getWLength()
    {
        short result[] = new short[2];

        result[0] = data.getByte(wLengthOffset);
        result[1] = data.getByte(wLengthOffset + 1);

        return result;
    }

    public void setWLength(short[] length)
    {
        data.setByte(wLengthOffset, length[0]);
        data.setByte(wLengthOffset + 1, length[1]);
    }

    public void setWLength(int low_length, int high_length)
    {
        data.setByte(wLengthOffset, low_length);
        data.setByte(wLengthOffset + 1, high_length);
    }

    public short[] getWValue()
    {
        short result[] = new short[2];

        result[0] = data.getByte(wValueOffset);
        result[1] = data.getByte(wValueOffset + 1);

        return result;
    }

    public void setWValue(short[] value)
    {
        data.setByte(wValueOffset, value[0]);
        data.setByte(wValueOffset + 1, value[1]);
    }

    public void setWValue(int low_value, int high_value)
    {
        data.setByte(wValueOffset, low_value);
        data.setByte(wValueOffset + 1, high_value);
    }

    /**
     * Resets the eight field bytes through the setters; bytes 8 and 9 are not written here.
     */
    public void clear()
    {
        short clear[] =
            {
                0x00, 0x00
            };

        setBmRequestType(0x00);
        setBRequest(0x00);
        setWValue(clear);
        setWIndex(clear);
        setWLength(clear);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(32);

        for(int index = 0; index < data.size(); index++)
        {
            // Each byte becomes a space and two hex digits; trim then drops the leading space.
            sb.append(String.format(" %02X", data.getByte(index)));
        }
        return sb.toString().trim();
    }

    public SCData getSCData()
    {
        return data;
    }

}
