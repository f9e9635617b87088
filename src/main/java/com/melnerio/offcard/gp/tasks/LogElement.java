package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Base for log entries that keep their own creation time and serialize themselves to XML.
 */
public abstract class LogElement implements IXmlNsSerializable
{
	
	/**
	 * Creation time stamp.
	 */
	private	long	timestamp;

	/**
	 * Creates a new LogElement.
	 *
	 */
	public LogElement()
	{
		super();
		
		// Milliseconds since the epoch, taken once at construction and never changed.
		timestamp = new Date().getTime();
	}
	
	/**
	 * Creation time stamp.
	 * 
	 * @return {@link java.lang.System#currentTimeMillis()} value
	 */
	public long getTimestamp()
	{
		return timestamp;
	}
	
	/**
	 * Returns a text description of this model interface.
	 * 
	 * @param indent
	 * 			space indenting
	 * 
	 * @param flat
	 *          if FALSE, human readable text description, otherwise identifier only is supported
	 */
	public abstract String toString(int indent, boolean flat);
	

	/**
	 * Serialize this object to an XML element.
	 * 
	 * @param parentNode
	 *            parent XML element
	 * 
	 * @param elementName
	 *            Name of the element to create. If null, a default name shall
	 *            be used.
	 * 
	 * @return XML element representing this object.
	 * 
	 * @throws XmlSaveException
	 *             error while saving
	 * 
	 * @see org.w3c.dom.Element
	 */
	public Element saveXml(Element parentNode, String elementName)
			throws XmlSaveException
	{
		// Null namespace URI and prefix are passed to the four-argument saveXml.
		return saveXml(parentNode, null, null, elementName);
	}
	
	/**
	 * Serialize this object to an XML element using the default element name.
	 * 
	 * @param parentNode
	 *            parent XML element
	 * 
	 * @return XML element representing this object.
	 * 
	 * @throws XmlSaveException
	 *             error while saving
	 * 
	 * @see org.w3c.dom.Element
	 */
	public Element saveXml(Element parentNode) throws XmlSaveException
	{
		// A null element name asks the implementation for its default name.
		return saveXml(parentNode, null, null, null);
	}

}
