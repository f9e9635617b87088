/*
 * Unchecked exception that carries a numeric USB error code, with a message that names the
 * matching USBErrorCodes constant.
 */
package com.melnerio.offcard.trex.usb;

public class USBException
    extends
    RuntimeException
{

    static final long serialVersionUID = -3220852834837747684L;

    protected int mErrorCode;

    public USBException(String message, int errorCode)
    {

        // For message "open" and code 0x104 this builds "open ERROR_TIMEOUT = 260 (0x104)"; an
        // empty message leaves a leading space.
        super(message + " " + USBErrorCodes.getErrorCode(errorCode).name()
            + " = " + errorCode + String.format(" (0x%X)", errorCode));
        mErrorCode = errorCode;
    }

    public USBException(int errorCode)
    {
        this("", errorCode);
        mErrorCode = errorCode;
    }

    public USBException(String message)
    {
        this(message, USBErrorCodes.ERROR_NOT_SPECIFIED.getValue());
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

}
