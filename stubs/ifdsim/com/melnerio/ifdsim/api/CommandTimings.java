/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * Times of the last command in microseconds; 0 means not measured (as here: no terminal measures).
 */
public class CommandTimings
{
	public int sendingTime;
	public int workingTime;
	public int receivingTime;

	CommandTimings()
	{
	}
}
