package com.melnerio.offcard.trex.core.internal;

/**
 * Base of the errors TRex uses internally to end a test element's execution.
 */
public abstract class RuntimeError extends Error
{
	private static final long serialVersionUID = 1L;

	public RuntimeError()
	{
		super();
	}

	public RuntimeError(String message)
	{
		super(message);
	}

	public RuntimeError(Throwable cause)
	{
		super(cause);
	}

	public RuntimeError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
