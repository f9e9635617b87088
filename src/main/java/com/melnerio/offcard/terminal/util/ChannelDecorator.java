package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Base class to implement a decorator for IChannel.
 * 
 */
public class ChannelDecorator implements IChannel
{
	/**
	 * Never null, because the constructor rejects a null channel. Every call a subclass does not
	 * override is forwarded here.
	 */
	protected final IChannel _channel;
	
	/**
	 * Creates a new ChannelDecorator instance.
	 * 
	 * @param channel The IChannel to decorate.
	 */
	public ChannelDecorator(IChannel channel)
	{
		// Failing here keeps all forwarding methods free of null checks.
		if (channel == null)
		{
			throw new NullPointerException("channel must not be null");
		}
		
		_channel = channel;
	}
	
	// Implementation of interface IChannel
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#appendMac(com.melnerio.offcard.util.CommandApdu)
	 */
	@Override
	public CommandApdu appendMac(CommandApdu command)
	{
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#getChannelState()
	 */
	@Override
	public Object getChannelState()
	{
		return _channel.getChannelState();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#getResetInfo()
	 */
	@Override
	public IResetInfo getResetInfo()
	{
		return _channel.getResetInfo();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#reset(java.lang.String)
	 */
	@Override
	public void reset(String initialization) throws TerminalException
	{
		// Only the wrapped channel is reset. A subclass that keeps its own per-channel data must
		// clear it itself, as LogicalChannelChannelDecorator does.
		_channel.reset(initialization);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#send(com.melnerio.offcard.util.Bytes)
	 */
	@Override
	public Bytes send(Bytes command) throws TerminalException
	{
		// No decoration happens here. Subclasses override both send overloads to route them
		// through their own sender.
		return _channel.send(command);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#send(com.melnerio.offcard.util.CommandApdu)
	 */
	@Override
	public ResponseApdu send(CommandApdu command) throws TerminalException
	{
		return _channel.send(command);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#sendSimple(com.melnerio.offcard.util.CommandApdu,
	 * com.melnerio.offcard.util.Bytes)
	 */
	@Override
	public ResponseApdu sendSimple(CommandApdu command, Bytes mac) throws TerminalException
	{
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#setChannelState(java.lang.Object)
	 */
	@Override
	public void setChannelState(Object state)
	{
		// State lives only in the wrapped channel, so getChannelState reads the same object back.
		_channel.setChannelState(state);
	}
}
