/*
 * Base class for terminal channels. reset and both send methods first check that the channel is
 * open, which also clears any stored channel state. reset then calls the subclass's internalReset,
 * while sends go through _currentSender. That sender starts as InternalSender, which forwards to
 * internalSend, so a subclass only has to supply byte transport, reset and reset info.
 */
package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public abstract class Channel implements IChannel
{
	protected volatile boolean _isOpen = true;
	protected volatile Object _state;
	
	protected final InternalSender _internalSender = new InternalSender();
	protected volatile ISender _currentSender = _internalSender;
	
	protected Channel()
	{
		
	}
	
	protected void assertOpen() throws TerminalException
	{
		assertOpen(true);
	}
	
	/**
	 * When resetState is true, state from setChannelState is dropped before the open check, even
	 * if the check then throws. The stored state therefore lasts only until the next reset or
	 * send.
	 */
	protected void assertOpen(boolean resetState) throws TerminalException
	{
		if (resetState)
		{
			_state = null;
		}
		
		if (!_isOpen)
		{
			throw new ChannelStateException("channel not open");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getChannelState()
	{
		return _state;
	}

	/**
	 * {@inheritDoc}
	 */
	public abstract IResetInfo getResetInfo();
	
	protected abstract void internalReset(String parameters) throws TerminalException;
	
	protected abstract Bytes internalSend(Bytes command) throws TerminalException;
	
	protected ResponseApdu internalSend(CommandApdu command) throws TerminalException
	{
		 // The command's bytes go through the byte-level internalSend, and
		 // ResponseApdu.createChecked builds the reply from the returned bytes.
		 return ResponseApdu.createChecked(internalSend(command.toBytes()));
	}

	/**
	 * {@inheritDoc}
	 */
	public void reset(String parameters) throws TerminalException
	{
		assertOpen();
		internalReset(parameters);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Bytes send(Bytes command)
	throws TerminalException
	{
		assertOpen();
		return _currentSender.send(command);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ResponseApdu send(CommandApdu command) throws TerminalException
	{
		assertOpen();
		return _currentSender.send(command);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setChannelState(Object state)
	{
		_state = state;
	}
	
	private class InternalSender implements ISender
	{
		public Bytes send(Bytes command)
		throws TerminalException
		{
			return internalSend(command);
		}
		
		public ResponseApdu send(CommandApdu command)
		throws TerminalException
		{
			return internalSend(command);
		}
	}
    
	// Not supported by the plain channel; always returns null.
	public CommandApdu appendMac(CommandApdu command) {
		return null;
	}
	
	// Not supported by the plain channel; always returns null.
	public ResponseApdu sendSimple(CommandApdu command, Bytes mac) throws TerminalException {
		return null;
	}
}
