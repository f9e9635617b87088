package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

/**
 * Length encoded in exactly one byte, so lengths range from 0 to 255.
 */
public class ByteLengthCodec extends LengthCodec {
    /** Singleton instance. */
    private static ByteLengthCodec _instance;

    /**
     * Obtains the sole instance of this class.
     * 
     * @return the instance
     */
    public static ByteLengthCodec getInstance() {
        if (_instance == null) {
            _instance = new ByteLengthCodec();
        }

        return _instance;
    }

    /**
     * Asserts a valid length.
     * 
     * @param length the length to check
     * @exception InvalidDataException if the length is not valid
     */
    private void assertLength(int length) {
        // Any length outside 0 to 255 is rejected before anything is written.
        if ((length < 0) || (length > 0xFF)) {
            throw new InvalidDataException("specified value out of range");
        }
    }

    /**
     * @see ILengthCodec#getLengthSize(int)
     */
    public int getLengthSize(int length) {
        assertLength(length);

        return 1;
    }

    /**
     * @see ILengthCodec#getMaxLength()
     */
    public int getMaxLength() {
        return 255;
    }

    /**
     * @see ILengthCodec#lengthFromBytes(Bytes, int[])
     */
    public int lengthFromBytes(Bytes bytes, int[] index) {
        // The read value is not range-checked. index[0] always advances by one byte.
        int length = bytes.get(index[0]);
        index[0]++;

        return length;
    }

    /**
     * @see ILengthCodec#lengthIntoBytes(int, Bytes, int)
     */
    public int lengthIntoBytes(int length, Bytes bytes, int index) {
        assertLength(length);

        bytes.set(index, length);

        // Returns the offset after the single length byte.
        return index + 1;
    }

    /**
     * @see ILengthCodec#lengthToBytes(int)
     */
    public Bytes lengthToBytes(int length) {
        assertLength(length);

        return new Bytes(1).set(0, length);
    }
}
