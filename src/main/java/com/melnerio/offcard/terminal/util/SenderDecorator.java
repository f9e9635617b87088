package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Base class to implement a decorator for ISender.
 */
public abstract class SenderDecorator implements ISender
{
	/**
	 * Contains the decorated sender.
	 */
	protected final ISender _sender;
	
	/**
	 * Volatile, so a toggle from another thread is seen by the next send. A send already in
	 * progress is not affected.
	 */
	private volatile boolean _isEnabled = true;
	
	/**
	 * Creates a new SenderDecorator instance.
	 * 
	 * @param sender The decorated sender.
	 */
	protected SenderDecorator(ISender sender)
	{
		// Subclasses call _sender without null checks.
		if (sender == null)
		{
			throw new NullPointerException("sender must not be null");
		}
		
		_sender = sender;
	}
	
	/**
	 * Decorated implementation of ISender.send.
	 * 
	 * @param command Command APDU data to be sent.
	 * 
	 * @return Response APDU data received.
	 * 
	 * @throws TerminalException If transaction fails.
	 */
	protected abstract Bytes decoratedSend(Bytes command) throws TerminalException;
	
	/**
	 * Decorated implementation of ISender.send.
	 * 
	 * @param command Command APDU to be sent.
	 * 
	 * @return Response APDU received.
	 * 
	 * @throws TerminalException If transaction fails.
	 */
	protected abstract ResponseApdu decoratedSend(CommandApdu command) throws TerminalException;
	
	/**
	 * Disables the decorator.
	 */
	public void disable()
	{
		_isEnabled = false;
	}
	
	/**
	 * Enables the decorator.
	 */
	public void enable()
	{
		_isEnabled = true;
	}
	
	/**
	 * Queries if this send decorator is currently enabled.
	 * 
	 * @return This method returns true if this send decorator is enabled, otherwise it returns false.
	 */
	public boolean isEnabled()
	{
		return _isEnabled;
	}
	
	// Implementation of interface ISender
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.ISender#send(com.melnerio.offcard.util.Bytes)
	 */
	@Override
	public Bytes send(Bytes command) throws TerminalException
	{
		// When disabled, only this layer is skipped; the wrapped sender still gets the command
		// unchanged.
		return _isEnabled ? decoratedSend(command) : _sender.send(command);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.ISender#send(com.melnerio.offcard.util.CommandApdu)
	 */
	@Override
	public ResponseApdu send(CommandApdu command) throws TerminalException
	{
		return _isEnabled ? decoratedSend(command) : _sender.send(command);
	}
}
