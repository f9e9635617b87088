package com.melnerio.offcard.terminal;

/**
 * Thrown when the channel (or the slot under it) has been closed.
 */
public class ChannelClosedException extends TerminalException
{
	private static final long serialVersionUID = 2914585069853146046L;

	public ChannelClosedException()
	{
		super();
	}

	public ChannelClosedException(String message)
	{
		super(message);
	}

	public ChannelClosedException(Throwable cause)
	{
		super(cause);
	}

	public ChannelClosedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
