/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * The pipes open to a gate.
 */
public class HciPipeInfo
{
	private final int firstPipeID;

	HciPipeInfo(int firstPipeID)
	{
		this.firstPipeID = firstPipeID;
	}

	public int getFirstPipeID()
	{
		return firstPipeID;
	}
}
