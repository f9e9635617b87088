package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.offcard.trex.usb.USBException;

/**
 * Exception class for derserialisation errors during descriptor parsing.<br>
 * It uses error codes and introduces proper error codes as constant fields.<br>
 */
public class DescriptorParseException extends USBException
{
    /**
     * Error codes passed to the second constructor. ConfigurationDescriptor also passes -1, which
     * is outside this set.
     */
    public final static int ERROR_UNDEFINED    = 0;
    public final static int ERROR_WRONG_LENGTH = 1;
    public final static int ERROR_WRONG_TYPE   = 2;

    static final long serialVersionUID = 3645542272193711785L;

    public DescriptorParseException(String pErrorMessage)
    {
        super(pErrorMessage);
        // The single-argument constructor always reports ERROR_UNDEFINED.
        mErrorCode = ERROR_UNDEFINED;
    }

    public DescriptorParseException(String pErrorMessage, int pErrorCode)
    {
        super(pErrorMessage);
        mErrorCode = pErrorCode;
    }

    @Override
    public int getErrorCode()
    {
        return mErrorCode;
    }
}
