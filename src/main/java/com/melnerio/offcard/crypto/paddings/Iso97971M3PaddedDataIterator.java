package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

/**
 * ISO/IEC 9797-1 padding method 3: a leading block holding the bit length of
 * the data, followed by the data padded with zeros. Zero length input data is
 * handled as the length block followed by a block of all zeroes.
 */
public class Iso97971M3PaddedDataIterator extends PaddedDataIterator {
    /** @see PaddedDataIterator#PaddedDataIterator(String) */
    public Iso97971M3PaddedDataIterator(String padding) {
        super(padding);
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#getEnginePadding() */
    public String getEnginePadding() {
        // Padding is added here, so the cipher engine must not pad again.
        return "NoPadding";
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#init(com.melnerio.offcard.util.Bytes, int) */
    public void init(Bytes data, int blockSize) {
        _current = -1;
        long dataBitLength = 0;
        if (data != null) {
            // Bit length is computed as a long, so lengths above 2^28 bytes do not overflow an int
            // shift.
            dataBitLength = ((long)data.getLength()) << 3;
        }
        // The length field is at most 8 bytes (a long), right-aligned in the block. At block size
        // 16 it fills bytes 8 to 15; at block size 8 it fills the whole block.
        int lengthSize = Math.min(blockSize, 8);
        Bytes ld = new Bytes(blockSize).setLong(blockSize - lengthSize, dataBitLength, lengthSize);
        if (data == null || data.isEmpty()) {
            // Null or empty data gives the length block (value 0) plus one zero block.
            _blocks = new Bytes[] { ld, new Bytes(blockSize) };
        } else {
            // Same zero padding as method 1, after the length block.
            int paddingSize = (blockSize - data.getLength() % blockSize) % blockSize;
            if (paddingSize > 0) {
                _blocks = new Bytes[] { ld, data, new Bytes(paddingSize) };
            } else {
                _blocks = new Bytes[] { ld, data };
            }
        }
    }
}
