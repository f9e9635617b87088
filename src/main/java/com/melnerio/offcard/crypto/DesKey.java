/*
 * A single-DES secret key of exactly 8 bytes, optionally named, built from raw bytes, an XML
 * element or a generic key, and saved as XML. The raw-byte and XML constructors check the length
 * before storing the value through getRestrictedValue; the generic-key constructor relies on
 * assertKey instead.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class DesKey extends SecretKey
{
    private static final long serialVersionUID = 3880385402279376880L;

    /**
     * Exactly one unnamed component of 8 bytes.
     */
    private static final GenericKey.KeyComponentSpec[] ComponentSpecs =
    {
            new GenericKey.KeyComponentSpec("", new int[] {8}, null),
    };

    /** DES key type */
    public static final String KeyType = "DES";


    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("DesKey");
    }


    public DesKey(Bytes value)
    {
        // Null or any length but 8 throws IllegalArgumentException, so a 16-byte value is rejected
        // here even though DesEdeKey accepts it.
        if ((value == null) || (value.getLength() != 8))
            throw new IllegalArgumentException("invalid key value");

        _value = getRestrictedValue(value, true, false);
    }


    public DesKey(Bytes value, String name)
    {
        this(value);

        _name = Util.assign(name);
    }


    /**
     * The XmlLoadException for a wrong length passes through unwrapped, other exceptions become an
     * XmlLoadException with this key, and an absent Name attribute gives an empty name.
     */
    public DesKey(Element element)
           throws XmlLoadException
    {
        try {
            Bytes value = new Bytes(element);
            if (value.getLength() != 8)
                throw new XmlLoadException("invalid key value", null);

            _value = getRestrictedValue(value, false, false);
            _name = element.getAttribute("Name");
        } catch (XmlLoadException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlLoadException(this, ex);
        }
    }


    public DesKey(GenericKey key)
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
     * Writes the value element, named by Util.assign from the argument and "DesKey", then adds the
     * Name attribute to it.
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
