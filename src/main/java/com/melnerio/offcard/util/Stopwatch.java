package com.melnerio.offcard.util;

/**
 * Measures elapsed time in milliseconds.
 */
public class Stopwatch
{
	private long _start = System.currentTimeMillis();

	/**
	 * (Re)starts the measurement.
	 */
	public void start()
	{
		_start = System.currentTimeMillis();
	}

	/**
	 * @return the milliseconds since the last start.
	 */
	public long getElapsedTime()
	{
		return System.currentTimeMillis() - _start;
	}
}
