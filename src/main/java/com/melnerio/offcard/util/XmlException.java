package com.melnerio.offcard.util;

/**
 * Base of the XML serialization errors (XmlLoadException, XmlSaveException).
 */
public class XmlException extends Exception
{
	private static final long serialVersionUID = -1986129416744328170L;

	public XmlException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
