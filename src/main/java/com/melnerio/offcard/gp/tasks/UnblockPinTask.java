/*
 * A task that unblocks the card PIN through the issuer security domain the engine has selected,
 * and carries no data of its own beyond an optional name. The same task can be loaded from and
 * saved to an XML element holding only a Name attribute, turned into one line of generated Java
 * source, and described as text.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Unblocks the card PIN. 
 * 
 *
 */
public class UnblockPinTask extends Task
{
    /**
     * XML content definitions.
     */
    public interface Xml
    {
        /**
         * Unblock PIN element.
         */
        static final XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "UnblockPinTask");

        /**
         * The optional task name.
         */
        static final String NameAttributeName = "Name";
    }
    
    /**
     * Creates a task object for an XML DOM element.
     * 
     * @param element
     *            the XML DOM node for the task element.
     * @throws XmlLoadException if the XML element value cannot be parsed.
     */
    public UnblockPinTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Creates an unblock PIN task.
     */
    public UnblockPinTask()
    {
    }

    /**
     * {@inheritDoc}
     */
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        // Execution passes straight to the selected issuer security domain; nothing from the task
        // or the channel state is sent along.
        engine.getSelectedIssuerSecurityDomain().unblockPin();
    }

    /**
     * {@inheritDoc}
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            // DOM getAttribute returns an empty string when the attribute is absent, so an unnamed
            // element leaves the name empty rather than null.
            _name = element.getAttribute("Name");
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
            // The Name attribute is written only for a non-empty name, so an unnamed task saves as
            // an empty element.
            if (_name.length() > 0) element.setAttribute("Name", _name);
            parent.appendChild(element);
            return element;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        // If the context's check for an issuer security domain fails, the task adds no code at
        // all.
        if (!context.checkState(ICardComponent.Type.IssuerSecurityDomain, this)) return;

        StringBuffer sb = new StringBuffer();
        // With an applet variable named "isd", this produces "isd.unblockPin();".
        sb.append(context.getApplet()).append(".unblockPin();");
        context.addTaskCode(sb.toString());
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString(boolean result)
    {
        if (result) return "";
        return "Unblock PIN";
    }
}
