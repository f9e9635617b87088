package com.melnerio.offcard.terminal;

/**
 * Thrown when a channel is used in a state that does not allow the operation (e.g. not open).
 */
public class ChannelStateException extends TerminalException
{
	private static final long serialVersionUID = -3208957035150213427L;

	public ChannelStateException(String message)
	{
		super(message);
	}
}
