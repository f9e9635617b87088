/*
 * Represents a compact TLV element whose single header byte holds a 4-bit tag in the high nibble
 * and a value length of 0..15 in the low nibble. create decodes one element at a cursor held in a
 * one-element array and advances that cursor, and createTlvs repeats this over a byte range.
 * toBytes and getHeader rebuild the header byte from the tag and the current value length. Values
 * are taken with getMid and restricted to 15 bytes.
 */
package com.melnerio.offcard.util;

import java.util.ArrayList;
import java.util.List;

public class CompactTlv
{
    private static final BytesLengthRestriction _compactRestriction = new BytesLengthRestriction(
        0, 15, /* continuous */true);

    /**
     * index[0] is an in/out cursor. Example: header byte 0x73 yields tag 7 and length 3, and the
     * cursor moves 4 past the header position. The value range is checked by assertRange inside
     * setValue.
     */
    public static CompactTlv create(Bytes tlv, int[] index)
    {
        tlv.assertRange(index[0], 1);
        int tag = tlv.get(index[0]) >>> 4;
        int length = tlv.get(index[0]) & 0xF;

        CompactTlv compactTlv = new CompactTlv(tag, tlv, index[0] + 1, length);
        index[0] += 1 + length;

        return compactTlv;
    }

    public static CompactTlv[] createTlvs(Bytes bytes, int index, int length)
    {
        if (bytes == null)
            return new CompactTlv[0];

        List<CompactTlv> tlvs = new ArrayList<CompactTlv>();

        int[] offset = new int[]
        { index };
        length = bytes.assertRange(index, length);
        // Decodes elements back to back until the cursor reaches the end of the range. An element
        // whose value runs past the end raises IndexOutOfBoundsException instead of being kept,
        // and null bytes give an empty array.
        while (offset[0] < index + length)
        {
           CompactTlv tlv = create(bytes, offset);
            if (offset[0] > index + length)
                throw new IndexOutOfBoundsException();
            else
                tlvs.add(tlv);
        }
        return tlvs.toArray(new CompactTlv[tlvs.size()]);
    }

    private int _tag;
    private Bytes _value;

    public CompactTlv(int tag)
    {
        this(tag, null);
    }

    public CompactTlv(int tag, Bytes value)
    {
        setTag(tag);
        setValue(value);
    }

    public CompactTlv(int tag, Bytes value, int index, int length)
    {
        setTag(tag);
        setValue(value, index, length);
    }

    public Bytes getHeader()
    {
        return new Bytes(1).assign((_tag << 4) | getLength());
    }

    public int getLength()
    {
        return _value.getLength();
    }

    public int getTag()
    {
        return _tag;
    }

    public Bytes getValue()
    {
        return _value;
    }

    public void setTag(int tag)
    {
        if (tag < 0 || tag > 15)
            throw new IllegalArgumentException("tag number out of range");
        _tag = tag;
    }

    public void setValue(Bytes value)
    {
        // Delegates with index 0 and length -1, leaving assertRange to settle the length used.
        this.setValue(value, 0, -1);
    }

    public void setValue(Bytes value, int index, int length)
    {
        if (value == null)
        {
            _value = new Bytes().setRestriction(_compactRestriction);
            return;
        }
        // assertRange validates the range and returns the length to use; more than 15 bytes cannot
        // fit the length nibble.
        length = value.assertRange(index, length);
        if (length > 15)
            throw new IllegalArgumentException("value length out of range");
        _value = value.getMid(index, length).setRestriction(_compactRestriction);
    }

    public Bytes toBytes()
    {
        // note: value length must be below 16 => we need only one byte for
        // encoding the length
        Bytes tlv = new Bytes(1 + getLength());
        // Example: tag 5 with 2 value bytes gives header 0x52 followed by the value.
        tlv.set(0, (_tag << 4) | getLength());
        tlv.set(1, _value);
        return tlv;
    }

    public PrimitiveTlv toTlv()
    {
        return new PrimitiveTlv(new Tag(_tag, 1, false), (Bytes)_value.clone());
    }

}
