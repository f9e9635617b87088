package com.melnerio.offcard.terminal.swp;

import com.melnerio.offcard.terminal.pcsc.PcscException;

/**
 * Terminal exception of the SWP slot path (SwpJni). It carries the PC/SC result code
 * (SCARD_E_..., SCARD_W_...) so callers can tell whether only the card channel or the whole slot
 * is unusable.
 */
public class SwpException extends PcscException
{
	private static final long serialVersionUID = -3152318467280934613L;

	public SwpException(String message)
	{
		super(message);
	}

	public SwpException(Exception cause)
	{
		super(cause);
	}

	public SwpException(String message, int errorCode)
	{
		super(message, errorCode);
	}
}
