/*
 * Rebuilds the directory component as a tag, a two-byte big-endian size and the stored data. It
 * can zero fixed byte pairs, or drop a Java Card 2.1 debug entry, when the descriptor or debug
 * component is excluded. setAdjustSizes sets the flags read by both toByteArray and getLength, so
 * it must run before them for adjustments to apply. getLength subtracts the same thirteen bytes
 * that toByteArray removes with the debug entry.
 */
package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

import java.util.Arrays;

public final class DirectoryComponent
    extends Component
{
    private boolean adjustDescriptor;
    private boolean adjustDebug = false;
    
    DirectoryComponent(byte[] component, Version format)
    {
        super(component, format);
        adjustDescriptor = false;
    }

    /**
     * The flags are inverted, so setAdjustSizes(false, true) enables only the descriptor
     * adjustment.
     */
    public void setAdjustSizes(boolean withDescriptor, boolean withDebug)
    {
        adjustDescriptor = !withDescriptor;
        adjustDebug = !withDebug;
    }

    @Override
    public final byte[] toByteArray()
    {
        int size = data.length;

        byte[] result = new byte[size+3];
        result[0] = tag;
        result[1] = (byte)(size >> 8);
        result[2] = (byte)size;
        System.arraycopy(data, 0, result, 3, size);

        // Without a descriptor, output bytes 23 and 24 are zeroed; the length check skips arrays
        // too short to hold them.
        if (adjustDescriptor && (result.length > 24))
        {
            result[23] = (byte)0;
            result[24] = (byte)0;
        } 
        
        if (adjustDebug)
        {
        	// Versions compatible with 2.2 zero bytes 25 and 26 in place, while 2.1 removes a
        	// whole entry and shrinks the array.
        	if (version.isCompatibleWith(Version.JAVA_CARD_2_2))
        	{
                if (result.length > 26)
                {
                    result[25] = (byte)0;
                    result[26] = (byte)0;
                } 
        	}
        	else if (version.equals(Version.JAVA_CARD_2_1))
        	{
        		//only in JavaCard2.1
        		if (result.length > 33)
        		{
            		// Output byte 33 holds the entry count, and entries begin at 34, each being
            		// four bytes plus the length at offset+3.
            		int count = result[33]&255;
                    int offset = 34;
                    for (int i = 0; i < count; i++)
                    {
                    	if (result[offset] == (byte)0xDB && 
                    		result[offset+3] == DebugComponent.JC21_DEBUG_COMPONENT_AID.length &&
                    		Arrays.equals(getBytes(offset+1, DebugComponent.JC21_DEBUG_COMPONENT_AID.length), DebugComponent.JC21_DEBUG_COMPONENT_AID))
                    	{
                    		// A matching entry is 4+9 = 13 bytes; the tail is shifted over it so
                    		// the array shrinks by 13.
                    		int dbglen = 4+DebugComponent.JC21_DEBUG_COMPONENT_AID.length;
                    		byte[] tmp = Arrays.copyOf(result, result.length-dbglen);
                    		System.arraycopy(result, offset+dbglen, tmp, offset, result.length-(offset+dbglen));
                    		// The count drops by one and the size is rewritten at bytes 1-2 and
                    		// 5-6, e.g. size 40 becomes 27.
                    		tmp[33]--;
                    		size -= dbglen;
                    		tmp[1] = (byte)(size >> 8);
                    		tmp[2] = (byte)size;
                    		tmp[5] = (byte)(size >> 8);
                    		tmp[6] = (byte)size;
                    		result = tmp;
                    		break;
                    	}
                    	offset += 4+result[offset+3];
                    }
        		}
        	}
        }
        
        return result;
    }
    
    @Override
    public final int getLength()
    {
        // Adds three for the tag and the two size bytes.
        int result = data.length+3;
        
        if (adjustDebug && version.equals(Version.JAVA_CARD_2_1))
        {
        	//only in JavaCard2.1
        	if (data.length > 30)
        	{
        		// Data index 30 is output index 33, offset by the three-byte prefix that
        		// toByteArray adds.
        		int count = data[30]&255;
                int offset = 31;
                for (int i = 0; i < count; i++)
                {
                	if (data[offset] == (byte)0xDB && 
                		data[offset+3] == DebugComponent.JC21_DEBUG_COMPONENT_AID.length &&
                		Arrays.equals(getBytes(offset+4, DebugComponent.JC21_DEBUG_COMPONENT_AID.length), DebugComponent.JC21_DEBUG_COMPONENT_AID))
                	{
                		result -= 4+DebugComponent.JC21_DEBUG_COMPONENT_AID.length;
                		break;
                	}
                	offset += 4+data[offset+3];
                }
        	}
        }
        
        return result;
    }
}
