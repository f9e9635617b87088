package com.melnerio.offcard.util;

import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * Provides access to a card-response after a ApduInfo was sent to the card.
 */
public class ResponseApdu implements Cloneable
{
    /// <summary>
    /// Implementation detail.
    /// </summary>
    protected Bytes _data;
    /**
     * Status word with SW1 in the high byte, in the range 0 to 0xFFFF.
     */
    protected int _status;

    /**
     * Optional. When it is null, failed status checks report only the status word.
     */
    protected IResponseMessages responseMessages;
    /**
     * Creates a new ResponseApdu that is valid.
     * <p>
     * Example:
     * {@code ResponseApdu result = ResponseApdu.createChecked(new Bytes("009000"));
     * Assert.assertEquals(new Bytes("00"),result.getData());}
     * 
     * @param bytes
     *            the T=0 response bytes
     * @return the ResponseApdu
     */
    public static ResponseApdu createChecked(Bytes bytes)
        throws TerminalException
    {
        try
        {
            // Any failure, such as a response shorter than two bytes, is reported as a
            // TerminalException.
            return new ResponseApdu(bytes);
        }
        catch (Exception e)
        {
            throw new TerminalException(e);
        }
    }

    /**
     * Creates a ResponseApdu containing not data an the status 9000.
     */
    public ResponseApdu()
    {
        _data = new Bytes();
        _status = 0x9000;
    }

    /**
     * Creates a new ResponseApdu from the specified bytes which represent are the 
     * data bytes and the status bytes as the last two bytes (T=0 protocol info). 
     * 
     * @param response
     *            the data concatenated with the status bytes
     *
     * @exception IllegalArgumentException
     *                the response is null or has length smaller than two
     */
    public ResponseApdu(Bytes response)
    {
        if (response == null ||
            response.getLength() < 2)
        {
            throw new IllegalArgumentException("Invalid response length.");
        }

        _data = new Bytes();

        // A response of exactly two bytes leaves the data empty.
        if (response.getLength() > 2)
        {
            _data.assign(
                    response,
                    0,
                    response.getLength() - 2);
        }

        // Example: a response ending 90 00 gives 0x9000. This relies on get returning 0 to 255; a
        // negative byte would set the high bits.
        _status =
            (response.get(response.getLength() - 2) << 8)
            | response.get(response.getLength() - 1);
    }

    /**
     * Creates a new ResponseApdu.
     * 
     * @param data the data
     *
     * @param status the status
     *
     */
    public ResponseApdu(Bytes data, int status)
    {
        // Rejects values that do not fit two status bytes, for example 0x10000 or -1.
        if ((status < 0 ) || (status > 0xFFFF))  
            throw new IllegalArgumentException("Invalid status.");

        _data = new Bytes();
        _data.assign (data);
        _status = status;
    }

    /**
     * Appends the response and sets the status.
     *
     * @param value
     *            the response to be appended
     * @return this command
     */
    public ResponseApdu append(ResponseApdu value)
    {
        // Data is concatenated, but the status is replaced by the appended response's status.
        _data.append(value.getData());
        _status = value.getStatusWord();
        return this;
    }

    /**
     * Checks that this command response has exactly length bytes.
     * @param length 
     *            the required length
     * @param message
     *            the exception message prefix
     * @exception CardException
     *                thrown if check fails.
     */
    public void checkLength(int length, String message)
        throws CardException
    {
        // Only data bytes are counted; the two status bytes never are.
        if (_data.getLength() != length)
        {
            throw new CardException(
                Util.assign(message, "", false, true)
                + "response length check failed: "
                + _data.getLength()
                + " instead of "
                + length
                + " response DATA bytes");
        }
    }
    /**
     * Checks length and status of response
     * @param length the required length of the response
     * @param status response status to check
     * @param message the exception message to be thrown
     * @throws CardException if any check fails
     */
    public void checkLengthAndStatus(int length, int status, String message)
        throws CardException
    {
        // Status is checked first, so a wrong status word is reported even when the length is also
        // wrong.
        checkStatus(status, message);
        checkLength(length, message);
    }

    /**
     * Checks that this command response has at least length bytes.
     * @param length 
     *            the required length
     * @param message
     *            the exception message prefix
     * @exception CardException
     *                thrown if check fails.
     */
    public void checkMinLength(int length, String message)
        throws CardException
    {
        if (_data.getLength() < length)
        {
            throw new CardException(
                Util.assign(message,"", false, true)
                + "response length check failed: "
                    + _data.getLength()
                    + " instead of at least"
                    + length
                    + " response DATA bytes");
        }
    }

    /**
     * Checks that this command response has the required status
     * word; otherwise throws a CardException
     * 
     * @param requiredStatus
     *            the required status word
     * @param message
     *            the exception message
     *
     * @exception CardException
     *                thrown if the required status word is not available
     */
    public void checkStatus(int requiredStatus, String message)
        throws CardException
    {
        if (_status != requiredStatus)
        {
            String errorMessage = 
                Util.assign(message,"", false, true)
                + "response check failed with SW "
                + getStatusHexString();
            
            if(null != responseMessages)
            {
            	if(null != responseMessages.getResponseMessage(_status))
            	{
            		// Text is appended only when a message exists for this exact status word.
            		errorMessage += " : " + responseMessages.getResponseMessage(_status);
            	}		
            }                
           
			throw new CardException(errorMessage,_status);            
        }
    }

