/*
 * Groups an ordered array of GpGenericKeyComponent objects into one key and saves it as a Key
 * element with one child per component. loadXml turns every child element back into a component,
 * clone copies each component, and toSourceCode emits a constructor expression with the components
 * as an array literal.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class GpGenericKey implements IXmlNsSerializable, Cloneable, Serializable {

	private static final long serialVersionUID = 1553302895940375694L;

	public interface Xml {
	    public static final XmlElementName ElementName = new XmlElementName("Key");
	}
	
	/**
	 * After any constructor this is an array and never null; a null argument gives an empty array.
	 */
	private GpGenericKeyComponent[] _components;

	public GpGenericKey(Element element) throws XmlLoadException
	{
		loadXml(element);
	}
	
	public GpGenericKey(GpGenericKeyComponent comp)
	{
		if (comp != null) {
			_components = new GpGenericKeyComponent [] {comp};
		}
		else {
			_components = new GpGenericKeyComponent[0];
		}
	}
	
	public GpGenericKey(GpGenericKeyComponent[] comps)
	{
		if (comps != null) {
			// Copies through a list and toArray, so the stored array is a new array and not the
			// caller's.
			ArrayList components = new ArrayList();
			Util.append(components, comps);
			_components = (GpGenericKeyComponent[])components.toArray(new GpGenericKeyComponent[components.size()]);
		}
		else {
			_components = new GpGenericKeyComponent[0];
		}
	}

	public Object clone() 
	{
		try {
			GpGenericKey copy = (GpGenericKey)super.clone();
			// Cloning the array alone would share the components, so each slot is then replaced
			// with a clone of its component.
			copy._components = _components.clone();
			for (int i = 0; i < _components.length; i++) {
				copy._components[i] = (GpGenericKeyComponent)_components[i].clone();
			}
			return copy;
		} catch (CloneNotSupportedException ex) { 
			// Cannot happen because the class implements Cloneable; it is turned into an unchecked
			// exception so clone declares no checked exception.
			throw new RuntimeException("internal error while cloning a GpGenericKey");
		}
	}

	public GpGenericKeyComponent[] getComponents() {
		// Returns the internal array, so changes made by the caller show up in this key.
		return _components;
	}
		
	public void loadXml(Element element) throws XmlLoadException {
		try {
			// Every child element becomes a component, whatever its tag name, and the document
			// order becomes the component order.
			Element []children = Util.Dom.getChildElements(element);
			_components = new GpGenericKeyComponent[children.length];			
			
			for (int i = 0; i < children.length; i++) {
				_components[i] = new GpGenericKeyComponent(children[i]);
			}
		}
		catch (XmlLoadException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new XmlLoadException(this, ex);
		}
	}

	public Element saveXml(Element parent) throws XmlSaveException
	{
		return saveXml(parent, null, null, null);
	}

	public Element saveXml(Element parent, String name) throws XmlSaveException
	{
		return saveXml(parent, null, null, name);
	}

	public Element saveXml(Element parent, String namespace, String prefix, String name) throws XmlSaveException
	{
		try {
			Element element = Util.Dom.createElementNs(parent, namespace, prefix, name, Xml.ElementName); 
				
			for (int i = 0; i < _components.length; i++) {
				// Passes a null name so that each component uses its own default element name.
				_components[i].saveXml(element, namespace, prefix, null);
			}
			
			parent.appendChild(element);
			return element;
		}
		catch (XmlSaveException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new XmlSaveException(this, ex);
		}
	}
	
	public String toSourceCode(ICodeGenerationContext context)
	{
		String className = context.addImport(this.getClass());	
		String componentClassName = context.addImport(GpGenericKeyComponent.class);	
		
		StringBuffer sb = new StringBuffer(); 

		sb.append("new ").append(className).append("(");
		sb.append("new ").append(componentClassName).append("[] {\r\n");
						
		for (int i = 0; i < _components.length; i++) {
			// Commas go only between entries, so two components give "a,\r\n" followed by "b" and
			// then the closing "})".
			sb.append(context.getIndent(2)).append(_components[i].toSourceCode(context));
			if(i < _components.length-1) sb.append(",\r\n");
		}
		sb.append("})");
		return sb.toString();
	}	
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("Key:\r\n");
		for (int i = 0; i < _components.length; i++) {
			sb.append(Util.indent(_components[i].toString(), " "));			
		}
		
		return sb.toString();
	}
}
