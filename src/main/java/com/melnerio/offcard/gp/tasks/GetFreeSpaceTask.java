/*
 * Asks the selected issuer security domain for the free space of one memory resource and keeps the
 * answer for callers to read. The resource comes from the constructor or from the ResourceName
 * attribute in XML. After internalExecute runs, getFreeSpace and toString(true) show the result.
 * saveXml and toSourceCode turn the same resource back into XML or into a generated getFreeSpace
 * call.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain.MemoryResource;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Retrieves free memory space.
 */
public class GetFreeSpaceTask extends Task
{

	/**
	 * XML interface description
	 */
	public interface Xml
	{
		
		public static final XmlElementName ElementName = new XmlElementName(
				"http://www.gi-de.com/offcard/gptasks/1.0",
				"ogpt",
				"GetFreeSpaceTask");
		public static final String NameAttributeName = "Name";
		/**
		 * Holds the resource's toString form, which loadXml turns back into a resource with
		 * MemoryResource.from.
		 */
		public static final String ResourceNameAttributeName = "ResourceName";
		
	}
	
	/**
	 * -1 means the task has not run yet; as a transient field it is not kept by Java
	 * serialization.
	 */
	private transient int _freeSpace = -1;
	private MemoryResource _memoryResource;
	
	/**
	 * @param xmlElement XML element as defined for {@link #Xml}
	 * @throws XmlLoadException Thrown if the parameter represents incorrect or invalid XML.
	 */
	public GetFreeSpaceTask(Element xmlElement) throws XmlLoadException
	{
		loadXml(xmlElement);
	}
	
	/**
	 * @param memoryResource Resource for which to return the free space
	 */
	public GetFreeSpaceTask(MemoryResource memoryResource)
	{
		Util.assertParameter(memoryResource);
		_memoryResource = memoryResource;
	}
	
	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
	 */
	@Override
	protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
	{
		// Queries the issuer security domain rather than the selected applet, and each run
		// overwrites the earlier result.
		_freeSpace = engine.getSelectedIssuerSecurityDomain().getFreeSpace(_memoryResource);
	}
	
	/**
	 * @return Free space, measured in bytes. Returns -1 if task has not been executed.
	 */
	public int getFreeSpace()
	{
		return _freeSpace;
	}
	
	/**
	 * @return Requested resource for which to return the free space
	 */
	public MemoryResource getMemoryResource()
	{
		return _memoryResource;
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
			// A missing Name attribute gives an empty string under DOM rules, so saveXml leaves it
			// out again.
			_memoryResource = MemoryResource.from(xmlElement.getAttribute(Xml.ResourceNameAttributeName));
		}
		catch (Exception ex)
		{
			// Any parse error, including one from MemoryResource.from, reaches the caller as an
			// XmlLoadException.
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
			// Writes the same string form that loadXml reads back.
			xmlElement.setAttribute(Xml.ResourceNameAttributeName, _memoryResource.toString());
			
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
		// Emits no code unless the generation context is on an issuer security domain.
		if (!context.checkState(ICardComponent.Type.IssuerSecurityDomain, this))
			return;
		String memResClassName = context.addImport(MemoryResource.class);
		StringBuffer sb = new StringBuffer();
		// The task number makes the variable unique; for task 3 this gives "int freeSpace3 = ".
		sb.append("int freeSpace").append(context.getTaskNumber())
			.append(" = ");
		sb.append(context.getApplet()).append(".getFreeSpace(");
		// Names the resource by its static field on the imported MemoryResource class, so the
		// generated code compiles against that constant.
		sb.append(memResClassName).append(".")
			.append(Util.getStaticFieldName(_memoryResource))
			.append(");");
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
			// With the default -1 the result text stays empty; after the card reports 2048 it
			// reads "Free space: 2048 bytes".
			if (_freeSpace >= 0)
				sb.append("Free space: ")
					.append(Integer.toString(_freeSpace))
					.append(" bytes");
		}
		else
			sb.append("Get Free Space, ")
				.append(_memoryResource.toString());
		return sb.toString();
	}

}
