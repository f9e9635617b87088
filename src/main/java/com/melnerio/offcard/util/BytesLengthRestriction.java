/*
 * Keeps a Bytes value's length between a minimum and a maximum, checking either the current length
 * or the length that an operation or a group of operations would produce.
 */
package com.melnerio.offcard.util;

public class BytesLengthRestriction extends BytesRestriction
{
    private static final long serialVersionUID = -5654969546014672056L;

    protected int _minLength;
    protected int _maxLength;

    public BytesLengthRestriction(int minLength, int maxLength, boolean isFinal)
    {
        super(isFinal, false);

        // do not check for (0 <= _minLength <= _maxLength <= Integer.MAX_VALUE)
        _minLength = minLength;
        _maxLength = maxLength;

        _isFinal = isFinal;
    }

    @Override
    public void check(Bytes bytes)
    {
        assertLength(bytes.getLength());
    }

    @Override
    protected void check(Bytes bytes, Operation op)
    {
        // op._length is negative for a Delete, so the projected length is what gets checked; 14
        // bytes plus an insert of 3 give 17, which fails a maximum of 16.
        assertLength(bytes.getLength() + op._length);
    }

    @Override
    protected void check(Bytes bytes, Operation[] ops)
    {
        // Sums every operation's change before checking, so only the final length counts, not the
        // intermediate ones.
        int length = bytes.getLength();
        for (int i = 0; i < ops.length; ++i)
            length += ops[i]._length;

        assertLength(length);
    }

    protected void assertLength(int length)
    {
        // Both bounds are inclusive.
        if ((length < _minLength) || (length > _maxLength))
            throw new RestrictionException("length restriction violated");
    }
}
