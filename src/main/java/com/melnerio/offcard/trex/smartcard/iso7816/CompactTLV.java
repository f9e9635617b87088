package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementation of Compact-TLV in a simplistic way. That is, 1 byte holding
 * the tag (upper 4 bits) and the length (lower 4 bits, up to max 15) followed
 * by arbitrary data for the value.
 * 
 * 
 */
@Deprecated
public final class CompactTLV implements ByteSequence {
    /**
     * bitmask for bit 5 in a byte, mark tag as 'constructed' (and therefore
     * containing sub-tlvdata)
     */
    @Deprecated
    public final static byte CONSTRUCTED = 1 << 5;

    // data items
    private int tag;
    /**
     * Never null after construction and holds 0 to 15 bytes, so the length fits the lower nibble
     * of the single header byte.
     */
    private byte[] value;

    // ... some performance optimizations to avoid repeatedly building
    // the array or recalculating etc.
    private int hash = 0;
    /**
     * Filled lazily by toByteArray(). The value never changes after construction, so the cached
     * encoding stays valid.
     */
    private byte[] tlvdata = null;
    /**
     * 0 means not yet computed. A real encoding always has at least the header byte, so 0 never
     * clashes with a valid length.
     */
    private int tlvlength = 0;
    private int valueOffset = 0;
    



    /**
     * Creates a Compact TLV object with the specified tag and value.
     * 
     * @param tag
     *            tag value, has to be in range [0..F]
     * @param value
     *            Byte array of arbitrary value
     * @throws IllegalArgumentException
     *             If the tag is not in range of [0..F] or the value has an
     *             illegal length.
     */
    @Deprecated
    public CompactTLV(int tag, byte[] value) {
        // The tag must fit the upper nibble of the header byte.
        if (tag < 0 || tag > 15)
            throw new IllegalArgumentException(String.format(
                    "Tag value has to be in range [0..F], but has value %X",
                    tag));
        this.tag = tag;

        // A null value becomes an empty value, which gives a TLV encoded as the single header
        // byte.
        if (value == null) {
            this.value = new byte[0];
        } else if (value.length < 0 || value.length > 15) {
            // The length must fit the lower nibble, so at most 15 value bytes are allowed.
            throw new IllegalArgumentException(String.format(
                    "Length of value has to be in range [0..F], but has value %X",
                    value.length));
        } else {
            // Copied so that later changes to the caller's array cannot alter the cached encoding
            // or hash.
            this.value = Arrays.copyOf(value, value.length);
        }
    }

    /**
     * Creates a Compact TLV object with the specified tag and value.
     * 
     * @param tag
     *            tag value, has to be in range [0..F]
     * @param value
     *            Byte array of arbitrary value
     * @param offset
     *            offset in <code>value</code>
     * @param length
     *            length of data from <code>value[offset]</code>
     * @throws IllegalArgumentException
     *             If the tag is not in range of [0..F] or the value has an
     *             illegal length.
     */
    @Deprecated
    public CompactTLV(int tag, byte[] value, int offset, int length) {
        // The range is copied first and then checked by the delegated constructor, which rejects
        // more than 15 bytes.
        this(tag, Arrays.copyOfRange(value, offset, offset + length));
    }

    /**
     * Creates a Compact TLV object with the specified tag and value.
     * 
     * @param tag
     *            tag value, has to be in range [0..F]
     * @param value
     *            Byte sequence of arbitrary value
     * @throws IllegalArgumentException
     *             If the tag is not in range of [0..F] or the value has an
     *             illegal length.
     */
    @Deprecated
    public CompactTLV(int tag, ByteSequence value) {
        // A null sequence yields an empty value, as a null array does.
        this(tag, value != null ? value.toByteArray() : null);
    }

    /**
     * Creates a Compact TLV object with the specified tag and value.
     * 
     * @param tag
     *            tag value, has to be in range [0..F]
     * @param value
     *            hex string representation of the value (will be converted to a
     *            byte array)
     * @throws IllegalArgumentException
     *             If the tag is not in range of [0..F] or the value has an
     *             illegal length.
     */
    @Deprecated
    public CompactTLV(int tag, String value) {
        this(tag, StringUtil.parseByteArray(value));
    }

