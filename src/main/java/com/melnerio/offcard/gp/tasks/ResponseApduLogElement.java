package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A log element for a response APDU of a task.
 *
 */
public class ResponseApduLogElement extends ApduLogElement
{
    /**
     * The name of the XML element for a {@link com.melnerio.offcard.gp.tasks.ResponseApduLogElement}.
     */
    public interface Xml
    {
        /** The name of the XML element for a {@link ResponseApduLogElement}. */
        String ResponseApduElementName = "ResponseApdu";
    }

    /**
     * Normal constructor.
     *
     * @param apdu the response APDU that was returned by the card and will be logged
     * @param taskLogElement the task log element to which this log element will be linked
     */
    public ResponseApduLogElement(Bytes apdu, TaskLogElement taskLogElement)
    {
        // The APDU bytes and the link to the owning task log element are handled entirely by
        // ApduLogElement.
        super(apdu, taskLogElement);
    }

    /**
     * Constructor to recreate a response APDU log element from an XML element.
     */
    public ResponseApduLogElement(Element element) throws XmlLoadException
    {
        super(element);
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.ApduLogElement#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public Element saveXml(Element parentElement, String namespaceUri, String prefix, String dummyLocalName) throws XmlSaveException
    {
        // The caller's local name is ignored. The element is always written as ResponseApdu.
        return super.saveXml(parentElement, namespaceUri, prefix, Xml.ResponseApduElementName);
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.ApduLogElement#toString(int, boolean)
     */
    @Override
    public String toString(int bytesPerLine, boolean showChildLogElements)
    {
        // The showChildLogElements flag is ignored. Only the "<- Response" label and the line
        // width are passed on.
        return super.toString("<- Response", bytesPerLine);
    }
}
