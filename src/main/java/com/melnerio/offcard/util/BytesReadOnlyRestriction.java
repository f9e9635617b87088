/*
 * Forbids changing a Bytes value's length: any operation with a nonzero length change is refused,
 * while the plain check of an existing value always passes. getInstance hands out two shared
 * instances, one final and one not. Both set restrictInternalAccess, so checkInternalAccess throws
 * for them.
 */
package com.melnerio.offcard.util;

public class BytesReadOnlyRestriction extends BytesRestriction
{
    private static final long serialVersionUID = 6739721693508104931L;

    private static BytesReadOnlyRestriction _finalInstance;
    private static BytesReadOnlyRestriction _nonfinalInstance;

    /**
     * Lazily creates one instance per flag value and returns that same instance on later calls.
     */
    public static BytesReadOnlyRestriction getInstance(boolean isFinal)
    {
        if (isFinal)
        {
            if (_finalInstance == null)
                _finalInstance = new BytesReadOnlyRestriction(true);

            return _finalInstance;
        }
        else
        {
            if (_nonfinalInstance == null)
                _nonfinalInstance = new BytesReadOnlyRestriction(false);

            return _nonfinalInstance;
        }
    }

    public BytesReadOnlyRestriction(boolean isFinal)
    {
        super(isFinal, true);
    }

    /**
     * An existing value never breaks this restriction; only operations are refused.
     */
    public void check(Bytes bytes)
    {
    }

    protected void check(Bytes bytes, Operation op)
    {
        // Delete carries a negative length and Insert a positive one, so both are refused unless
        // they involve zero bytes.
        if (op._length != 0)
            throw new RestrictionException("content modification restricted");
    }

    protected void check(Bytes bytes, Operation[] ops)
    {
        for (int i = 0; i < ops.length; ++i)
            if (ops[i]._length != 0)
                throw new RestrictionException("content modification restricted");
    }
}
