package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A task that selects an applet on a card.
 *
 */
public class SelectAppletTask extends Task
{
    /**
     * The name of the XML element for a {@link com.melnerio.offcard.gp.tasks.SelectAppletTask}.
     */
    public interface Xml
    {
        /** The name of the XML element for a {@link SelectAppletTask}. */
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "SelectAppletTask");
        /** The name of the AppletInstanceAid element. */
        String AppletInstanceAidElementName = "AppletInstanceAid";

        /** The name of the Name attribute. */
        String NameAttributeName = "Name";
        /** The name of the Type attribute. */
        String TypeAttributeName = "Type";
    }

    /**
     * _fci is transient and stays null until execute has run, so it is never saved to XML.
     */
    private Aid                       _aid;
    private ICardComponent.Type _type;
    private transient Bytes				_fci;

    /**
     * Creates a new task instance with data loaded from an XML element.
     * @param	element			the XmlElement to load the task data from
     * @throws  XmlLoadException
     */
    public SelectAppletTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Creates a new select applet task.
     * @param aid the applet AID or instance AID to select
     * @param type the type of applet to select
     */
    public SelectAppletTask(Aid aid, ICardComponent.Type type)
    {
        // Only these four types can be selected. Any other type is rejected before any field is
        // set.
        if (type != ICardComponent.Type.Applet && type != ICardComponent.Type.GpApplet && type != ICardComponent.Type.SecurityDomain && type != ICardComponent.Type.IssuerSecurityDomain)
            throw new IllegalArgumentException("illegal type");

        // GpApplet is stored as Applet, so getType and saveXml never report GpApplet from this
        // constructor.
        if (type == ICardComponent.Type.GpApplet)
            _type = ICardComponent.Type.Applet;
        else
            _type = type;

        _aid = new Aid(aid);

        // An empty AID is allowed only for the issuer security domain. loadXml enforces the same
        // rule.
        if (_aid.isEmpty() && type != ICardComponent.Type.IssuerSecurityDomain)
            throw new IllegalArgumentException("illegal AID");
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
     */
    @Override
    protected void internalExecute(ITaskEngine taskEngine, GpChannelState currentState) throws TerminalException
    {
        Aid    aid;
        IGpApplet Applet;

        _fci = taskEngine.select(_aid, _type);

        aid = _aid;
        Applet = taskEngine.getSelectedCardApplet();
        // The AID reported by the selected applet is preferred. The requested AID, for example an
        // empty issuer security domain AID, is used only when the applet has none.
        if (Applet != null && Applet.getAid() != null && !Applet.getAid().isEmpty())
            aid = Applet.getAid();

        // A new selection ends any secure channel, so the state is set back to unsecured with no
        // TAR and a class byte of -1.
        currentState.setSelected(aid);
        currentState.setSecured(GpSecureChannel.SecurityLevel.None);
        currentState.setTar(null);
        currentState.setClassByte(-1);
    }

    /** Returns the applet AID or instance AID to select. */
    public Aid getAid()
    {
        return _aid;
    }

    /** Returns the type of applet to select. */
    public ICardComponent.Type getType()
    {
        return _type;
    }

    /** Returns the FCI of the selected applet. */
    public Bytes getFci()
    {
        return _fci;
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#loadXml(org.w3c.dom.Element)
     */
    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        ICardComponent.Type type;
        Aid    aid;
        Element aidElement;

        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
            type = ICardComponent.Type.from(element.getAttribute(Xml.TypeAttributeName));

            aid = new Aid();
            aidElement = Util.Dom.getElementByTagNameNs(element, Xml.AppletInstanceAidElementName);
            // The AppletInstanceAid element is optional. Without it the AID stays empty, which
            // passes only for the issuer security domain.
            if (aidElement != null)
                aid.loadXml(aidElement);

            if (aid.isEmpty() && type != ICardComponent.Type.IssuerSecurityDomain)
                throw new InvalidDataException("illegal AID");

            // Fields are assigned only after validation, so a failed load leaves the previous
            // values in place.
            _type = type;
            _aid = aid;
        }
        catch (XmlLoadException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public Element saveXml(Element parentElement, String namespaceUri, String prefix, String localName) throws XmlSaveException
    {
        Element element;

        try
        {
            element = Util.Dom.createElementNs(parentElement, namespaceUri, prefix, localName, Xml.ElementName);
            if (_name.length() > 0)
                element.setAttribute(Xml.NameAttributeName, _name);

            element.setAttribute(Xml.TypeAttributeName, _type.toString());

            // An empty AID is not written, and it loads back as empty under the same issuer
            // security domain rule.
            if (_aid != null && _aid.getLength() > 0)
                new Bytes(_aid).saveXml(element, namespaceUri, prefix, Xml.AppletInstanceAidElementName);

            parentElement.appendChild(element);
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }

        return element;
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#toSourceCode(com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
     */
    @Override
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        String       bytesClassName;
        StringBuffer sb;

        if (!context.checkState(null, this))
            return;

        context.select(_aid, _type);

        bytesClassName = context.addImport(Bytes.class);
        sb = new StringBuffer();
        // For example, task 5 yields "Bytes fci5 = <applet>.select();", using the name that
        // addImport returns.
        sb.append(bytesClassName).append(" fci").append(context.getTaskNumber()).append(" = ");
        sb.append(context.getApplet()).append(".select();");
        context.addTaskCode(sb.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#toString(boolean)
     */
    @Override
    public String toString(boolean resultOnly)
    {
        StringBuffer sb = new StringBuffer();

        if (resultOnly)
        {
            // The result text stays empty until execute has stored an FCI.
            if (_fci != null)
                sb.append("FCI: ").append(_fci.toString());
        }
        else
        {
            sb.append("Select Applet");

            if (_aid != null && _aid.toString().length() > 0)
                sb.append(", ").append(_aid.toString());
        }

        return sb.toString();
    }
}
