package com.melnerio.offcard.terminal.pcsc;

import com.melnerio.offcard.terminal.TerminalException;

/**
 * Terminal exception for PC/SC. It carries the PC/SC result code (SCARD_E_..., SCARD_W_...) so
 * callers can tell whether only the card channel or the whole slot is unusable.
 */
public class PcscException extends TerminalException
{
	private static final long serialVersionUID = 4000893122938271544L;

	/**
	 * The PC/SC result codes the checks below know.
	 */
	public abstract static class ErrorCode
	{
		public static final int Success             = 0x00000000;
		public static final int InvalidContext      = 0x80100003; // reported as SCARD_E_INVALID_HANDLE
		public static final int InvalidHandle       = 0x80100003;
		public static final int UnknownReader       = 0x80100009;
		public static final int Timeout             = 0x8010000A;
		public static final int NoSmartCard         = 0x8010000C;
		public static final int ReaderUnavailable   = 0x80100017;
		public static final int NoService           = 0x8010001D;
		public static final int ServiceStopped      = 0x8010001E;
		public static final int NoReadersAvailable  = 0x8010002E;
		public static final int UnresponsiveCard    = 0x80100066;
		public static final int UnpoweredCard       = 0x80100067;
		public static final int ResetCard           = 0x80100068;
		public static final int RemovedCard         = 0x80100069;
	}

	/**
	 * The PC/SC result code, or Success (0) when the exception carries none.
	 */
	private final int _errorCode;

	public PcscException(String message)
	{
		super(message);
		_errorCode = ErrorCode.Success;
	}

	public PcscException(Exception cause)
	{
		super(cause);
		_errorCode = ErrorCode.Success;
	}

	public PcscException(String message, int errorCode)
	{
		super(message);
		_errorCode = errorCode;
	}

	/**
	 * @return the PC/SC result code.
	 */
	public int errorCode()
	{
		return _errorCode;
	}

	/**
	 * True when the card channel can no longer be used: the card is gone, was reset or powered
	 * down by another, does not answer, the handle is invalid, or the whole slot is closed.
	 */
	public boolean isCardChannelClosed()
	{
		switch (_errorCode)
		{
		case ErrorCode.InvalidHandle:
		case ErrorCode.NoSmartCard:
		case ErrorCode.UnresponsiveCard:
		case ErrorCode.UnpoweredCard:
		case ErrorCode.ResetCard:
		case ErrorCode.RemovedCard:
			return true;
		default:
			return isSlotChannelClosed();
		}
	}

	/**
	 * True when the reader or the PC/SC service is gone or the context is invalid.
	 */
	public boolean isSlotChannelClosed()
	{
		switch (_errorCode)
		{
		case ErrorCode.InvalidContext:
		case ErrorCode.UnknownReader:
		case ErrorCode.ReaderUnavailable:
		case ErrorCode.NoService:
		case ErrorCode.ServiceStopped:
		case ErrorCode.NoReadersAvailable:
			return true;
		default:
			return false;
		}
	}

	/**
	 * True when there is no card in the reader.
	 */
	public boolean noSmartCard()
	{
		return _errorCode == ErrorCode.NoSmartCard || _errorCode == ErrorCode.RemovedCard;
	}
}
