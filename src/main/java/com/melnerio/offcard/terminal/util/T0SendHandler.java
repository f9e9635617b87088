package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Implements the T=0 handling of send handler
 */
public class T0SendHandler extends SendHandler
{
	/**
	 * Null while no send provider is set, so handleSend then throws NullPointerException.
	 */
	T0SenderDecorator _t0Sender;
	
	/**
	 * Constructor
	 */
	public T0SendHandler()
	{
		super();
	}
	
	/**
	 * Implements the T=0 handling of send handler
	 * 
	 * @param command Bytes command
	 * @return response APDU
	 * @throws TerminalException
	 */
	@Override
	protected Bytes handleSend(Bytes command) throws TerminalException
	{
		return _t0Sender.send(command);
	}
	
	/**
	 * Implements the T=0 handling of send handler
	 * 
	 * @param command CommandApdu command
	 * @return ResponseApdu response APDU
	 * @throws TerminalException
	 */
	@Override
	protected ResponseApdu handleSend(CommandApdu command) throws TerminalException
	{
		return _t0Sender.send(command);
	}
	
	/**
	 * Sets the send provider for this send handler
	 * 
	 * @param sendProvider send provider
	 */
	@Override
	public void setSendProvider(ISendProvider sendProvider)
	{
		super.setSendProvider(sendProvider);
		// A new decorator is built for each provider, so envelope chaining enabled on the previous
		// one is not carried over.
		_t0Sender = sendProvider == null ? null : new T0SenderDecorator(sendProvider);
	}
	
}
