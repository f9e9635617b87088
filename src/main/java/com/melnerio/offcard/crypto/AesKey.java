/*
 * An AES secret key of 16, 24 or 32 bytes with an optional name, built from raw bytes, an XML
 * element or a generic key, and written back to XML. The raw-byte and XML constructors check the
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

public class AesKey extends SecretKey
{
    private static final long serialVersionUID = 7726974130911358345L;

    /**
     * One unnamed component whose allowed lengths are 16, 24 or 32 bytes, checked against a
     * GenericKey in the conversion constructor.
     */
    private static final GenericKey.KeyComponentSpec[] ComponentSpecs =
    {
            new GenericKey.KeyComponentSpec("", new int[] {16,24,32}, null),
    };

    /** AES key type */
    public static final String KeyType = "AES";


    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("AesKey");
    }


    public AesKey(Bytes value)
    {
        // Null or any other length fails fast; a 20-byte value, for example, throws
        // IllegalArgumentException.
        if ((value == null)
            || ((value.getLength() != 16) && (value.getLength() != 24) && (value.getLength() != 32)))
            throw new IllegalArgumentException("invalid key value");

        _value = getRestrictedValue(value, true, false);
    }


    public AesKey(Bytes value, String name)
    {
        this(value);

        _name = Util.assign(name);
    }


    public AesKey(Element element)
               throws XmlLoadException
    {
        try {
            Bytes value = new Bytes(element);
            if ((value.getLength() != 16) && (value.getLength() != 24) && (value.getLength() != 32))
                throw new XmlLoadException("invalid key value", null);

            _value = getRestrictedValue(value, false, false);
            // DOM getAttribute returns an empty string when Name is absent, so such a key gets an
            // empty name, not null.
            _name = element.getAttribute("Name");
        } catch (XmlLoadException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlLoadException(this, ex);
        }
    }


    public AesKey(GenericKey key)
    {
        key.assertKey(KeyType, ComponentSpecs, null);
        _value = getRestrictedValue(key.getValue(), true, false);
        _name = key.getName();
    }


    public String getKeyType()
    {
        return KeyType;
    }


    public Element saveXml(Element parentElement, String namespaceUri, String prefix, String elementName)
                    throws XmlSaveException
    {
        try {
            // Util.assign chooses the element name from the caller's argument and "AesKey"; the
            // Name attribute is then set on the element the value wrote.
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
