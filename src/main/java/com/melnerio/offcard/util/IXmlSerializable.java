package com.melnerio.offcard.util;

import org.w3c.dom.Element;

/**
 * Objects that load themselves from and save themselves into XML elements.
 */
public interface IXmlSerializable
{
	/**
	 * Loads the object from the given element.
	 */
	public void loadXml(Element element) throws XmlLoadException;

	/**
	 * Saves the object as a new child element of parent.
	 * @return the new element.
	 */
	public Element saveXml(Element parent) throws XmlSaveException;

	/**
	 * Saves the object as a new child element of parent with the given local name.
	 * @return the new element.
	 */
	public Element saveXml(Element parent, String localName) throws XmlSaveException;
}
