package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This task closes an OTA session.
 * <p>
 * The task stores the AID of the selected applet just before closing the session.
 * </p>
 * 
 */
public class CloseOtaSessionTask extends Task
{
    /**
     * Constants used in loading an saving this to XML.
     */
    public interface Xml
    {
        /**
         * The name of the XML element that represents the task. Consists of namespace URI, name and default prefix.
         */
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
                "CloseOtaSessionTask");

        /**
         * Name of the &quot;Name&quot; XML attribute that holds the name of the task.
         */
        String NameAttributeName = "Name";
    }

    /**
     * Transient and never restored by loadXml, so it is null until internalExecute has run.
     */
    transient Aid _aid;

    /**
     * Initializes a new instance.
     */
    public CloseOtaSessionTask()
    {
    }

    /**
     * Loads the task from XML.
     * 
     * @param element
     *            the XML element storing the task
     * @throws XmlLoadException
     */
    public CloseOtaSessionTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Returns the AID of the applet that was selected when the session was closed.
     * 
     * @return the AID of the applet, or {@code null} if the task has not been executed yet
     */
    public Aid getAppletAid()
    {
        return _aid;
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        // The AID is read before the session is closed, so it names the applet selected while the
        // session was still open.
        _aid = engine.getSelectedCardApplet().getAid();
        engine.closeOtaSession();
    }

    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    @Override
    public Element saveXml(Element node, String namespaceUri, String namespacePrefix, String elementName)
            throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(node, namespaceUri, namespacePrefix, elementName,
                    Xml.ElementName);
            if (_name.length() > 0)
                element.setAttribute(Xml.NameAttributeName, _name);
            node.appendChild(element);
            return element;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        if (!context.checkState(ICardComponent.Type.GpApplet, this))
        {
            return;
        }
        // The context is updated before the code line is added, in the same order as
        // internalExecute.
        context.closeOtaSession();

        StringBuffer result = new StringBuffer();
        result.append(context.getApplet()).append(".closeOtaSession();");
        context.addTaskCode(result.toString());
    }

    @Override
    public String toString(boolean detailed)
    {
        if (detailed)
            return "";
        return "Close OTA Session";
    }
}
