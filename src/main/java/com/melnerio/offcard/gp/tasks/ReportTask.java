package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A task that generates a report.
 *
 */
public class ReportTask extends Task
{
    /**
     * The name of the XML element for a {@link com.melnerio.offcard.gp.tasks.ReportTask}.
     */
    public interface Xml
    {
        /** The name of the XML element for a {@link ReportTask}. */
        XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "ReportTask");

        /** The name of the Name attribute. */
        String NameAttributeName = "Name";
        /** The name of the Format attribute. */
        String FormatAttributeName = "Format";
        /** The name of the Comment attribute. */
        String CommentAttributeName = "Comment";
    }

    /**
     * _format holds the format only until execute runs; after that it holds the generated report.
     */
    private String    _format;
    private String    _comment;

    /**
     * Creates a new task instance with data loaded from an XML element.
     * @param	element			the XmlElement to load the task data from
     * @throws  XmlLoadException
     */
    public ReportTask(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Creates a new report task.
     * @param format	the report format
     */
    public ReportTask(String format)
    {
        _format  = Util.assign(format);
        // The comment starts as "" so that the length check in saveXml has a string to test.
        _comment = "";
    }

    /**
     * Creates a new report task.
     * @param format	the report format
     * @param comment	a comment to be added to the report
     */
    public ReportTask(String format, String comment)
    {
        _format  = Util.assign(format);
        _comment = Util.assign(comment);
    }

    /**
     * Generates a report string from the format and the comment stored in this report task,
     * and stores the report string.
     * @param taskEngine the current task engine
     * @see com.melnerio.offcard.gp.tasks.ITaskEngine#generateReport(String,String)
     */
    @Override
    public void execute(ITaskEngine taskEngine) throws TerminalException
    {
        // This overwrites the format with the report. A second execute therefore uses the report
        // as its format, and saveXml afterwards stores the report rather than the original format.
        _format = taskEngine.generateReport(_format, _comment);
    }

    /** Returns the comment.*/
    public String getComment()
    {
        return _comment;
    }

    /** Returns the format, or the report string once execute() has been called. */
    public String getFormat()
    {
        return _format;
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
            // Attributes that are missing come back from DOM getAttribute as "", which matches
            // saveXml leaving out empty values.
            _format = element.getAttribute(Xml.FormatAttributeName);
            _comment = element.getAttribute(Xml.CommentAttributeName);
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

            // Empty values are not written. loadXml restores them as "".
            if (_format.length() > 0)
                element.setAttribute(Xml.FormatAttributeName, _format);

            if (_comment.length() > 0)
                element.setAttribute(Xml.CommentAttributeName, _comment);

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
        // Passing null requires no particular card component to be selected.
        if (!context.checkState(null, this))
            return;

        // Only a placeholder comment is emitted, so nothing is executed in generated code.
        context.addTaskCode("// Code generation for report task not supported.");
    }

    /*
     * (non-Javadoc)
     * @see com.melnerio.offcard.gp.tasks.Task#toString(boolean)
     */
    @Override
    public String toString(boolean resultOnly)
    {
        if (resultOnly) return "";
        return "Report";
    }
}
