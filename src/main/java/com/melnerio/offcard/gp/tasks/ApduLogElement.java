package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Contains <code>APDU</code> data. Instances of this classes are not intended for public use.
 *
 */
public abstract class ApduLogElement extends LogElement
{
    /**
     * Constants used in loading and saving this element to XML.
     */
    public interface Xml
    {
        /**
         * Name of the &quot;Time&quot; attribute.
         */
        String TimeAttributeName = "Time";
    }

    private Bytes _apdu;
    /**
     * Transient and not written to XML, so an element loaded from XML has no task until setTask is
     * called.
     */
    private transient TaskLogElement _task;
    /**
     * -1 means the duration is unknown. saveXml then leaves out the Time attribute, and loadXml
     * turns a missing attribute back into -1.
     */
    private long _duration = -1;

    /**
     * Initializes a new instance. This constructor is used internally, do not call it!
     * 
     * @param apdu the APDU
     * @param task the task log element to which this element belongs to
     */
    public ApduLogElement(Bytes apdu, TaskLogElement task)
    {
        _apdu = apdu;
        _task = task;
    }

    /**
     * Initializes a new instance.
     * 
     * @param element
     *            the XML element from which the data are to be loaded
     * @throws XmlLoadException
     */
    public ApduLogElement(Element element) throws XmlLoadException
    {
        loadXml(element);
    }

    /**
     * Returns the APDU data.
     * 
     * @return apdu
     */
    public Bytes getApdu()
    {
        return _apdu;
    }

    /**
     * Returns the command duration in milliseconds or -1 if unknown.
     * 
     * @return duration in milliseconds or -1 if unknown
     */
    public long getDuration()
    {
        return _duration;
    }

	/**
	 * Returns the task log element to which this element belongs to.
	 * 
	 * @return the task log element to which this element belongs to
	 */
	public TaskLogElement getTask()
	{
		return _task;
	}

	@Override
    public void loadXml(Element element) throws XmlLoadException
	{
        try
        {
            _apdu = new Bytes(element);
            String sTime = element.getAttribute(Xml.TimeAttributeName);
            // DOM getAttribute returns an empty string for a missing attribute, so an absent Time
            // attribute loads as -1. A value Long.parseLong rejects falls through to the generic
            // catch.
            if (sTime.length() > 0)
                _duration = Long.parseLong(sTime);
            else
                _duration = -1;
        }
        catch (XmlLoadException e)
        {
            // Rethrown unchanged so that a failure inside the Bytes constructor is not wrapped a
            // second time.
            throw e;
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
            Element elem = _apdu.saveXml(node, namespaceUri, namespacePrefix, elementName);
            // Only non-negative durations are written, so -1 round-trips as a missing attribute.
            if (_duration >= 0)
            {
                elem.setAttribute(Xml.TimeAttributeName, Long.toString(_duration));
            }
            return elem;
        }
        catch (XmlSaveException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
	}

	/**
	 * Sets the command duration in milliseconds.
	 * 
	 * @param duration the command duration in milliseconds
	 */
    public void setDuration(long duration)
    {
        _duration = duration;
    }

	/**
	 * Sets the task to which this element belongs to.
	 * 
	 * @param task the task to which this element belongs to
	 */
	public void setTask(TaskLogElement task)
	{
		_task = task;
	}

    String toString(String prefix, int bytesPerLine)
    {
        StringBuffer result = new StringBuffer();
        result.append("\r\n ").append(prefix).append(" APDU:\r\n");
        BasicBytesFormatter formatter = new BasicBytesFormatter();
        formatter.setLineIndent("    ");
        formatter.setBytesPerLine(bytesPerLine);
        formatter.setLineSeparator("\r\n");

        result.append(_apdu.toString(formatter));
        // Only positive durations are printed, so a duration of 0 is saved to XML but not shown
        // here.
        if (_duration > 0)
            result.append("\r\n    Command time: ").append(Long.toString(_duration)).append(" ms\r\n");
        return result.toString();
    }
}
