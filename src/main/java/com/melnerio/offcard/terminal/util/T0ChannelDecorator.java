package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Implements the T=0 handling of an IChannel.
 */
public class T0ChannelDecorator extends ChannelDecorator
{
	final T0SenderDecorator _t0Sender;
	
	/**
	 * Constructor
	 * 
	 * @param channel channel to send APDUs to
	 */
	public T0ChannelDecorator(IChannel channel)
	{
		super(channel);
		// The T=0 sender wraps the raw channel, so GET RESPONSE and re-sent commands reach the
		// channel without passing through this decorator again.
		_t0Sender = new T0SenderDecorator(channel);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ChannelDecorator#send(com.melnerio.offcard.util.Bytes)
	 */
	@Override
	public Bytes send(Bytes command) throws TerminalException
	{
		return _t0Sender.send(command);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ChannelDecorator#send(com.melnerio.offcard.util.CommandApdu)
	 */
	@Override
	public ResponseApdu send(CommandApdu command) throws TerminalException
	{
		return _t0Sender.send(command);
	}
	
}
