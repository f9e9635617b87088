/*
 * Wraps an ISender so that each send and each connect is bracketed by moving queued callback data
 * between two caches. Before the call, the caller's cache is drained into an internal cache. After
 * it, the internal cache is drained back into the caller's cache. A wrapped ICallBackSender is
 * connected to the internal cache, so it sees the caller's queued data and its output flows back.
 */
package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.ota.ICallBack;
import com.melnerio.offcard.terminal.ota.ICallBackSender;
import com.melnerio.offcard.terminal.ota.SyncCallBackCache;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Base class to implement an asynchronous ISender.
 * 
 */
public class AsyncSenderDecorator extends SenderDecorator implements ICallBackSender
{
	ICallBack _asyncUserDataCache = new SyncCallBackCache();
	/**
	 * Replaced by connect. getCallBack returns it, so entries queued here are what
	 * processAsyncInput moves inward.
	 */
	ICallBack _asyncCallerUserDataCache = new SyncCallBackCache();
	
	/**
	 * Creates a new AsyncSenderDecorator instance.
	 * 
	 * @param sender The ISender to decorate.
	 */
	public AsyncSenderDecorator(ISender sender)
	{
		super(sender);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.ota.ICallBackSender#connect(com.melnerio.offcard.terminal.ota.ICallBack)
	 */
	@Override
	public boolean connect(ICallBack asyncUserDataCache)
	{
		boolean initOK = true;
		_asyncCallerUserDataCache = asyncUserDataCache;
		processAsyncInput();
		if (_sender instanceof ICallBackSender)
		{
			// Only an ICallBackSender can fail initialization. Any other wrapped sender leaves
			// initOK true.
			initOK = ((ICallBackSender) _sender).connect(_asyncUserDataCache);
		}
		processAsyncResponse();
		return initOK;
	}
	
	/**
	 * Processes asynchronous input.
	 */
	protected void processAsyncInput()
	{
		Bytes asyncInput;
		
		// Clearing first means only entries taken from the caller's cache in this call are passed
		// inward.
		_asyncUserDataCache.clear();
		while (null != (asyncInput = _asyncCallerUserDataCache.remove()))
		{
			_asyncUserDataCache.add(asyncInput);
		}
	}
	
	/**
	 * Processes asynchronous response.
	 */
	protected void processAsyncResponse()
	{
		Bytes asyncResponse;
		
		while (null != (asyncResponse = _asyncUserDataCache.remove()))
		{
			_asyncCallerUserDataCache.add(asyncResponse);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#decoratedSend(com.melnerio.offcard.util.Bytes)
	 */
	@Override
	protected Bytes decoratedSend(Bytes command) throws TerminalException
	{
		Bytes syncResponse = new Bytes();
		
		processAsyncInput();
		
		try
		{
			syncResponse = _sender.send(command);
		}
		finally
		{
			// In finally so that data produced by the wrapped sender returns to the caller even
			// when send throws.
			processAsyncResponse();
		}
		
		return syncResponse;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#decoratedSend(com.melnerio.offcard.util.CommandApdu)
	 */
	@Override
	protected ResponseApdu decoratedSend(CommandApdu command) throws TerminalException
	{
		Bytes commandApduBytes = command.toBytes();
		// Routing through the byte overload gives both send forms the same cache handling.
		return new ResponseApdu(decoratedSend(commandApduBytes));
	}
	
	@Override
	public ICallBack getCallBack()
	{
		return _asyncCallerUserDataCache;
	}
}
