package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Contains a command <code>APDU</code> and additional information. Instances of this class are not intended for public
 * use.
 */
public class CommandApduLogElement extends ApduLogElement
{
    /**
     * Constants used in loading and saving this element to XML.
     */
    public interface Xml
    {
        /**
         * Name of the &quot;CommandApdu&quot; XML element that represents a command to a smart card.
         */
        String CommandApduElementName = "CommandApdu";
    }

    /**
     * Initializes a new instance.
     * 
     * @param task
     *            the {@link TaskLogElement task log element} to which this command belongs to
     * @param apdu
     *            the command data
     */
    public CommandApduLogElement(Bytes apdu, TaskLogElement task)
    {
        super(apdu, task);
    }

    /**
     * Initializes a new instance.
     * 
     * @param element
     *            the XML element from which the data are to be loaded
     * @throws XmlLoadException
     */
    public CommandApduLogElement(Element element) throws XmlLoadException
    {
        super(element);
    }

    // always saved under the command element name, whatever name is passed
    @Override
    public Element saveXml(Element node, String namespaceUri, String namespacePrefix, String elementName)
            throws XmlSaveException
    {
        return super.saveXml(node, namespaceUri, namespacePrefix, Xml.CommandApduElementName);
    }

    @Override
    public String toString(int bytesPerLine, boolean includeChildren)
    {
        // The "-> Command" prefix marks the direction of the APDU. bytesPerLine is passed on, and
        // includeChildren has no effect here.
        return super.toString("-> Command", bytesPerLine);
    }
}
