package com.melnerio.offcard.crypto.paddings;

import com.melnerio.offcard.util.Bytes;

import java.util.NoSuchElementException;

/**
 * Iterator to provide data in two non-overlapping ranges. The length of the
 * first range is given (in bytes), the length of the second is determined by
 * the padded data.
 */
public class TwoRangeDataIterator {
    private Bytes.Range _buffer;
    private int _current = 0;
    /**
     * Shared with the caller. init on this object re-inits the padding iterator.
     */
    IPaddedDataIterator _paddingIterator;
    private int _rangeSize;

    /**
     * Construct the two range padded data object.
     *
     * @param paddingIterator the padding iterator to use
     * @param rangeSize the length of the first range
     */
    public TwoRangeDataIterator(IPaddedDataIterator paddingIterator, int rangeSize) {
        _rangeSize = rangeSize;
        _paddingIterator = paddingIterator;
    }

    /**
     * @return true if there are more blocks in the first range, else false
     */
    public boolean hasNextFirst() {
        // The first range ends once exactly _rangeSize bytes have been handed out.
        if (_current >= _rangeSize) {
            return false;
        }
        return _paddingIterator.hasNext();
    }

    /**
     * @return true if there are more blocks in the second range, else false
     */
    public boolean hasNextSecond() {
        // The second range starts only after the first range is full. If the data never reaches
        // _rangeSize, this stays false.
        if (_current < _rangeSize) {
            return false;
        }
        // A split-off remainder is returned before the padding iterator is asked again.
        if (_buffer != null) {
            return true;
        }
        return _paddingIterator.hasNext();
    }

    /**
     * @see IPaddedDataIterator#init(Bytes, int)
     */
    public void init(Bytes data, int blockSize) {
        // Reset both the counter and any leftover split, or a remainder from the previous data
        // would leak into the new run.
        _current = 0;
        _buffer = null;
        _paddingIterator.init(data, blockSize);
    }

    /**
     * @return the next block in the first range
     * @throws NoSuchElementException if no more blocks in the first range
     */
    public Bytes.Range nextFirst() {
        if (!hasNextFirst()) {
            throw new NoSuchElementException();
        }
        Bytes data = _paddingIterator.next();
        // Example: rangeSize 10 and 8-byte blocks. The first block fits (_current 8); the second
        // exceeds 10, so 2 bytes go to the first range and 6 are buffered.
        if (_current + data.getLength() <= _rangeSize) {
            _current += data.getLength();
            return new Bytes.Range(data, true);
        } else {
            // Split the block at the range boundary, keep the rest for the second range
            int length = _rangeSize - _current;
            _current = _rangeSize;
            // Holds the bytes of this block from offset length onward.
            _buffer = new Bytes.Range(data, length, -1, true);
            return new Bytes.Range(data, 0, length, true);
        }
    }

    /**
     * @return the next block in the second range
     * @throws NoSuchElementException if no more blocks in the second range
     */
    public Bytes.Range nextSecond() {
        if (!hasNextSecond()) {
            throw new NoSuchElementException();
        }
        // Clear the buffer on return so the remainder is delivered only once.
        if (_buffer != null) {
            Bytes.Range range = _buffer;
            _buffer = null;
            return range;
        } else {
            return new Bytes.Range(_paddingIterator.next(), true);
        }
    }
}
