package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Retrieves the key information of the selected security domain.
 */
public class GetKeyInformationTask extends Task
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
				"GetKeyInformationTask");
		/**
		 * XML interface description
		 */
		public static final String NameAttributeName = "Name";
		
	}
	
	/**
	 * Transient: the result is never saved to XML and stays null until the task has executed.
	 */
	private transient GpKeyInformation _keyInfo;
	
	/**
	 * @param xmlElement XML element as defined for {@link #Xml}
	 * @throws XmlLoadException Thrown if the parameter represents incorrect or invalid XML.
	 */
	public GetKeyInformationTask(Element xmlElement) throws XmlLoadException
	{
		loadXml(xmlElement);
	}

	/**
	 * Constructor
	 */
	public GetKeyInformationTask()
	{
		// Nothing to do
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
	 */
	@Override
	protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
	{
		// Reads from the selected security domain. Each execution replaces the previous result.
		_keyInfo = engine.getSelectedSecurityDomain().getKeyInformation();
	}
	
	/**
	 * @return The key information. Returns null if task has not been executed.
	 */
	public GpKeyInformation getKeyInformation()
	{
		return _keyInfo;
	}
	
	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#loadXml(org.w3c.dom.Element)
	 */
	@Override
	public void loadXml(Element xmlElement) throws XmlLoadException
	{
		try
		{
			// The name is the only configuration this task has; nothing else is read or written.
			_name = xmlElement.getAttribute(Xml.NameAttributeName);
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
			// An empty name leaves the attribute out; loadXml then reads back an empty name.
			if (_name.length() > 0)
				xmlElement.setAttribute(Xml.NameAttributeName, _name);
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
		// No code is generated unless the context is positioned on a security domain.
		if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
			return;
		String keyInfoClassName = context.addImport(GpKeyInformation.class);
		StringBuffer sb = new StringBuffer();
		sb.append(keyInfoClassName).append(" keyInfo").append(context.getTaskNumber())
			.append(" = ");
		sb.append(context.getApplet()).append(".getKeyInformation();");
		context.addTaskCode(sb.toString());		
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#toString(boolean)
	 */
	@Override
	public String toString(boolean result)
	{
		StringBuffer sb = new StringBuffer();
		if (result)
		{
			// In result mode the text is empty until the task has executed and _keyInfo is set.
			if (_keyInfo != null)
				sb.append("Key Information: ")
					.append(_keyInfo.toString());
		}
		else
			sb.append("Get Key Information");
		return sb.toString();
	}

}
