package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A task that resets a card (terminal).
 *
 *  @see IChannel
 */
public class ResetCardTask extends Task
{
    /**
     * The name of the XML element for a {@link com.melnerio.offcard.gp.tasks.ResetCardTask}.
     */
    public interface Xml
    {
        /** The name of the XML element for a {@link ResetCardTask}. */
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "ResetCardTask");

        /** The name of the Name attribute. */
        String NameAttributeName = "Name";
        /** The name of the Initialization attribute. */
        String InitializationAttributeName = "Initialization";
    }

    /**
     * _resetInfo is transient and stays null until execute has run. _initialization is the only
     * reset setting that is saved.
     */
    private String       _initialization = null;
    private transient IResetInfo	   _resetInfo;

    /**
     * Creates a new task instance with data loaded from an XML element.
     * @param	element			the XmlElement to load the task data from
     * @throws  XmlLoadException
     */
    public ResetCardTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Creates a new reset task.
     * @param initialization the initialization string for warm/cold resets
     */
    public ResetCardTask(String initialization)
    {
        // "Reset" is the same fallback that loadXml uses when the Initialization attribute is
        // absent.
        _initialization = Util.assign(initialization, "Reset");
    }

    /**
     * Resets the card using the configured initialization string and stores the returned
     * reset info.
     * @param taskEngine the current task engine
     * @see ITaskEngine#reset(String)
     */
    @Override
    public void execute(ITaskEngine taskEngine) throws TerminalException
    {
        // The reset info returned by the engine is kept for getResetInfo and for the result text.
        _resetInfo = taskEngine.reset(_initialization);
    }

    /** Returns the initialization string for warm/cold resets. */
    public String getInitialization()
    {
        return _initialization;
    }

    /** Returns the reset info returned by reset(). */
    public IResetInfo getResetInfo()
    {
        return _resetInfo;
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#loadXml(org.w3c.dom.Element)
     */
    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
            // A missing attribute falls back to "Reset", matching the string constructor.
            _initialization = Util.Dom.getAttributeValue(element, Xml.InitializationAttributeName, "Reset");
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

            // Unlike Name, Initialization is always written, so a reload does not depend on the
            // fallback.
            element.setAttribute(Xml.InitializationAttributeName, _initialization);

            parentElement.appendChild(element);
        }
        catch(Exception e)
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
        String       initString, fieldString, initClassName, resetInfoClass;
        StringBuffer sb;

        if (!context.checkState(null, this))
            return;

        initString = null;
        // If the string equals the value of a static field in IChannel.Initialization, the
        // generated code names that constant. Otherwise it embeds the string as a quoted literal.
        fieldString = Util.getStaticFieldName(IChannel.Initialization.class, _initialization);
        if (fieldString != null)
        {
            initClassName = context.addImport(IChannel.Initialization.class);
            initString = initClassName + "." + fieldString;
        }
        else
            initString = "\"" + _initialization + "\"";

        resetInfoClass = context.addImport(IResetInfo.class);

        sb = new StringBuffer();
        // "\r\n" splits the reset call and the reset-info declaration into two lines within one
        // task code block.
        sb.append(context.getChannel()).append(".reset(").append(initString).append(");\r\n");
        sb.append(resetInfoClass).append(" resetInfo").append(context.getTaskNumber()).append(" = ");
        sb.append(context.getChannel()).append(".getResetInfo();");
        context.addTaskCode(sb.toString());

        context.resetCard();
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
            // Before execute there is no reset info, so the result text is empty.
            if (_resetInfo != null)
                sb.append("Reset info: ").append(_resetInfo.toBytes().toString());
        }
        else
        {
            sb.append("Reset");
            if (_initialization != null && _initialization.length() > 0)
                sb.append(", ").append(_initialization);
        }

        return sb.toString();
    }
}
