package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;

import java.io.IOException;

/**
 * A basic implementation of {@link AutoPPSHandler} with a number of helper
 * methods. Object equality inspects the {@link #getClass() class} property and
 * whether the class is {@link ClassUtil#isImmutable(Class) immutable}. The
 * default implementations of {@link #hashCode()} and {@link #toString()} are
 * based on the class as well.
 *
 * @param <S> The associated session type.
 *
 * @see AutoPPSHandler
 * 
 */
public abstract class AbstractAutoPPSHandler<S extends APDUSession> implements AutoPPSHandler<S>
{
    /**
     * Constructor.
     */
    protected AbstractAutoPPSHandler()
    {

    }


    /**
     * Returns the test context of the currently running test run.
     *
     * @return The test context when applying this handler.
     */
    protected final TestContext getTestContext()
    {
        // The context is looked up on each call from the currently running test run and is not
        // stored in the handler.
        return TRex.getCurrentTestRun().getContext();
    }


    /**
     * Returns the configuration of the currently running test run.
     *
     * @return The configuration when applying this handler.
     */
    protected final Configuration getConfiguration()
    {
        return TRex.getCurrentTestRun().getConfiguration();
    }


    /**
     * Default implementation simply returns the given <code>pps</code> without
     * action. Subclasses should override as needed.
     *
     * @param session {@inheritDoc}
     *
     * @param pindecl {@inheritDoc}
     * 
     * @param pps {@inheritDoc}
     *
     * @return <code>pps</code>.
     *
     * @throws IOException A handler may throw an IOException after checking the
     * response.
     */
    @Override
    public PPS handlePPS(S session, PPS pindecl, PPS pps) throws IOException
    {
        return pps;
    }


    /**
     * Default implementation simply throws the exception given. Subclasses
     * should override as needed.
     *
     * @param session {@inheritDoc}
     *
     * @param pps {@inheritDoc}
     * 
     * @param iox {@inheritDoc}
     *
     * @param rx {@inheritDoc}
     *
     * @return never returns anything, throws either <code>iox</code> or
     * <code>rx</code>.
     *
     * @throws IOException <code>iox</code> if it is not <code>null</code>.
     */
    @Override
    public PPS handleException(S session, PPS pps, IOException iox, RuntimeException rx) throws IOException
    {
        // The I/O exception takes precedence when present. If both are null, throwing the null rx
        // raises a NullPointerException.
        if (iox != null)
            throw iox;
        throw rx;
    }


    /**
     * Returns <code>this</code> if the class is immutable, otherwise a clone.
     */
    @Override
    public AutoPPSHandler<S> clone()
    {
        try
        {
            // Instances of an immutable class are shared rather than copied, and mutable ones get
            // the shallow copy of Object.clone. The interface extends Cloneable, so Object.clone
            // does not throw CloneNotSupportedException here.
            return ClassUtil.isImmutable(this.getClass()) ? this : (AutoPPSHandler<S>) super.clone();
        }
        catch (CloneNotSupportedException cnsx)
        {
            // should not happen
            throw new IllegalStateException(cnsx);
        }
    }


    /**
     * Returns whether <code>obj</code> is <code>this</code>, or of the same
     * class as <code>this</code> with that class being
     * {@link ClassUtil#isImmutable(Class) immutable}.
     *
     * @param obj The object to compare with for equality.
     *
     * @return Whether <code>obj</code> equals <code>this</code>.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Two distinct instances of a mutable class are never equal, while all instances of one
        // immutable class are. This matches hashCode, which depends on the class only.
        return obj != null && (this == obj || this.getClass() == obj.getClass() && ClassUtil.isImmutable(this.getClass()));
    }


    /**
     * Basic implementation returning a value based on the class of the
     * implementation.
     *
     * @return The hash code computed using the class of the implementation.
     */
    @Override
    public final int hashCode()
    {
        // Final so the hash stays class-based. Equal objects always share the class, and so the
        // hash.
        return this.getClass().hashCode();
    }


    /**
     * Returns the simple class name of the instance.
     * 
     * @return A string representation useful for logging and debugging.
     */
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName();
    }
}
