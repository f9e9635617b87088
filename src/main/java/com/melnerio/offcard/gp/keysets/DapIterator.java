package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * DapIterator
 */
public class DapIterator implements Iterator
{
    private int _iteratorIndex = 0;

    private IGpDapBlockParameter[] _dapParameters;

    /**
     * DapIterator constructor.
     * 
     * @param dapParameters null, a single IGpDapBlockParameter or an array of IGpDapBlockParameter objects
     */
    public DapIterator(Object dapParameters)
    {
        // null gives an empty iteration, not an error.
        if (dapParameters == null)
        {
            _dapParameters = new IGpDapBlockParameter[0];
        }
        else
        {

            if (dapParameters instanceof IGpDapBlockParameter)
            {
                _dapParameters = new IGpDapBlockParameter[] { (IGpDapBlockParameter) dapParameters };
            }
            else if (dapParameters instanceof IGpDapBlockParameter[])
            {
                // The array is used as passed, without copying.
                _dapParameters = (IGpDapBlockParameter[]) dapParameters;
            }
            else
            {
                // Any other type is rejected at construction rather than during iteration.
                throw new IllegalArgumentException("illegal dap block parameters");
            }
        }
    }

    /**
     * Returns <tt>true</tt> if the iteration has more elements. (In other words, returns <tt>true</tt> if
     * <tt>next</tt> would return an element rather than throwing an exception.)
     * 
     * @return <tt>true</tt> if the iterator has more elements.
     */
    public boolean hasNext()
    {
        if (_iteratorIndex < _dapParameters.length)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the next element in the iteration. Calling this method repeatedly until the {@link #hasNext()} method
     * returns false will return each element in the underlying collection exactly once.
     * 
     * @return the next element in the iteration.
     * @exception NoSuchElementException iteration has no more elements.
     */
    public Object next()
    {
        // The index only grows here after this check, so it never exceeds the length.
        if (_iteratorIndex == _dapParameters.length)
        {
            throw new NoSuchElementException();
        }

        return _dapParameters[_iteratorIndex++];
    }

    /**
     * Returns the next chained dap block Bytes representation. Calling this method repeatedly until the {@link #hasNext()}
     * method returns false will return each element in the underlying collection exactly once.
     * 
     * @param dapCalculationData the data the DAP is calculated over
     * @return next element in iteration
     */
    public Bytes nextDapBlock(Bytes dapCalculationData)
    {
        // This advances the iterator even when the element then turns out to be unsupported.
        IGpDapBlockParameter dapBlockParameter = (IGpDapBlockParameter) next();

        // A ready-made block is returned as is and ignores dapCalculationData. A verification key
        // set computes a block over it.
        if (dapBlockParameter instanceof GpDapVerificationBlock)
        {
            return ((GpDapVerificationBlock) dapBlockParameter).toBytes();
        }
        else if (dapBlockParameter instanceof IGpDapVerificationKeySet)
        {
            return ((IGpDapVerificationKeySet) dapBlockParameter).createDapBlock(dapCalculationData).toBytes();
        }
        else
        {
            throw new InvalidDataException("unsupported dap block parameter");
        }
    }

    /**
     * Removing is not supported by this iterator.
     * 
     * @exception UnsupportedOperationException always
     */
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

}
