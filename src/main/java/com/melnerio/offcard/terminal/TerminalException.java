package com.melnerio.offcard.terminal;

/**
 * Base of all exceptions of the terminal layer (channels, readers, transport).
 */
public class TerminalException extends Exception
{
	private static final long serialVersionUID = 4210370545284373373L;

	public TerminalException()
	{
		super();
	}

	public TerminalException(String message)
	{
		super(message);
	}

	public TerminalException(Throwable cause)
	{
		super(cause);
	}

	public TerminalException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
