package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.open.IAuthenticationStrategy;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This task closes an encapsulated SCP03 session.
 */
public class CloseEncapsulatedSCP03Task extends Task
{
    /**
     * Constants used in loading and saving the task to XML.
     */
    public interface Xml
    {
        /**
         * The name of the XML element that represents the task. Consists of namespace URI, name and default prefix.
         */
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
                "CloseEncapsulatedSCP03Task");
        /**
         * Name of the &quot;Name&quot; XML attribute that holds the name of the task.
         */
        String NameAttributeName = "Name";
    }

    /**
     * Loads the task from XML.
     * 
     * @param element
     *            the XML element storing the task
     * @throws XmlLoadException
     *             thrown when loading the task from XML fails
     */
    public CloseEncapsulatedSCP03Task(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Initializes a new instance; the strategy is only checked, not stored.
     * 
     * @param strategy
     *            the authentication strategy, must not be {@code null}
     */
    public CloseEncapsulatedSCP03Task(IAuthenticationStrategy strategy)
    {
    	Util.assertParameter(strategy);
    }

    /**
     * Initializes a new instance; the parameters are only checked, not stored.
     * 
     * @param keySet
     *            the key set, must not be {@code null}
     * @param securityLevel
     *            the security level, must not be {@code null}
     * @param pEncapsulatedCommand
     *            the encapsulated command
     */
    public CloseEncapsulatedSCP03Task(IGpSecureChannelKeySet keySet, GpSecureChannel.SecurityLevel securityLevel,
            Bytes pEncapsulatedCommand)
    {
    	Util.assertParameter(keySet);
        Util.assertParameter(securityLevel);

    }

    /**
     * Initializes a new instance.
     */
    public CloseEncapsulatedSCP03Task()
    {
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
	    // The cast requires the selected applet to be a GpApplet. Any other IGpApplet
	    // implementation fails here with ClassCastException.
	    GpApplet applet = (GpApplet)engine.getSelectedCardApplet();
	    applet.closeEncapsulatedSecureChannel();
    }

    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            // Only the name is persisted, so a reloaded task behaves the same as one created with
            // any constructor.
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
        // If the selected component is not a GP applet, no code is generated for this task.
        if (!context.checkState(ICardComponent.Type.GpApplet, this))
            return;

        // The variable is declared with an interface type, so it is cast as in internalExecute.
        String className = context.addImport(GpApplet.class);
        StringBuffer result = new StringBuffer();
        result.append("((").append(className).append(")").append(context.getApplet())
                .append(").closeEncapsulatedSecureChannel();");
        context.addTaskCode(result.toString());
    }

    @Override
    public String toString(boolean detailed)
    {
        if (detailed)
            return "";

        StringBuffer buf = new StringBuffer("CloseEncapsulatedSCP03");
        return buf.toString();
    }
}
