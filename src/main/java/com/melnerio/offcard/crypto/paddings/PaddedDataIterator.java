package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.crypto.CipherTransformation;
import com.melnerio.offcard.util.Bytes;

import java.util.NoSuchElementException;

/**
 * Basic implementation of {@link IPaddedDataIterator}. Examples of usage are:
 * <pre>
 * 		IPaddedDataIterator it = PaddedDataIterator.create("ISO9797-1M2Padding");
 * 		it.init(new Bytes("1122334455667788"), 8);
 * 		assert(it.hasNext() == true);
 * 		assert(it.next().equals(new Bytes("1122334455667788")));
 * 		assert(it.hasNext() == true);
 * 		assert(it.next().equals(new Bytes("8000000000000000")));
 * 		assert(it.hasNext() == false);
 * </pre>
* 		or
* <pre>
* 		IPaddedDataIterator it = PaddedDataIterator.create("ISO9797-1M1Padding");
* 		it.init(null, 8);
 * 		assert(it.hasNext() == true);
 * 		assert(it.next().equals(new Bytes("0000000000000000")));
* 		assert(it.hasNext() == false);
* </pre>
 */
public abstract class PaddedDataIterator implements IPaddedDataIterator {
    /** The padding specifier */
    protected String _padding;
    /** The padded data blocks */
    protected Bytes[] _blocks;
    /** Index of the block last returned, -1 before the first */
    protected int _current = -1;

    /**
     * Factory, return an {@link IPaddedDataIterator} representing the specified padding.
     *
     * @param padding the padding specifier
     * @return the iterator
     */
    public static IPaddedDataIterator create(String padding) {
        // Only the padding part of the specifier is parsed. Anything not matching the three ISO
        // names falls back to the pass-through iterator.
        CipherTransformation trafo = new CipherTransformation(null,	null, padding);
        if (trafo.isPadding("ISO9797-1M1Padding")) {
            return new Iso97971M1PaddedDataIterator(padding);
        } else if (trafo.isPadding("ISO9797-1M2Padding")) {
            return new Iso97971M2PaddedDataIterator(padding);
        } else if (trafo.isPadding("ISO9797-1M3Padding")) {
            return new Iso97971M3PaddedDataIterator(padding);
        }
        return new NullPaddedDataIterator(padding);
    }

    /**
     * Store the padding specifier.
     *
     * @param padding the padding specifier
     */
    protected PaddedDataIterator(String padding) {
        _padding = padding;
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#hasNext() */
    public boolean hasNext() {
        // The ISO iterators have no blocks until init is called, so hasNext is false before that.
        if (_blocks == null) {
            return false;
        }
        // _current starts at -1, so a fresh init reports blocks 0 to length - 1.
        return (_current < _blocks.length - 1);
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#next() */
    public Bytes next() throws NoSuchElementException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Pre-increment: _current always holds the index of the block last returned.
        return _blocks[++_current];
    }

    /** @see com.melnerio.offcard.crypto.paddings.IPaddedDataIterator#getPadding() */
    public String getPadding() {
        return _padding;
    }
}
