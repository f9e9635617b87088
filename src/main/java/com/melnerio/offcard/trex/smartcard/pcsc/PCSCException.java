package com.melnerio.offcard.trex.smartcard.pcsc;

/**
 * PCSC Exception
 * 
 */
public class PCSCException extends Exception
{
    /**
     * Keep this value fixed so serialized instances stay compatible.
     */
    static final long serialVersionUID = -3387516993124229947L;

    /** The PC/SC Error code */
    private int _errorCode;

    /** {@link PCSCException} constructor 
     * 
     * @param errorCode pc/sc error code
     * @param msg message
     */
    public PCSCException(int errorCode, String msg)
    {
        super(msg);
        // PC/SC codes such as 0x80100066 have the top bit set and are therefore negative as an
        // int.
        _errorCode = errorCode;
    }

    /** Returns the PC/SC Error code.
     * @return the pcsc error code
     */
    public int getCode()
    {
        return _errorCode;
    }
}
