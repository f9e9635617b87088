package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Helper class to simplify the pipelining of send handlers.
 */
public abstract class SendHandler implements ISendHandler, ISendProvider
{
	private boolean _isEnabled = true;
	private ISendHandler _nextHandler;
	private boolean _redirectSend = true;
	private ISendProvider _sendProvider;
	
	/**
	 * Creates an instance of SendHandler.
	 */
	public SendHandler()
	{
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#acceptSendHandler(com.melnerio.offcard.terminal.util.ISendHandler)
	 */
	@Override
	public void acceptSendHandler(ISendHandler handler)
	{
		// The new handler is first detached from its previous provider, then gets this handler as
		// provider. The old next handler loses its provider.
		if (handler != null)
		{
			ISendProvider handlerProvider = handler.getSendProvider();
			if (handlerProvider != null)
			{
				handlerProvider.acceptSendHandler(null);
			}
			handler.setSendProvider(this);
		}
		
		// Passing null only detaches the current next handler.
		if (_nextHandler != null)
		{
			_nextHandler.setSendProvider(null);
		}
		_nextHandler = handler;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#disable()
	 */
	@Override
	public void disable()
	{
		_isEnabled = false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#enable()
	 */
	@Override
	public void enable()
	{
		_isEnabled = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendProvider#getSendProvider()
	 */
	@Override
	public ISendProvider getSendProvider()
	{
		return _sendProvider;
	}
	
	/**
	 * Implements the handler.
	 * 
	 * @param command Command APDU to be sent.
	 * 
	 * @return Response data bytes.
	 * 
	 * @throws TerminalException value
	 */
	protected abstract Bytes handleSend(Bytes command) throws TerminalException;
	
	/**
	 * Implements the handler.
	 * 
	 * @param command Command APDU to be sent.
	 * 
	 * @return Response APDU.
	 * 
	 * @throws TerminalException value
	 */
	protected abstract ResponseApdu handleSend(CommandApdu command) throws TerminalException;
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#isActive()
	 */
	@Override
	public boolean isActive()
	{
		return _redirectSend;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#isEnabled()
	 */
	@Override
	public boolean isEnabled()
	{
		return _isEnabled;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#send(com.melnerio.offcard.util.Bytes)
	 */
	@Override
	public Bytes send(Bytes command) throws TerminalException
	{
		// Outside calls travel down to the last handler in the chain. Each handler's own sends
		// come back to its provider, which sees this next handler inactive and handles them
		// itself, so processing runs from the tail towards the head.
		if (_nextHandler != null && _nextHandler.isActive())
			return _nextHandler.send(command); // redirect send message to next element in pipeline
		
		try
		{
			// Cleared for the duration of the call so the provider's sends are not redirected back
			// here. The finally block restores it even when handleSend throws. When disabled, the
			// command goes to the provider unchanged, and a handler without a provider throws
			// NullPointerException.
			_redirectSend = false; // take care of that my associated provider doesn't send data via me as it is dispatched
									// directly to next element in pipeline
			return _isEnabled ? handleSend(command) : _sendProvider.send(command);
		}
		finally
		{
			_redirectSend = true;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#send(com.melnerio.offcard.util.CommandApdu)
	 */
	@Override
	public ResponseApdu send(CommandApdu command) throws TerminalException
	{
		if (_nextHandler != null && _nextHandler.isActive())
			return _nextHandler.send(command); // redirect send message to next element in pipeline
		
		try
		{
			_redirectSend = false; // take care of that my associated provider doesn't send data via me as it is dispatched
									// directly to next element in pipeline
			return _isEnabled ? handleSend(command) : _sendProvider.send(command);
		}
		finally
		{
			_redirectSend = true;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#setSendProvider()
	 */
	@Override
	public void setSendProvider(ISendProvider sendProvider)
	{
		_sendProvider = sendProvider;
	}
}
