package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

/**
 * No padding is handled, the input is returned as one block.
 */
public class NullPaddedDataIterator extends PaddedDataIterator {
    /** @see PaddedDataIterator#PaddedDataIterator(String) */
    public NullPaddedDataIterator(String padding) {
        super(padding);
        // The single slot is allocated once; init only replaces its contents.
        _blocks = new Bytes[1];
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#getEnginePadding() */
    public String getEnginePadding() {
        // Unlike the ISO iterators, the specifier itself is handed to the cipher engine, which
        // then does the padding.
        return _padding;
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#init(com.melnerio.offcard.util.Bytes, int) */
    public void init(Bytes data, int blockSize) {
        // blockSize is ignored. Null data still gives one block, and next() then returns null.
        _blocks[0] = data;
        _current = -1;
    }
}
