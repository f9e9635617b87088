package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a common base for USB descriptors.<br>
 * It inherits from USBResponse which is the base class for all USB response. 
 * Therefore USB responses can be directly transformed to a USB descriptor.<br>
 * This transformation can be done in an explicit way by creating a BaseDescriptor object from an USBResponse.
 * <br>It further provides functionality and fields which are conform for all descriptors illuminating 
 * the requirements for casts.
 */
public class BaseDescriptor extends USBResponse
{
    // ---------------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------------
    /**
     * Length of the complete descriptor (starting with this length field) 
     */
    protected short bLength; // complete length of descriptor (length field itself included)

    /**
     * Descriptor Type identifiying it as device descriptor, interface descriptor,...
     */
    protected short bDescriptorType;

    /**
     * Ellipsis array of USB descriptor fields <br>in order to allow 
     * an transparent access to the single fields by index or dedicated field name.
     */
    protected short[] bData;

    /**
     * Device Speed Field used for specific USB speed descriptors.
     */
    protected short bDeviceSpeed = 0x01;
    
    /**
     * Flag indicating if the content of the descriptor is valid. 
     */
    protected boolean contentValid = true;

    /**
     * Flag indicating if check was already done.
     */
    protected boolean contentCheckDone;   

    /**
     * Lists all error messages during content checking.
     */
    protected List<String> errorMessages;

    // ---------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------
    /**
     * Constructor which takes an USB response object and extracts the descriptor information.
     * This constructor allows an easy cast from USB response to USB descriptor.<br>
     * It even can be used for prasing other USB descriptors like e.g. the string descriptor.
     *  
     * @param response USB response object which is parsed for descriptor information. Does no checking because of speedup.
     */
    public BaseDescriptor(USBResponse response)
    {
        // No content check is done here; validity is evaluated lazily on the first isContentValid
        // call.
        this(response.getScData(), false);
    }

    /**
     * Constructor which takes an SDData object. Similar to the constructor taking an USBResponse.
     *  
     * @param desc SCData object for descriptor Data which has to be parsed.
     */
    public BaseDescriptor(SCData desc)
    {
        this(desc, false);
    }

    /**
     * Constructor which takes an SDData object. Similar to the constructor taking an USBResponse.
     *  
     * @param desc      SCData object for descriptor Data which has to be parsed.
     * @param doCheck   Specifies if content should be checked. May be used for speed up, but saves handling in TestCases.
     */
    protected BaseDescriptor(SCData desc, boolean doCheck)
    {
        super(desc);
        contentCheckDone = false;

        errorMessages = new ArrayList<String>();
        // bData covers the whole received block, one short per byte, with index 0 being the length
        // field.
        bData = desc.toShortArray();

        // Needs at least two bytes. With fewer, getByte fails either on the assertion or with
        // ArrayIndexOutOfBoundsException.
        bLength = getByte(0);
        bDescriptorType = getByte(1);

        // Check device descriptor integrity
        if (doCheck)  contentValid = doContentCheck();
    }

    /**
     * Return the contained length of the descriptor.
     * @return total length of the descriptor (length field itself too) as short
     */
    public short getDescriptorLength()
    {
        return bLength;
    }

    /**
     * Return the type of the descriptor.
     * @return type of descriptor as short value
     */
    public short getDescriptorType()
    {
        return bDescriptorType;
    }

    /**
     * Return if the content of a descriptor matches from an abstract point of view with its structure. 
     * @return true in case of valid structure
     */
    public boolean isContentValid()
    {
        // The check result is cached after the first call. A later addErrorMessage(String) can
        // still clear contentValid.
        if (!contentCheckDone)
        {
            boolean earlierError = !contentValid;
            contentValid = doContentCheck() && !earlierError;
            contentCheckDone = true;
        }

        return contentValid;
    }

    /**
     * Evaluates content checking result
     * 
     * @return contentValid of type boolean
     */
    protected boolean doContentCheck()
    {
        String em = "";
        contentCheckDone = true;
        // The result starts as invalid and is set valid only if the length matches. Each call
        // appends another message on mismatch.
        contentValid = false;

        // Example: bLength 9 with 9 received bytes passes, while bLength 9 with 18 bytes fails.
        if (bLength == bData.length)
        {
            contentValid = true;
        }
        else
        {
            em = String.format("Length check error: bLength(0x%04X) != bData.length(0x%04X)", bLength, bData.length);
            errorMessages.add(em);
        }

        return contentValid;
    }

    /**
     * Check if 'bLength' and the actual length of the data are equal.
     * @return true if 'bLength' and the actual length of the data are equal
     */
    public boolean lengthCheck()
    {
        return (bLength == bData.length);
    }

    /**
     * retrieve the value of a byte at a specific index of the descriptor.
     * @param index index of the byte within the possible range [0:length-1]
     * @return value of byte at index as short
     */
    public short getByte(int index)
    {
        short value = 0;
        // The assertion is active only with -ea. Without it an out-of-range index fails with
        // ArrayIndexOutOfBoundsException, and a negative index is not covered by the assertion.
        // The message reports index+1.
        assert (index < bData.length) : "Descriptor GetByte Error: index=" + (index + 1) + " allowed Len=" + bData.length;
        value = bData[index];

        return value;
    }

