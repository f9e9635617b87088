/*
 * Base for rules attached to a Bytes value: subclasses check a whole value, or the operations
 * about to be applied. Those operations are Insert and Delete objects carrying a start index and a
 * signed length change. The two flags record whether the restriction is final and whether internal
 * access is blocked; checkFinal and checkInternalAccess turn them into RestrictionException.
 */
package com.melnerio.offcard.util;

import java.io.Serializable;

public abstract class BytesRestriction implements Serializable
{
    public static class Delete extends Operation
    {
        public Delete(int index, int length)
        {
            // Stored negated so that summing _length over operations gives the net change;
            // deleting 2 and inserting 5 gives +3.
            super(index, -length);
        }
    }

    public static class Insert extends Operation
    {
        public Bytes _source;
        public int _srcIndex;

        public Insert(int index, Bytes src, int srcIndex, int srcLength)
        {
            super(index, srcLength);
            _source = src;
            _srcIndex = srcIndex;
        }

        /**
         * Builds a source of length bytes, each set to settingValue, so a fill insert looks to
         * checks like any copying insert.
         */
        public Insert(int index, int length, int settingValue)
        {
            super(index, length);
            _source = new Bytes(length);
            _source.set(0, length, settingValue);
            _srcIndex = 0;
        }
    }

    public static abstract class Operation
    {
        public int _index;
        /**
         * Signed change in length: positive for Insert, negative for Delete.
         */
        public int _length;

        public Operation(int index, int length)
        {
            _index = index;
            _length = length;
        }
    }

    protected boolean _isFinal;
    protected boolean _restrictInternalAccess;

    public BytesRestriction(boolean isFinal, boolean restrictInternalAccess)
    {
        _isFinal = isFinal;
        _restrictInternalAccess = restrictInternalAccess;
    }

    public abstract void check(Bytes bytes);

    protected abstract void check(Bytes bytes, Operation op);

    protected abstract void check(Bytes bytes, Operation[] ops);

    protected void check(Bytes bytes, Operation op1, Operation op2)
    {
        // Hands both operations to the array check so they are judged together by their combined
        // effect.
        check(bytes, new Operation[] { op1, op2 });
    }

    protected void checkFinal()
    {
        if (_isFinal)
            throw new RestrictionException("final restriction established");
    }

    protected void checkInternalAccess()
    {
        if (_restrictInternalAccess)
            throw new RestrictionException("Internal access restricted");
    }

    public boolean isFinal()
    {
        return _isFinal;
    }
}
