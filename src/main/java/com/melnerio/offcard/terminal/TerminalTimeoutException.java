package com.melnerio.offcard.terminal;

/**
 * Thrown when an operation of the terminal layer did not complete in time.
 */
public class TerminalTimeoutException extends TerminalException
{
	private static final long serialVersionUID = -6018423453925468866L;

	public TerminalTimeoutException(Throwable cause)
	{
		super(cause);
	}
}
