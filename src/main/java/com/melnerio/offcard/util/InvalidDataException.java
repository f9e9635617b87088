package com.melnerio.offcard.util;

/**
 * Thrown when data does not have the expected form or value.
 */
public class InvalidDataException extends RuntimeException
{
	private static final long serialVersionUID = 3406419185306455547L;

	public InvalidDataException(String message)
	{
		super(message);
	}

	public InvalidDataException(Throwable cause)
	{
		super(cause);
	}

	public InvalidDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
