package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A component of a CAP file as raw bytes: the tag, the data after the three-byte header (tag,
 * two-byte size) and the CAP format version.
 */
public abstract class Component
{
    /** component tag */
    protected final byte tag;
    /** component data after tag and size */
    protected final byte[] data;
    /** CAP file format version */
    protected final Version version;

    Component(byte[] component, Version format)
    {
        if (component.length < 3)
            throw new ComponentCorruptException("component shorter than its header");
        int size = ((component[1] & 255) << 8) | (component[2] & 255);
        if (component.length < size + 3)
            throw new ComponentCorruptException("component of tag " + component[0] + " is truncated (size " + size + ", " + (component.length - 3) + " bytes present)");
        tag = component[0];
        data = Arrays.copyOfRange(component, 3, 3 + size);
        version = format;
    }

    /**
     * Creates the component for the given bytes (tag, size, data); its class follows the tag, tags
     * without a class of their own (header, applet, custom components) get a plain component.
     *
     * @param component the component as stored in the CAP file
     * @param format the CAP file format version
     * @return the component
     * @throws ComponentCorruptException if the bytes do not form a valid component
     */
    public static Component create(byte[] component, Version format)
    {
        switch (component.length > 0 ? component[0] : -1)
        {
            case 2: return new DirectoryComponent(component, format);
            case 4: return new ImportComponent(component, format);
            case 5: return new ConstantPoolComponent(component, format);
            case 6: return new ClassComponent(component, format);
            case 7: return new MethodComponent(component, format);
            case 8: return new StaticFieldComponent(component, format);
            case 9: return new RefLocationComponent(component, format);
            case 10: return new ExportComponent(component, format);
            case 11: return new DescriptorComponent(component, format);
            case 12:
            case (byte)0xDB: return new DebugComponent(component, format);
            default: return new Component(component, format) { };
        }
    }

    public final byte getTag()
    {
        return tag;
    }

    public final int getUnsignedByte(int offset)
    {
        return data[offset] & 255;
    }

    public final int getUnsignedShort(int offset)
    {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    public final byte[] getBytes(int offset, int length)
    {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /**
     * Reads a string stored as a two-byte length followed by that many UTF-8 bytes.
     *
     * @param offset offset of the length in the data
     * @return the string
     * @throws IOException if the bytes are no valid UTF-8 or exceed the data
     */
    public final String getUTF8(int offset) throws IOException
    {
        int length = getUnsignedShort(offset);
        if (offset + 2 + length > data.length)
            throw new IOException("string at offset " + offset + " exceeds the component");
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(data, offset + 2, length)).toString();
    }

    /**
     * @return the component as stored in the CAP file: tag, size, data
     */
    public byte[] toByteArray()
    {
        byte[] result = new byte[data.length + 3];
        result[0] = tag;
        result[1] = (byte)(data.length >> 8);
        result[2] = (byte)data.length;
        System.arraycopy(data, 0, result, 3, data.length);
        return result;
    }

    /**
     * @return the length of {@link #toByteArray()}
     */
    public int getLength()
    {
        return data.length + 3;
    }
}
