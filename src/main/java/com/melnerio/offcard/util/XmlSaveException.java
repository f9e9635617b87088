/*
 * Signals a failure while writing a DOM document. The source constructor puts the failing object's
 * class name in the message, so source must be non-null.
 */
package com.melnerio.offcard.util;

/**
 * XML serialization errors.
 */
public class XmlSaveException extends XmlException {

	private static final long serialVersionUID = 7576081612283447812L;

	public XmlSaveException(Object source, Exception cause) {
		super("XML serialization failed for " + source.getClass().getName(), cause);
	}

	public XmlSaveException(String message, Exception cause) {
		super(message, cause);
	}
	
}
