/*
 * Parses a debug component at construction. An optional AID prefix is validated and skipped, then
 * the string table is read. The package name is resolved from the table by an index stored right
 * after it. Any corrupt AID or string data surfaces as ComponentCorruptException.
 */
package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;

public final class DebugComponent
    extends Component
{
    /**
     * Expected AID bytes, also matched by DirectoryComponent when it removes a debug entry.
     */
    final static byte[] JC21_DEBUG_COMPONENT_AID = { (byte)0xA0, (byte)0x00, (byte)0x00, 0x00, (byte)0x62, (byte)0x03, (byte)0x05, (byte)0x01, (byte)0x01 };

    private final String[] strings;
    private final String packageName;

    DebugComponent(byte[] component, Version format)
    {
        super(component, format);

        int offset = 0;
        // A leading 0xDB byte selects the prefixed form, so only then is the AID checked and
        // skipped.
        if(component[0] == (byte)0xDB)
        {
            //validate and skip the component's AID
            if(getUnsignedByte(0) != JC21_DEBUG_COMPONENT_AID.length)
                throw new ComponentCorruptException("debug component's component AID has incorrect length (is "+getUnsignedByte(0)+", should be "+JC21_DEBUG_COMPONENT_AID.length+')');
            if(!Arrays.equals(getBytes(1, JC21_DEBUG_COMPONENT_AID.length), JC21_DEBUG_COMPONENT_AID))
                throw new ComponentCorruptException("debug component's component AID "+StringUtil.toHexString(getBytes(1, JC21_DEBUG_COMPONENT_AID.length), 2)+" is not "+StringUtil.toHexString(JC21_DEBUG_COMPONENT_AID, 2));
            // Skips twelve bytes: three plus the nine AID bytes.
            offset += 3+JC21_DEBUG_COMPONENT_AID.length;
        }

        try
        {
            // The table starts with an unsigned short giving the number of strings.
            strings = new String[getUnsignedShort(offset)];
            offset += 2;
            for(int i = 0; i < strings.length; i++)
            {
                strings[i] = getUTF8(offset);
                // Each entry is a two-byte length plus that many bytes, so a length of 5 advances
                // the offset by 7.
                offset += getUnsignedShort(offset)+2;
            }
        }
        catch(IOException ioe)
        {
            throw new ComponentCorruptException("debug component's string table is corrupt", ioe);
        }

        // The unsigned short after the table indexes into strings; an index past the table throws
        // ArrayIndexOutOfBoundsException.
        packageName = strings[getUnsignedShort(offset)];
    }

    public final String getPackageName()
    {
        return packageName;
    }
}
