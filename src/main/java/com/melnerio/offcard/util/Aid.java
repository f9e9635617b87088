/*
 * Holds a byte value of at most 16 bytes as an application identifier, with an optional display
 * name, built from bytes, a range, a string or an XML element. Every constructor first runs the
 * no-argument one, which installs the shared length restriction. The later assign call therefore
 * throws RestrictionException for input longer than 16 bytes, and the constructor rethrows it as
 * IllegalArgumentException. The name travels with the bytes through assign, XML load and save, and
 * toString, which falls back to AidNameRegistry and then to the plain byte text.
 */
package com.melnerio.offcard.util;

import org.w3c.dom.Element;

/**
 * Application Identifier.
 *
 */
public class Aid extends Bytes
{
    private static final long serialVersionUID = -6245050979132865833L;

    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("Aid");

        String NameAttributeName = "Name";
    }

    /**
     * Shared by every instance: minimum 0, maximum 16 bytes, with true passed as the restriction's
     * final flag.
     */
    static BytesLengthRestriction _lengthRestriction =
        new BytesLengthRestriction(0, 16, true);

    /**
     * An empty name means the AID has no name of its own, which toString takes as the cue to ask
     * the registry.
     */
    private String _name = "";

    public Aid()
    {
        super(0, 16);
        setRestriction(_lengthRestriction);
    }

    public Aid(Bytes aid)
    {
        this();

        try
        {
            super.assign(aid);
        }
        catch (RestrictionException e)
        {
            throw new IllegalArgumentException("aid too long");
        }
    }

    public Aid(Bytes src, int srcIndex, int srcLength)
    {
        this();

        try
        {
            super.assign(src, srcIndex, srcLength);
        }
        catch (RestrictionException e)
        {
            throw new IllegalArgumentException("aid too long");
        }
    }

    public Aid(Bytes.Range range)
    {
        this();

        try
        {
            super.assign(range);
        }
        catch (RestrictionException e)
        {
            throw new IllegalArgumentException("aid too long");
        }
    }

    public Aid(Bytes aid, String name)
    {
        this();

        try
        {
            super.assign(aid);
        }
        catch (RestrictionException e)
        {
            throw new IllegalArgumentException("aid too long");
        }

        setName(name);
    }

    public Aid(org.w3c.dom.Element element)
    throws com.melnerio.offcard.util.XmlLoadException
    {
        this();
        loadXml(element);
    }

    public Aid(String aid)
    {
        this();

        try
        {
            super.assign(aid);
        }
        catch (RestrictionException e)
        {
            throw new IllegalArgumentException("aid too long");
        }
    }

    public Aid(String aid, String name)
    {
        this();

        try
        {
            super.assign(aid);
        }
        catch (RestrictionException e)
        {
            throw new IllegalArgumentException("aid too long");
        }

        setName(name);
    }

    /**
     * Copies both the bytes and the name; a null argument leaves the name as it was.
     */
    public Aid assign(Aid aid)
    {
        super.assign(aid);

        if (aid != null)
            _name = aid._name;

        return this;
    }

    @Override
    public Object clone()
    {
        // The restriction is set on the copy so that it carries the same 16-byte limit as the
        // original.
        Aid aid = (Aid)super.clone();
        aid.setRestriction(_lengthRestriction);
        return aid;
    }

    @Override
    public Bytes empty()
    {
        // Clears the name along with the bytes so an emptied AID does not keep a stale label.
        super.empty();
        _name = "";
        return this;
    }

    public String getName()
    {
        return _name;
    }

    @Override
    public void loadXml(org.w3c.dom.Element element)
    throws com.melnerio.offcard.util.XmlLoadException
    {
        try
        {
            super.loadXml(element);
            // A DOM element without a Name attribute returns the empty string, so the AID stays
            // unnamed.
            _name = element.getAttribute(Xml.NameAttributeName);
        }
        catch (XmlLoadException e)
        {
            // An XmlLoadException passes through unchanged; any other exception is wrapped with
            // this object as context.
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    @Override
    public org.w3c.dom.Element saveXml(
        org.w3c.dom.Element parent, String namespaceUri, String prefix, String localName)
        throws com.melnerio.offcard.util.XmlSaveException
    {
        try
        {
            // Util.assign chooses between the given local name and the Aid element name, and the
            // Name attribute is then added to the element the superclass wrote.
            org.w3c.dom.Element element = super.saveXml(
                parent,
                namespaceUri,
                prefix,
                Util.assign(localName, Xml.ElementName.getLocalName()));

            Util.Dom.setAttribute(element, Xml.NameAttributeName, _name);

            return element;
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

    public void setName(String name)
    {
        _name = Util.assign(name);
    }

    @Override
    public String toString()
    {
        // Lookup order is the own name, then the name the registry holds for equal bytes, then the
        // byte text; an unnamed AID whose bytes are registered as X prints X.
        String name = _name;
        if (name.length() > 0)
            return name;
        else
        {
            name = AidNameRegistry.getInstance().getName(this);
            if (name.length() > 0)
                return name;
            else
                return super.toString();
        }
    }

    @Override
    public String toString(boolean botAreDigits)
    {
        // Ignores its flag and returns the plain byte text from the superclass, skipping both name
        // lookups.
        return super.toString();
    }
}
