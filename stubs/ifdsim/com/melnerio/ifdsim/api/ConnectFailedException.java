/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * Connecting to a simulator process failed.
 */
public class ConnectFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	ConnectFailedException(String message)
	{
		super(message);
	}
}
