/*
 * Encodes and decodes BER lengths in definite form. Values 0..127 take one byte. Larger values
 * take a byte 0x80|n followed by n big-endian value bytes, with n from 1 to 4. The single shared
 * instance is created on the first getInstance call.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

public class BerLengthCodec extends LengthCodec {
    /** Singleton instance. */
    private static BerLengthCodec _instance;

    /**
     * Obtains the sole instance of this class.
     * 
     * @return the instance
     */
    public static BerLengthCodec getInstance() {
        if (_instance == null) {
            _instance = new BerLengthCodec();
        }

        return _instance;
    }

    /**
     * @see ILengthCodec#getLengthSize(int)
     */
    public int getLengthSize(int length) {
        int size = 0;

        // Each step adds one value byte after the 0x80|n prefix. For example, 200 needs 2 bytes
        // and 0x12345 needs 4.
        if (length < 0) {
            throw new InvalidDataException("Negative length");
        } else if (length <= 0x7F) {
            size = 1;
        } else if (length <= 0xFF) {
            size = 2;
        } else if (length <= 0xFFFF) {
            size = 3;
        } else if (length <= 0xFFFFFF) {
            size = 4;
        } else {
            size = 5;
        }

        return size;
    }

    /**
     * @see ILengthCodec#getMaxLength()
     */
    public int getMaxLength() {
        return Integer.MAX_VALUE;
    }

    /**
     * @see ILengthCodec#lengthFromBytes(Bytes, int[])
     */
    public int lengthFromBytes(Bytes bytes, int[] index) {
        int length = 0;
        int offset = index[0];

        int firstByte = bytes.get(offset++);
        // The short form holds the length directly. Otherwise the low seven bits give the number
        // of following bytes. An n of 0 (the indefinite form) or more than 4 would not fit an int,
        // so both are rejected.
        if (firstByte <= 0x7F) {
            length = firstByte;
        } else {
            int n = firstByte & 0x7F;
            if ((n == 0) || (n > 4)) {
                throw new InvalidDataException("unsupported length encoding");
            }

            for (int i = 0; i < n; i++) {
                int nextByte = bytes.get(offset++);
                length <<= 8;
                length |= nextByte;
            }

            // With four value bytes and the top bit set, such as 84 80 00 00 00, the shift leaves
            // a negative int, so lengths above Integer.MAX_VALUE are rejected here.
            if (length < 0) {
                throw new InvalidDataException("unsupported length encoding");
            }
        }

        // index[0] is advanced only after a successful parse, so the caller continues at the byte
        // after the length.
        index[0] = offset;
        return length;
    }

    /**
     * @see ILengthCodec#lengthIntoBytes(int, Bytes, int)
     */
    public int lengthIntoBytes(int length, Bytes bytes, int index) {
        int size = getLengthSize(length);

        int offset = index;
        // The range is checked before the first write, so a short buffer fails without being
        // partly overwritten.
        bytes.assertRange(offset, size);

        if (size == 1) {
            bytes.set(offset++, length & 0x7F);
        } else {
            bytes.set(offset++, 0x80 | (size - 1));

            // Writes the most significant byte first. For example, 0x1234 has size 3 and gives 82
            // 12 34, and the returned offset is index + 3.
            for (int count = (size - 2); count >= 0; count--) {
                bytes.set(offset++, (length >>> (count * 8)) & 0xFF);
            }
        }

        return offset;
    }

    /**
     * @see ILengthCodec#lengthToBytes(int)
     */
    public Bytes lengthToBytes(int length) {
        int size = getLengthSize(length);

        Bytes bytes = new Bytes(0, size);
        if (size == 1) {
            bytes.append(length & 0x7F);
        } else {
            bytes.append(0x80 | (size - 1));

            for (int count = (size - 2); count >= 0; count--) {
                bytes.append((length >>> (count * 8)) & 0xFF);
            }
        }

        return bytes;
    }
}
