package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

/**
 * ISO/IEC 7816-4 and ISO/IEC 9797-1 padding method 2: pad with "80" and
 * if necessary zeroes. Zero length input data is handled as a fully padded
 * block of "80" followed by zeroes.
 */
public class Iso97971M2PaddedDataIterator extends PaddedDataIterator {
    /** @see PaddedDataIterator#PaddedDataIterator(String) */
    public Iso97971M2PaddedDataIterator(String padding) {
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
        if (data == null || data.isEmpty()) {
            // Null or empty data yields one block of 0x80 followed by zeroes.
            _blocks = new Bytes[] { new Bytes(blockSize).set(0, 0x80) };
        } else {
            // Always at least one padding byte: 10 bytes at block size 8 gives 6 bytes (80 00 00
            // 00 00 00), 16 bytes gives a full 8-byte pad block.
            int paddingSize = blockSize - data.getLength() % blockSize;
            _blocks = new Bytes[] { data, new Bytes(paddingSize).set(0, 0x80) };
        }
    }
}
