package com.melnerio.offcard.util;

/**
 * Thrown when an operation violates a restriction set on an object (e.g. a read-only Bytes).
 */
public class RestrictionException extends RuntimeException
{
	private static final long serialVersionUID = -5318563780135064290L;

	public RestrictionException(String message)
	{
		super(message);
	}
}