    /**
     * Creates a Compact TLV object with the specified tag and value.
     * 
     * @param data
     *            byte array which is directly parsed into one TLV object
     *            (according to its length information)
     * @throws IllegalArgumentException
     *             If <code>data</code> does not contain exactly 1 TLV.
     */
    @Deprecated
    public CompactTLV(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Creates a Compact TLV object with the specified tag and value.
     * 
     * @param data
     *            byte array which is directly parsed into one TLV object
     *            (according to its length information)
     * @param offset
     *            offset in <code>data</code>
     * @param length
     *            length of data from <code>data[offset]</code>
     * @throws IllegalArgumentException
     *             If <code>data[offset..offset+length-1]</code> does not
     *             contain exactly 1 TLV.
     */
    @Deprecated
    public CompactTLV(byte[] data, int offset, int length) {
        // Exactly one TLV is required. 21 05 decodes to tag 2 with value 05, while 10 20 decodes
        // to two empty TLVs and is rejected.
        CompactTLV[] decoded = decode(data, offset, length);
        if (decoded.length != 1) {
            throw new IllegalArgumentException(
                    "cannot decode "
                            + StringUtil.toHexString(Arrays.copyOfRange(data,
                                    offset, offset + length), 2)
                            + " into a single Compact TLV");
        }
        // Only tag and value are taken here; the caches stay unset and are rebuilt on first use.
        tag = decoded[0].tag;
        value = decoded[0].value;
    }

    /**
     * Creates a Compact TLV object with the specified tag and value.
     * 
     * @param data
     *            byte sequence which is directly parsed into one TLV object
     *            (according to its length information)
     * @throws IllegalArgumentException
     *             If <code>data</code> does not contain exactly 1 TLV.
     */
    @Deprecated
    public CompactTLV(ByteSequence data) {
        CompactTLV[] decoded = decode(data);
        if (decoded.length != 1) {
            throw new IllegalArgumentException("cannot decode "
                    + StringUtil.toHexString(data.toByteArray(), 2)
                    + " into a single Compact TLV");
        }
        tag = decoded[0].tag;
        value = decoded[0].value;
        // When data is already a CompactTLV, decode returns that same instance, so its caches can
        // be reused as they are.
        hash = decoded[0].hash;
        tlvdata = decoded[0].tlvdata;
        tlvlength = decoded[0].tlvlength;
        valueOffset = decoded[0].valueOffset;
    }

    /**
     * Creates a Compact TLV object with the specified tag and value.
     * 
     * @param data
     *            hex string which is directly parsed into one TLV object
     *            (according to its length information)
     * @throws IllegalArgumentException
     *             If <code>data</code> does not contain exactly 1 TLV.
     */
    @Deprecated
    public CompactTLV(String data) {
        this(StringUtil.parseByteArray(data));
    }

    /**
     * Returns the tag of this Compact TLV object. The tag is between 0 and 15
     * (= 'F')
     * 
     * @return tag of this Compact TLV Object
     */
    @Deprecated
    public int getTag() {
        return tag;
    }

    /**
     * Returns the value of this Compact TLV object.
     * 
     * @return a copy of the byte array containing the compact TLV object's
     *         value.
     */
    @Deprecated
    public byte[] getValue() {
        // Returns a copy so callers cannot change the bytes behind the cached encoding and hash.
        return Arrays.copyOf(value, value.length);
    }

    /**
     * Returns the value's length of this Compact TLV object.
     * 
     * @return the length of the value
     */
    @Deprecated
    public int getValueLength() {
        return value.length;
    }

    /**
     * encodes the Compact TLV as a byte array corresponding to its tag, length
     * and value.
     * 
     * @return newly created byte array containing the full TLV object: tag,
     *         length and value
     */
    @Override
    @Deprecated
    public byte[] toByteArray() {
        // the encoding is cached; to avoid side effects, callers always
        // get a copy of it
        byte[] result = (tlvdata != null) ? Arrays.copyOf(tlvdata,
                tlvdata.length) : null;
        // Encoding example: tag 4 with value AA BB gives (4 << 4) + 2 = 0x42, so the result is 42
        // AA BB.
        if (result == null) {
            result = new byte[value.length + 1];
            // encode tag and length
            result[0] = (byte) ((tag << 4) + value.length);
            // append value
            System.arraycopy(value, 0, result, 1, value.length);
            // cache data
            tlvdata = Arrays.copyOf(result, result.length);
        }
        return result;
    }

    /**
     * Returns the length of the complete (encoded) TLV object. This is the
     * length of the value plus the length of the combined '<b>T</b>ag' and
     * '<b>L</b>ength' byte
     * 
     * @return the length of this compact TLV object
     */
    @Override
    @Deprecated
    public int getLength() {
        // The encoded length is the value length plus one, e.g. 3 for a two-byte value.
        int result = tlvlength;
        if (result == 0) {
            result = (tlvdata != null) ? tlvdata.length : toByteArray().length;
            tlvlength = result;
        }
        return result;
    }

    @Override
    @Deprecated
    public boolean equals(Object obj) {
        // Two objects are equal when tag and value encode to the same bytes, which keeps this
        // consistent with hashCode().
        return obj instanceof CompactTLV
                && Arrays.equals(toByteArray(),
                        ((CompactTLV) obj).toByteArray());
    }

    @Override
    @Deprecated
    public int hashCode() {
        // 0 doubles as not yet computed, so an encoding whose hash really is 0 is rehashed on
        // every call.
        int h = hash;
        if (h == 0) {
            // hash code is built from the encoded bytes
            for (byte b : toByteArray())
                h = 31 * h + b;
            hash = h;
        }
        return h;
    }

    @Override
    @Deprecated
    public String toString() {
        StringBuilder result = new StringBuilder("CompactTLV[");
        result.append(StringUtil.toHexString(tag, 2));
        result.append('|').append(StringUtil.toHexString(value, 2));
        result.append(']');
        return result.toString();
    }

    /**
     * Decodes all Compact TLV object found in the specified byte array.
     * 
     * @param data
     *            byte array to parse (and decode) for Compact TLV objects
     * @return Array of <code>CompactTLV</code> objects present in
     *         <code>data</code>. The resulting array is empty if
     *         <code>data</code> is <code>null</code> or empty.
     */
    @Deprecated
    public static CompactTLV[] decode(byte[] data) {
        return (data != null) ? decode(data, 0, data.length)
                : new CompactTLV[0];
    }

    /**
     * Decodes all Compact TLV object found in the specified byte array.
     * 
     * @param data
     *            byte array to parse (and decode) for Compact TLV objects
     * @param offset
     *            offset in <code>data</code>
     * @param length
     *            length of data from <code>data[offset]</code>
     * @return Array of <code>CompactTLV</code> objects present in
     *         <code>data</code>. The resulting array is empty if
     *         <code>length</code> is 0.
     */
    @Deprecated
    public static CompactTLV[] decode(byte[] data, int offset, int length) {
        ArrayList<CompactTLV> result = new ArrayList<>();
        decode(result, data, offset, length);
        return result.toArray(new CompactTLV[result.size()]);
    }

    /**
     * Decodes all Compact TLV object found in the specified byte array.
     * 
     * @param data
     *            byte sequence to parse (and decode) for Compact TLV objects
     * @return Array of <code>CompactTLV</code> objects present in
     *         <code>data</code>. The resulting array is empty if
     *         <code>data</code> is <code>null</code> or empty.
     */
    @Deprecated
    public static CompactTLV[] decode(ByteSequence data) {
        CompactTLV[] result;
        if (data == null) {
            result = new CompactTLV[0];
        } else if (data instanceof CompactTLV) {
            // The same instance is returned, not a copy.
            result = new CompactTLV[] { (CompactTLV) data };
        } else {
            result = decode(data.toByteArray());
        }
        return result;
    }

    /**
     * Decodes all Compact TLV object found in the specified hex string.
     * 
     * @param data
     *            hex string to parse (and decode) for Compact TLV objects
     * @return Array of <code>CompactTLV</code> objects present in
     *         <code>data</code>. The resulting array is empty if
     *         <code>data</code> is <code>null</code> or empty.
     */
    @Deprecated
    public static CompactTLV[] decode(String data) {
        return (data != null) ? decode(StringUtil.parseByteArray(data))
                : new CompactTLV[0];
    }

    // ================
    // Helper functions
    // ================

    /**
     * helper function: decode given array into set of TLVs
     */
    @Deprecated
    private static int decode(ArrayList<CompactTLV> result, byte[] data,
    		int offset, int length) {
        // End of the range, exclusive. Each loop pass consumes one header byte plus its value.
        int exclusive = offset + length;
        while (offset < exclusive) {
            // decode tag
            int tag = decodeTag(data, offset);

            // decode length
            int len = decodeLength(data, offset);

            // Step past the header byte to the first value byte.
            offset++;
            // A zero length means the TLV is only the header byte, so nothing further is skipped.
            if (len == 0) {
                // TLV without value
                result.add(new CompactTLV(tag, (byte[]) null));
                continue;
            }
            if (len <= 0)
                throw new IllegalArgumentException(String.format(
                        "Invalid length for Compact TLV %d", len));
            // add the TLV
            result.add(new CompactTLV(tag, data, offset, len));
            offset += len;
        }
        // A value running past the end leaves offset beyond exclusive. For example, 23 01 declares
        // 3 value bytes but only 1 follows, so offset ends at 4 instead of 2.
        if (offset != exclusive) {
            throw new ArrayIndexOutOfBoundsException("last TLV incomplete");
        }
        return offset;
    }

    /**
     * decodes the tag field from the specified byte array
     * 
     * @param data
     *            array with TLV
     * @param offset
     *            offset of T-field in <code>data</code>
     * @return number between 0 and 15 which represents the TLV's tag.
     */
    @Deprecated
    private static int decodeTag(byte[] data, int offset) {
        // Masking with 0xf0 before shifting avoids sign extension, so header 0xA3 gives tag 10,
        // not a negative number.
        return (data[offset] & 0xf0) >> 4;
    }

    /**
     * decodes the length field from the specified byte array
     * 
     * @param data
     *            array with TLV
     * @param offset
     *            offset of T-field in <code>data</code>
     * @return number between 0 and 15 representing the TLV's length.
     */
    @Deprecated
    private static int decodeLength(byte[] data, int offset) {
        // This is the lower nibble, so the result is always 0 to 15; header 0xA3 gives length 3.
        return data[offset] & 0x0f;
    }
}
