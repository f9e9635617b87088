/*
 * A triple-DES secret key of 16 or 24 bytes with an optional name, created from raw bytes, an XML
 * element or a generic key, and saved back as XML. The raw-byte and XML constructors check the
 * length themselves; the generic-key constructor leaves that to assertKey with ComponentSpecs.
 * Each stores its value through the inherited getRestrictedValue.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class DesEdeKey extends SecretKey
{
    private static final long serialVersionUID = 6037089195091325944L;

    /**
     * A single unnamed component of 16 or 24 bytes.
     */
    private static final GenericKey.KeyComponentSpec[] ComponentSpecs =
    {
            new GenericKey.KeyComponentSpec("", new int[] {16,24}, null),
    };

    /** Triple DES key type */
    public static final String KeyType = "DESede";


    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("DesEdeKey");
    }


    public DesEdeKey(Bytes value)
    {
        // An 8-byte or 32-byte value, like null, throws IllegalArgumentException.
        if ((value == null) || ((value.getLength() != 16) && (value.getLength() != 24)))
            throw new IllegalArgumentException("invalid key value");

        _value = getRestrictedValue(value, true, false);
    }


    public DesEdeKey(Bytes value, String name)
    {
        this(value);

        _name = Util.assign(name);
    }


    /**
     * Length errors are thrown as XmlLoadException with their own message, other exceptions are
     * wrapped with this key, and a missing Name attribute yields an empty name.
     */
    public DesEdeKey(Element element)
              throws XmlLoadException
    {
        try {
            Bytes value = new Bytes(element);
            if ((value.getLength() != 16) && (value.getLength() != 24))
                throw new XmlLoadException("invalid key value", null);

            _value = getRestrictedValue(value, false, false);
            _name = element.getAttribute("Name");
        } catch (XmlLoadException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlLoadException(this, ex);
        }
    }


    public DesEdeKey(GenericKey key)
    {
        key.assertKey(KeyType, ComponentSpecs, null);
        _value = getRestrictedValue(key.getValue(), true, false);
        _name = key.getName();
    }


    public String getKeyType()
    {
        return KeyType;
    }


    /**
     * Util.assign chooses the element name from the argument and "DesEdeKey"; the Name attribute
     * goes on the element the value wrote.
     */
    public Element saveXml(Element parentElement, String namespaceUri, String prefix, String elementName)
                    throws XmlSaveException
    {
        try {
            Element element = _value.saveXml(parentElement, namespaceUri, prefix, Util.assign(elementName, Xml.ElementName.getLocalName()));
            Util.Dom.setAttribute(element, "Name", _name);
            return element;
        } catch (XmlSaveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlSaveException(this, ex);
        }
    }
}
