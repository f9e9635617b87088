package com.melnerio.offcard.trex.core;

/**
 * A counter of parameter value combinations, the filter context of a {@link ParameterTestCase}.
 */
public class ParameterTestCounter
{
	private int count;

	public ParameterTestCounter()
	{
		count = 0;
	}

	/**
	 * Increments the counter.
	 * @return the new value
	 */
	public int increment()
	{
		return ++count;
	}

	/**
	 * @return the current value
	 */
	public int get()
	{
		return count;
	}
}
