package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Abstract class for all key containers.
 * This class provides implementation for commonly used methods.
 */
public abstract class Key implements IKey, Cloneable
{
    /**
     * Gets a restricted chunk as a read-only byte buffer.
     * @param value Bytes to copy; must not be null.
     * @param clone true to clone value, false to keep reference.
     * @param trim true to trim leading zeros, false to keep it as is.
     * @return Bytes read-only.
     */
    protected static Bytes getRestrictedValue(Bytes value, boolean clone, boolean trim)
    {
        // When clone is false, the trim and the read-only restriction are applied to the caller's
        // own Bytes.
        Bytes normalizedValue;
        
        if (clone)
            normalizedValue = (Bytes)value.clone();
        else
            normalizedValue = value;
        if (trim)
        {
            // Leading zero bytes are removed. For example, 00 00 01 02 becomes 01 02.
            normalizedValue.trimLeft(0);
            // An all-zero value trims to empty, so one zero byte is put back. For example, 00 00
            // becomes 00, and the result is never empty.
            if (normalizedValue.isEmpty())
                normalizedValue.append(0);
        }
        return normalizedValue.setRestriction(BytesReadOnlyRestriction.getInstance(true));
    }
    
    /**
     * Gets a restricted chunk as a read-only byte buffer (or null if not available).
     * @param value Bytes to copy; can be null.
     * @param clone true to clone value, false to keep reference.
     * @param trim true to trim leading zeros, false to keep it as is.
     * @return Bytes read-only (or null).
     */
    protected static Bytes getOptionalRestrictedValue(Bytes value, boolean clone, boolean trim)
    {
        // A null value passes through as null, with no cloning, trimming or restriction.
        if (value == null)
            return null;
        else
            return getRestrictedValue(value, clone, trim);
    }
    
    /**
     * Constructor.
     */
    protected Key()
    {
        // The empty string stands for "no name", keeping getName and toString free of null checks.
        _name = "";
    }

    /**
     * Constructor.
     * @param name Name; must not be null.
     */
    protected Key(String name)
    {
        _name = Util.assign(name);
    }

    /**
     * Method to explicitly convert to {@link GenericKey}.
     * @return Generic key; it should never be null.
     */
    public abstract GenericKey toGenericKey();
    
    /**
     * Method to explicitly clone.
     * @return Copy of this instance.
     */
    public Object clone()
    {
        Key key = null;
        try
        {
            // Object.clone copies fields shallowly, so a subclass's field values are shared with
            // the copy unless that subclass copies them itself.
            key = (Key)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // This class implements Cloneable, so super.clone does not throw this exception here.
            throw new RuntimeException("internal error while cloning a Key");
        }
        return key;
    }
    
    /**
     * Gets the algorithm associated to this key.
     * @return The algorithm associated to this key; never null.
     */
    public String getAlgorithm()
    {
        return Legacy.split(getKeyType(), "-")[0];
    }

    /**
     * Gets the key name.
     * @return Name; never null (returns empty string if there is actually no name assigned).
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Loading from XML is not supported for this key.
     * @param element Ignored.
     * @throws XmlLoadException always.
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        // Every subclass inherits this, so a subclass that does not override it cannot be loaded
        // from XML at all.
        throw new XmlLoadException("assignment from XML not supported for unmodifiable key", null);
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parent) throws XmlSaveException
    {
        return saveXml(parent, null, null, null);
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parent, String localName) throws XmlSaveException
    {
        return saveXml(parent, null, null, localName);
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getKeyType()).append(" key").append("\r\n");
        if (_name.length() > 0)
            sb.append("Name: ").append(_name).append("\r\n");
        return sb.toString();
    }

    /**
     * XML tags.
     */
    public interface Xml
    {
        String NameAttributeName = "Name";
    }
    
    protected String _name;   // not null, but can be empty
}
