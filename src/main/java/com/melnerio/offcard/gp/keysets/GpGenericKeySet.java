/*
 * Collects GpGenericKey objects into a GpKeySet, and hands PUT KEY encoding back to the encoder
 * through its generic-key-set methods, chained or not chained. The keys are saved as child
 * elements of a GpGenericKeySet element after the base content, and loadXml clears the list and
 * rebuilds one key from each child element. clone copies each key, and toSourceCode declares a
 * variable holding a new set built from a key array before the base class adds its settings.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class GpGenericKeySet extends GpKeySet
{
    private static final long serialVersionUID = 2101333445470713818L;

    public interface Xml 
    {
        public static final XmlElementName ElementName = 
        	new XmlElementName("GpGenericKeySet");
    }
    
    /**
     * Holds only GpGenericKey objects; the loops below cast each entry without a check.
     */
    ArrayList _keys = new ArrayList();
    
    public GpGenericKeySet(Element element) throws XmlLoadException
    {
        loadXml(element);
    }
    
    public GpGenericKeySet(GpGenericKey key) 
    {
        // A null key leaves the set empty rather than storing a null entry.
        if (key != null) {
            _keys.add(key);
        }
    }

    public GpGenericKeySet(GpGenericKey[] keys)
    {
    	Util.append(_keys, (Object[])keys);		
    }

    public Object clone()
    {
    	GpGenericKeySet copy = (GpGenericKeySet)super.clone();
    	
    	// The base clone would share the list, so a new list is filled with clones of each key.
    	copy._keys = new ArrayList();
    	for (int i = 0; i < _keys.size(); i++) {
    		copy._keys.add(((GpGenericKey)_keys.get(i)).clone());
    	}
    	
    	return copy;
    }
    
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) 
    {
		return encoder.encodeGenericKeySet(this);
    }

    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) 
    {
		// Unlike getEncoded, this calls the encoder's no-chaining method.
		return encoder.encodeGenericKeySetNoChaining(this);
    }

    public GpGenericKey[] getKeys() 
    {
    	// Builds a new array on each call, so changing the array does not change the set.
    	return (GpGenericKey[])_keys.toArray(new GpGenericKey[_keys.size()]);
    }
    
    public void loadXml(Element element) throws XmlLoadException 
    {
    	try {
    		// Cleared first so that reloading into an existing object replaces the keys instead of
    		// adding to them.
    		_keys.clear();
    		
    		super.loadXml(element);

    		Element []children = Util.Dom.getChildElements(element);
    		// Every child element of the set element is parsed as a GpGenericKey.
    		for (int i = 0; i < children.length; i++) {
    			_keys.add(new GpGenericKey(children[i]));
    		}
    	}
    	catch (XmlLoadException ex) {
    		throw ex;
    	}
    	catch (Exception ex) {
    		throw new XmlLoadException(this, ex);
    	}
    }

    public Element saveXml(Element parent, String namespace, String prefix, String name) throws XmlSaveException
    {
    	try {
    		Element element = 
    		super.saveXml(parent, namespace, prefix, name, Xml.ElementName);

    		for (int i = 0; i < _keys.size(); i++) {
    			((GpGenericKey)_keys.get(i)).saveXml(element, namespace, prefix, null);
    		}
            
    		// The key elements are added before the set element is attached to parent.
    		parent.appendChild(element);
    		return element;

    	} catch (XmlSaveException ex) {
    		throw ex;
    	} catch (Exception ex) {
    		throw new XmlSaveException(this, ex);
    	}
    }

    public void toSourceCode(ICodeGenerationContext context)
    {
    	String className = context.addImport(this.getClass());
    	String keyClassName = context.addImport(GpGenericKey.class); 
        
    	StringBuffer sb = new StringBuffer();

    	sb.append(className).append(" ");
    	sb.append(context.getVariable()).append(" = ");
    	sb.append("new ").append(className).append("(");

    	sb.append("new ").append(keyClassName).append("[] {\r\n");

    	for (int i = 0; i < _keys.size(); i++) {
    		GpGenericKey key = (GpGenericKey)_keys.get(i);
    		sb.append(context.getIndent(2)).append(key.toSourceCode(context));
    		// As in GpGenericKey, commas go only between keys, and key expressions are indented
    		// two levels.
    		if(i < _keys.size()-1) sb.append(",\r\n");
    	}
    	// Closes the array literal and the constructor call, and ends the declaration statement.
    	sb.append("});\r\n");

    	context.addCodeFragment(sb.toString());

    	super.toSourceCode(context);
    }
    
    public String toString()
    { 
        // For confidential sets only the base description is returned, so no key components are
        // printed.
        if (isConfidential()) {

            return super.toString();

        } else {

            StringBuffer sb = new StringBuffer("GlobalPlatform generic key set\r\n");

            sb.append(super.toString());
            
            for (int i = 0; i < _keys.size(); i++) {
                GpGenericKey k = (GpGenericKey)_keys.get(i);
                sb.append(k.toString());
            }

            return sb.toString();
        }
    }
}
