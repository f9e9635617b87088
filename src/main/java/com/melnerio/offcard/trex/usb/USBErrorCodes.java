/*
 * Maps numeric USB error codes to named constants, grouped by the high byte: 0x1xx API, 0x2xx
 * port, 0x3xx device and 0x4xx hardware, with each group's base value also a constant.
 */
package com.melnerio.offcard.trex.usb;

public enum USBErrorCodes
{

    ERROR_NONE(0),

    ERROR_TRANSFER_PENDING(1),

    ERROR_API_GROUP(0x100),

    ERROR_WRONG_PARAMS(0x101),

    ERROR_CALL_CANCELLED(0x102),

    ERROR_NOT_OPENED(0x103),

    ERROR_TIMEOUT(0x104),

    ERROR_PORT_GROUP(0x200),

    ERROR_PORT_NO_POWER(0x201),

    ERROR_PORT_NO_CONNECT(0x202),
    
    ERROR_DEVICE_GROUP(0x300),
    
    ERROR_DEVICE_TIMEOUT(0x301),
    
    ERROR_DEVICE_STALL(0x302),
    
    ERROR_DEVICE_BABBLE(0x303),
    
    ERROR_DEVICE_BAD_XFER(0x304),
    
    ERROR_DEVICE_CRC_ERROR(0x305),
    
    ERROR_DEVICE_BITSTUFF_ERROR(0x306),
    
    ERROR_HARDWARE_GROUP(0x400),
    
    ERROR_HARDWARE_NOT_RESPONDING(0x401),
    
    ERROR_HARDWARE_FIRMWARE_ASSERT(0x402),

    /**
     * Returned for any number that matches no constant, and used as the code when USBException
     * gets only a message.
     */
    ERROR_NOT_SPECIFIED(0x1000);

    private int value = 0;

    private USBErrorCodes()
    {

    }

    private USBErrorCodes(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static USBErrorCodes getErrorCode(int value)
    {
        // Linear scan over all constants; 0x104 gives ERROR_TIMEOUT, while 0x105 matches nothing
        // and falls through to ERROR_NOT_SPECIFIED.
        for(USBErrorCodes ec : values())
        {
            if(ec.value == value)
            {
                return ec;
            }
        }
        return ERROR_NOT_SPECIFIED;
    }

    public static void main(String[] args)
    {
        for(USBErrorCodes ec : values())
        {
            // Prints one line per constant, such as "Value: ERROR_TIMEOUT  = 0x0104".
            System.out.printf("Value: %s  = 0x%04X %n", ec, ec.value);
        }
    }
}
