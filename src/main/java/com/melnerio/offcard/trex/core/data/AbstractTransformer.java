package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;

/**
 * Base class for data transformers. Provides easy access to the test context and configuration for
 * transformer script functions.
 * 
 * @param <D> The type of command data units passed to the transformer
 * 
 */
public abstract class AbstractTransformer<D extends DataUnit> implements Transformer<D>
{
	/**
	 * Protected constructor for subclasses.
	 */
	protected AbstractTransformer()
	{
		// nothing to do
	}

	/**
	 * Returns the test context for the currently executing test run.
	 * 
	 * @return The test context
	 */
	protected final TestContext getTestContext()
	{
		// The run is resolved on every call rather than cached, so a transformer reused across
		// runs sees the run that is current at call time. The same holds for getConfiguration.
		return TRex.getCurrentTestRun().getContext();
	}

	/**
	 * Returns the configuration for the currently executing test run.
	 * 
	 * @return The configuration
	 */
	protected final Configuration getConfiguration()
	{
		return TRex.getCurrentTestRun().getConfiguration();
	}

	/**
	 * Implementation of {@link Transformer#clone()}. For immutable subclasses as determined by
	 * {@link ClassUtil#isImmutable(Class)}, returns a reference to the current instance. For other classes, delegates
	 * to {@link Object#clone()} and casts the result.
	 * 
	 * @return A copy of the current transformer
	 * @throws IllegalStateException If this transformer does not support cloning and the transformer class is not
	 *             immutable
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Transformer<D> clone()
	{
		try
		{
			// Immutable transformers are shared instead of copied. Otherwise Object.clone makes a
			// shallow copy, and it throws CloneNotSupportedException unless the concrete class
			// implements Cloneable; that case is rethrown unchecked.
			return (ClassUtil.isImmutable(getClass()) ? this : (Transformer<D>) super.clone());
		}
		catch (CloneNotSupportedException cnsx)
		{
			throw new IllegalStateException(cnsx);
		}
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
