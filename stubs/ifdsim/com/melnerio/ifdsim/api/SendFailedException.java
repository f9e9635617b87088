/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A card or terminal did not take or answer what was sent. Codes of this stand-in: 50 card not
 * activated, 51 card mute (no answer), 52 error status to a power command.
 */
public class SendFailedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	SendFailedException(int errorCode, String message)
	{
		super(message + " (error " + errorCode + ")");
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