    /**
     * Checks if one of the required status-words can be found in
     * response status word; otherwise throws a CardException
     * 
     * @param requiredStatus
     *            the array of required status words
     * @param message
     *            the exception message
     *
     * @exception CardException
     *                thrown if non of the required status word is not available
     */
    public void checkStatus(int[] requiredStatus, String message)
        throws CardException
    {
        boolean result = false;

        // An empty array matches nothing and always throws.
        for (int i = 0; i < requiredStatus.length; ++i)
        {
            if (requiredStatus[i] == _status)
            {
                result = true;
                break;
            }
        }

        if (!result)
        {
            String errorMessage = 
                Util.assign(message,"", false, true)
                + "response check failed with SW "
                + getStatusHexString();
            
            if(null != responseMessages)
            {
            	if(null != responseMessages.getResponseMessage(_status))
            	{
            		errorMessage += " : " + responseMessages.getResponseMessage(_status);
            	}		
            } 
           
			throw new CardException(errorMessage,_status);            

        }
    }

    /**
     * Checks that this command response has the required status
     * word (mask); otherwise throws a CardException
     * 
     * @param requiredStatus
     *            the required status word
     * @param mask 
     *            the status word mask
     * @param message
     *            the exception message
     *
     * @exception CardException
     *                thrown if the required status word is not available
     */
    public void checkStatus(int requiredStatus,int mask, String message)
        throws CardException
        {
        // Only bits set in mask are compared. Example: required 0x6100 with mask 0xFF00 accepts
        // any status from 0x6100 to 0x61FF.
        if ((_status & mask) != (requiredStatus & mask))
            {
			String errorMessage = Util.assign(message, "", false, true)
					+ "response check failed with SW " + getStatusHexString();

			if (null != responseMessages) {
				if (null != responseMessages.getResponseMessage(_status)) {
					errorMessage += " : "
							+ responseMessages.getResponseMessage(_status);
				}
			}

			throw new CardException(errorMessage, _status);         
            }
        }	

    /**
     * Compares objects for equality.
     *
     * @param other
     *            the other object
     * @return <code>true</code> if equal otherwise <code>false</code>
     */
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof ResponseApdu))
        {
            return false;
        }
        ResponseApdu apdu = (ResponseApdu)other;
        // responseMessages does not take part in equality or in hashCode.
        if (_status != apdu._status)
        {
            return false;
        }
        return _data.equals(apdu._data);
    }

    /** 
     * Returns a copy of this object with a copy of the data bytes.
     * 
     * @return a copy of this object.
     */
    public Object clone()
    {
        ResponseApdu result;

        try
        {
            result = (ResponseApdu)super.clone();
            // Data is copied, while the clone shares the responseMessages reference.
            result._data = (Bytes)_data.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException("internal error while cloning a ResponseApdu");
        }

        return result;
    }

    /**
     * Returns a hash code value for this object.
     * @return the hash-code.
     */
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + _data.hashCode();
        result = 37 * result + _status;
        return result;
    }

    /**
     * Returns the data bytes.
     * 
     * @return the data
     */
    public Bytes getData()
    {
        // This returns the internal object, and changes to it alter this response.
        return _data;
    }
    
    /**
     * Retrieve the status byte 1 (in the represented value SW1 is the most significant byte).
     * @return the status-byte 1
     */    
    public int getStatusByte1()
    {
        // The unsigned shift plus mask keeps the result in 0 to 255. Example: 0x6A82 gives 0x6A.
        return (_status >>> 8) & 0x00FF;
    }

    /**
     * Retrieve the status byte 2 (in the represented value SW2 is the least significant byte).
     * @return the status-byte 2
     */        
    public int getStatusByte2()
    {
        return _status & 0x00FF;
    }

    /**
     * Retrieve the status word hex string (SW1 and SW2 hex values).
     * @return the status-word hex string
     */
    public String getStatusHexString()
    {
        // Always two bytes, SW1 then SW2, whatever the data length.
        Bytes result = new Bytes(2);
        result.set(0, getStatusByte1());
        result.set(1, getStatusByte2());
        return result.toString();
    }

    /**
     * Retrieve the status word (in the represented value SW1 is 
     * the most significant byte).
     * @return the status-word (SW1 and SW2 hex values)
     */
    public int getStatusWord()
    {
        return _status;
    }

    /**
     * Sets the messages appended to the exception text when a status check fails.
     */
    public void setResponseMessages(IResponseMessages responseMessages)
    {
        this.responseMessages = responseMessages;
    }

    /** 
     * Returns the response-bytes (data bytes concatenated with the 
     * status bytes (SW1 is the most significant byte)).
     *
     * @return the response-bytes
     */
    public Bytes toBytes()
    {
        Bytes result = new Bytes(0, _data.getLength() + 2);
        result.append(_data);
        result.append(getStatusByte1());
        result.append(getStatusByte2());
        return result;
    }

    /** 
     * Returns the Hex-String of the bytes of this object.
     * 
     * @return the Hex-String of the bytes of this object.
     */
    public String toString()
    {
        return toBytes().toString();
    }
}
