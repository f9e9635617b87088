package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Implements Get Data command according to GP2.2 specification.
 */
public class GetDataTask extends Task
{
	
	/**
	 * XML interface description
	 */
	public interface Xml
	{
		
		/**
		 * XML interface description
		 */
		public static final XmlElementName ElementName = new XmlElementName(
				"http://www.gi-de.com/offcard/gptasks/1.0",
				"ogpt",
				"GetDataTask");
		/**
		 * XML interface description
		 */
		public static final String NameAttributeName = "Name";
		/**
		 * XML interface description
		 */
		public static final String TagAttributeName = "Tag";
		
	}
	
	/**
	 * Transient: the result is never saved to XML and stays null until the task has executed.
	 */
	private transient Bytes _data;
	private Tag _tag;
	
	/**
	 * @param xmlElement XML element as defined for {@link #Xml}
	 * @throws XmlLoadException Thrown if the parameter represents incorrect or invalid XML.
	 */
	public GetDataTask(Element xmlElement) throws XmlLoadException
	{
		loadXml(xmlElement);
	}

	/**
	 * @param tag The first tag of the data object according to GP2.1.1, C9.3.3
	 */
	public GetDataTask(Tag tag)
	{
		Util.assertParameter(tag);
		_tag = tag;
	}
	
	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
	 */
	@Override
	protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
	{
		// Reads from the currently selected applet. Each execution overwrites the previous result.
		_data = engine.getSelectedCardApplet().getData(_tag);
	}
	
	/**
	 * @return The data object. Returns null if task has not been executed.
	 */
	public Bytes getData()
	{
		return _data;
	}
	
	/**
	 * @return Data tag
	 */
	public Tag getTag()
	{
		return _tag;
	}
	
	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#loadXml(org.w3c.dom.Element)
	 */
	@Override
	public void loadXml(Element xmlElement) throws XmlLoadException
	{
		try
		{
			_name = xmlElement.getAttribute(Xml.NameAttributeName);
			// Any failure while building the tag, such as a malformed or missing attribute, is
			// wrapped in XmlLoadException.
			_tag = new Tag(new Bytes(xmlElement.getAttribute(Xml.TagAttributeName)).trimLeft(0));
		}
		catch (Exception ex)
		{
			throw new XmlLoadException(this, ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Element saveXml(
			Element parent,
			String namespace,
			String prefix, 
			String elementName) throws XmlSaveException
	{
		try
		{
			Element xmlElement = Util.Dom.createElementNs(
					parent,
					namespace,
					prefix,
					elementName,
					Xml.ElementName);
			if (_name.length() > 0)
				xmlElement.setAttribute(Xml.NameAttributeName, _name);
			// Written with Tag.toString. loadXml must be able to parse this form back through
			// Bytes for the task to round-trip.
			xmlElement.setAttribute(Xml.TagAttributeName, _tag.toString());
			parent.appendChild(xmlElement);
			return xmlElement;
		}
		catch (Exception ex)
		{
			throw new XmlSaveException(this, ex);
		}
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#toSourceCode(com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
	 */
	@Override
	public void toSourceCode(ITaskCodeGenerationContext context)
	{
		if (!context.checkState(ICardComponent.Type.GpApplet, this))
			return;
		String bytesClassName = context.addImport(Bytes.class);
		StringBuffer sb = new StringBuffer();
		sb.append(bytesClassName).append(" data").append(context.getTaskNumber())
			.append(" = ");
		sb.append(context.getApplet()).append(".getData(");
		// The tag emits its own source expression, so the generated getData call uses the same tag
		// value.
		sb.append(_tag.toSourceCode(context)).append(");");
		context.addTaskCode(sb.toString());
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#toString(boolean)
	 */
	@Override
	public String toString(boolean result)
	{
		StringBuffer sb = new StringBuffer();
		// In result mode the text is empty until the task has executed and _data is set.
		if (result)
		{
			if (_data != null)
				sb.append("Data: ").append(_data.toString());
		}
		else
			sb.append("Get Data, Tag: ").append(_tag.toString());
		return sb.toString();
	}

}
