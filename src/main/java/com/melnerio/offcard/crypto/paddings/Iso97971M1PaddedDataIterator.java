package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

/**
 * ISO/IEC 9797-1 padding method 1: pad with zeros up to the next block
 * boundary (no padding when the data length is a multiple of the block size).
 * Zero length input data is handled as a fully padded block of all zeroes.
 */
public class Iso97971M1PaddedDataIterator extends PaddedDataIterator {
    /** @see PaddedDataIterator#PaddedDataIterator(String) */
    public Iso97971M1PaddedDataIterator(String padding) {
        // Keeps the padding specifier so getPadding() can report it.
        super(padding);
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#getEnginePadding() */
    public String getEnginePadding() {
        // Padding is added here, block by block, so the cipher engine must not pad again.
        return "NoPadding";
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#init(com.melnerio.offcard.util.Bytes, int) */
    public void init(Bytes data, int blockSize) {
        _current = -1;
        if (data == null || data.isEmpty()) {
            // Null or empty data still yields one block, all zeroes and blockSize long.
            _blocks = new Bytes[] { new Bytes(blockSize) };
        } else {
            // The outer modulo gives 0 for whole blocks: 10 bytes at block size 8 gives 6 zero
            // bytes, 16 bytes gives none.
            int paddingSize = (blockSize - data.getLength() % blockSize) % blockSize;
            if (paddingSize > 0) {
                _blocks = new Bytes[] { data, new Bytes(paddingSize) };
            } else {
                _blocks = new Bytes[] { data };
            }
        }
    }
}
