/*
 * Signals a failure while parsing, loading or validating XML. The source-based constructors build
 * their message from the source object's class name.
 */
package com.melnerio.offcard.util;

/**
 * XML deserialization errors.
 */
public class XmlLoadException extends XmlException {

	private static final long serialVersionUID = 6537317838022640103L;

	/**
	 * source must not be null, since its class is read for the message.
	 */
	public XmlLoadException(Object source, Exception cause) {
		super("XML deserialization failed for " + source.getClass().getName(), cause);
	}

	public XmlLoadException(Object source, String detail, Exception cause) {
		super("XML deserialization failed for  " + source.getClass().getName() + ": " + detail, cause);
	}

	public XmlLoadException(String message, Exception cause) {
		super(message, cause);
	}
	
}
