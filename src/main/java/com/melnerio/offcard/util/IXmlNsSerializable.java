package com.melnerio.offcard.util;

import org.w3c.dom.Element;

/**
 * XML serializable objects that can be saved into a given namespace.
 */
public interface IXmlNsSerializable extends IXmlSerializable
{
	/**
	 * Saves the object as a new child element of parent in the given namespace.
	 * @return the new element.
	 */
	public Element saveXml(Element parent, String nsUri, String prefix, String localName)
	throws XmlSaveException;
}