    /**
     * retrieve the value of a unsigned short (16 bit) at a specific index of the descriptor.
     * <br> The byte at index+1 is taken as MSB Value, the byte at the given index is taken as LSB Value.
     * @param index index of the LSB byte within the possible range [0:length-1] of the descriptor
     * @return value of unsigned 16bit short value as word value of type int
     */
    public int getShort(int index)
    {
        int unsignedShort = 0;

        // Both index and index+1 must be in range, e.g. a 9-byte descriptor allows index 0 to 7.
        if (index < (bData.length - 1))
        {
            short highByte = bData[index + 1];
            short lowByte = bData[index];
            // Little endian: 0x34 at index and 0x12 at index+1 give 0x1234.
            unsignedShort = (highByte << 8) | lowByte;
        }
        else
        {
            throw new RuntimeException("Descriptor GetShort Error: index=" + (index + 1) + " allowed Len=" + (bData.length - 1));
        }

        return unsignedShort;
    }

    /**
     * Read a 32 Bit unsigned integer value from the descriptor.<br>
     * The value is returned as long, but is always unsigned!!
     * 
     * @param index     index of the first byte of the value within descriptor range from 0 to lenght-1
     * @return          32 Bit value as long
     */
    public long getInt(int index)
    {
        long unsignedInt = 0;

        // Four bytes from index must be present, e.g. a 9-byte descriptor allows index 0 to 5.
        if (index < (bData.length - 3))
        {
            int highWord = getShort(index + 2);
            int lowWord = getShort(index);
            // The cast to long before shifting keeps the result positive. As an int, 0xFFFF << 16
            // would be negative. Example: 0x5678 at index and 0x1234 at index+2 give 0x12345678.
            unsignedInt = ((long) highWord << 16) | lowWord;
        }
        else
        {
            throw new RuntimeException("Descriptor GetInt Error: index=" + (index + 1) + " allowed Len=" + (bData.length - 3));
        }

        return unsignedInt;
    }

    /**
     * Evaluates and returns the high byte from a 16bit value.
     * 
     * @param value value of type int for which the high byte has to be extracted
     * @return the high byte of type short
     */
    protected short getHighByte(int value)
    {
        return USBUtil.getHighByte(value);
    }

    /**
     * Evaluates and returns the low byte from a 16bit value.
     *     
     * @param value value of type int for which the low byte has to be extracted
     * @return the low byte of type short
     */
    protected short getLowByte(int value)
    {
        return USBUtil.getLowByte(value);
    }

    /**
     * Delegate to USBUtil.byte2hex
     * @see USBUtil#byte2hex(short)
     * @param value as short to print as hex
     * @return Hex String
     */
    public String byte2hex(short value)
    {
        return USBUtil.byte2hex(value);
    }

    /**
     * Delegate to USBUtil.short2hex
     * @see USBUtil#short2hex(int)
     * @param value as int to print as hex
     * @return Hex String
     */
    public String short2hex(int value)
    {
        return USBUtil.short2hex(value);
    }

    /**
     * Delegate to USBUtil.int2hex
     * @see USBUtil#int2hex(long)
     * @param value as long to print as hex
     * @return Hex String
     */
    public String int2hex(long value)
    {
        return USBUtil.int2hex(value);
    }        

    /**
     * Transforms data to a string.
     * 
     * @return String of data as string
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bData.length; i++)
        {
            // Each byte is written as two uppercase hex digits followed by a space.
            sb.append(String.format("%02X ", bData[i]));
        }

        return sb.toString();
    }

    /**
     * Gets the printable representation of the content
     * 
     * @return printable as String
     */
    public String getPrintable()
    {
        StringBuilder sb = new StringBuilder(512);
        sb.append("\n    === BASE DESCRIPTOR ===");

        sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
        sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
        sb.append("\n    Data = " + toString());

        return sb.toString();
    }

    /**
     * Adds an error message to the list of messages.
     * 
     * @param message message of type String to add
     */
    public void addErrorMessage(String message)
    {
        // Adding a single message also marks the descriptor invalid.
        contentValid = false;
        errorMessages.add(message);
    }

    /**
     * Adds an error message to the list of messages
     * 
     * @param messages list of Strings of messages to add
     */
    public void addErrorMessage(List<String> messages)
    {
        // Unlike the single-message overload, this one leaves contentValid unchanged.
        errorMessages.addAll(messages);
    }

    /**
     * Returns the list of error messages found during content checking.
     * 
     * @return list of error messages
     */
    public List<String> getErrorMessageList()
    {
        // Returns the live list, not a copy.
        return errorMessages;
    }

    /**
     * Obtains all error messages as a single string.
     * 
     * @return human readable string of all found errors 
     */
    public String getErrorMessages()
    {
        java.lang.StringBuffer sb = new java.lang.StringBuffer();

        for (String m : errorMessages)
        {
            // Entries starting with ", " are output of a nested getErrorMessages call, as added by
            // ConfigurationDescriptor for sub descriptors. They are appended unchanged so they do
            // not get a second prefix.
            if (m.startsWith(", "))
            {
                sb.append(m);
            }
            else
            {
                sb.append(", \n   ==> " + m);
            }
        }

        return sb.toString();
    }
}
