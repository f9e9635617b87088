/*
 * Represents a single primitive TLV (tag, length, value) element. It can be parsed from bytes or a
 * hex string, built from a tag and a value, edited in place, and written to and read from XML.
 * Parsing passes a one-element int array as a shared cursor: the Tag constructor and
 * Tlv.internalValueFromBytes each advance it, so afterwards it marks the first value byte. The tag
 * and any surplus bytes live in fields inherited from Tlv, and only the value is held here.
 * Constructed tags are rejected unless a non-strict variant is used.
 */
package com.melnerio.offcard.util;

import org.w3c.dom.Element;

public class PrimitiveTlv extends Tlv
{
    /**
     * Constants for XML serialization and deserialization.
     *
     */
    public interface Xml
    {
        /**
         * Names used when writing the XML element and read back by loadXml, so both sides stay in
         * step.
         */
        XmlElementName ElementName = new XmlElementName("PrimitiveTlv");
        String TagAttributeName = "Tag";
        String SurplusAttributeName = "Surplus";
    }

    /**
     * Every constructor leaves this non-null, using an empty Bytes when no value is given.
     * setValue(null) empties it rather than clearing the reference.
     */
    private Bytes _value;

    public PrimitiveTlv()
    {
        _value = new Bytes();
    }

    public PrimitiveTlv(Bytes tlv)
    {
        this(tlv, true);
    }

    public PrimitiveTlv(Bytes tlv, boolean strict)
    {
        this(tlv, strict, false);
    }

    public PrimitiveTlv(
        Bytes tlv, 
        boolean strict, 
        boolean allowSurplusBytes)
    {
        try
        {
            // A mutable cursor shared by the tag and length readers. After both calls, offset[0]
            // points at the first value byte.
            int[] offset = new int[] {0};

            Tag tag = new Tag(tlv, offset);

            if (strict && tag.isConstructed())
            {
                throw new IllegalArgumentException("constructed tag specified");
            }
            _tag = tag;


            int length = Tlv.internalValueFromBytes(tlv, offset);

            _value = new Bytes(tlv, offset[0], length);

            // offset[0] now marks the end of this TLV, so it can be compared with the input length
            // to detect trailing bytes.
            offset[0] += length;

            // Example: 5 input bytes with a 1-byte tag, a 1-byte length and a 2-byte value leave
            // offset[0] at 4. The last byte is then kept as _surplus via getRight(1) when surplus
            // is allowed, and rejected otherwise.
            if (allowSurplusBytes)
            {
                if (offset[0] != tlv.getLength())
                {
                    _surplus = tlv.getRight(tlv.getLength() - offset[0]);
                }
            }
            else
            {
                if (offset[0] != tlv.getLength())
                {
                    throw new IllegalArgumentException("surplus bytes");
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            // Input that is cut short surfaces as an index error while reading. It is reported the
            // same way as the other format errors.
            throw new IllegalArgumentException(
                "invalid tlv byte representation:"
                + e.getMessage());
        }
    }

    public PrimitiveTlv(Bytes tlv, int[] index)
    {
        this(tlv, index, true);
    }

    /**
     * Parses one TLV and leaves index[0] just past it, so callers can read consecutive TLVs from
     * one buffer. Trailing bytes are not checked here.
     */
    public PrimitiveTlv(Bytes tlv, int[] index, boolean strict)
    {
        super(new Tag(tlv, index));

        if (strict && this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        int length = Tlv.internalValueFromBytes(tlv, index);
        _value = new Bytes (tlv, index[0], length);
        index[0] += length;
    }

    public PrimitiveTlv(String tlv)
    {
        this(new Bytes(tlv));
    }

    /**
     * Always strict, so a constructed tag is rejected even when surplus bytes are allowed.
     */
    public PrimitiveTlv(String tlv, boolean allowSurplusBytes)
    {
        this(new Bytes(tlv), true, allowSurplusBytes);
    }

    public PrimitiveTlv(String tag, Bytes value)
    {
        super(tag);

        if (this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        if (value == null)
        {
            _value = new Bytes();
        }
        else
        {
            _value = value;
        }
    }

    public PrimitiveTlv(
        String tag,
        Bytes value,
        int index,
        int length)
    {
        super(tag);

        if (this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        _value = new Bytes(value, index, length);
    }

    public PrimitiveTlv(String tag, String value)
    {
        super(tag);

        if (this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        _value = new Bytes(value);
    }

    public PrimitiveTlv(Tag tag)
    {
        super(tag);

        if (this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        _value = new Bytes();
    }

    public PrimitiveTlv(Tag tag, Bytes value)
    {
        super(tag);

        if (this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        if (value == null)
        {
            _value = new Bytes();
        }
        else
        {
            _value = value;
        }
    }

    /**
     * With strict false, a constructed tag is stored as a primitive TLV without complaint.
     */
    public PrimitiveTlv(
        Tag tag,
        Bytes value,
        boolean strict)
    {
        super(tag);

        if (strict && this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        if (value == null)
        {
            _value = new Bytes();
        }
        else
        {
            _value = value;
        }
    }

    public PrimitiveTlv(
        Tag tag,
        Bytes value,
        int index,
        int length)
    {
        super(tag);

        if (this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        _value = new Bytes(value, index, length);
    }

    public PrimitiveTlv(
        Tag tag,
        Bytes value,
        int index,
        int length,
        boolean strict)
    {
        super(tag);

        if (strict && this.getTag().isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }
        
        _value = new Bytes(value, index, length);
    }

    /**
     * The stored Bytes may be the same object a caller passed to a constructor or setValue, so
     * changes made here are shared with that caller.
     */
    public Tlv appendValue(Bytes bytes)
    {
        _value.append(bytes);
        return this;
    }

    public Tlv clearValue()
    {
        _value.empty();
        return this;
    }

    /**
     * Object.clone copies the _value reference, so the clone receives its own Bytes from
     * _value.clone().
     */
    public Object clone()
    {
        PrimitiveTlv o = (PrimitiveTlv)super.clone();
        o._value = (Bytes)_value.clone();
        return o;
    }

    /**
     * Combines Tlv equality with value equality. hashCode uses the same two parts, keeping equal
     * objects hashing alike.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof PrimitiveTlv))
        {
            return false;
        }

        PrimitiveTlv o = (PrimitiveTlv)obj;

        if (!super.equals(o))
        {
            return false;
        }

        if(!_value.equals(o._value))
        {
            return false;
        }

        return true;
    }

    /**
     * Re-parses this object from index and returns the index just past the TLV. Example: index 3
     * with a 1-byte tag, 1-byte length and 4-byte value returns 9. Any bytes after the TLV are
     * ignored.
     */
    public int from(Bytes tlv, int index)
    {
        int[] offset = new int[] {index};

        Tag tag = new Tag(tlv, offset);

        if (tag.isConstructed())
        {
            throw new IllegalArgumentException("constructed tag specified");
        }

        int length = Tlv.internalValueFromBytes(tlv, offset);
        // The value is filled in before the tag is replaced, so a failure while reading the length
        // leaves both unchanged.
        _value.assign(tlv, offset[0], length);
        _tag = tag;
        offset[0] += length;

        return offset[0];
    }

    public Bytes getValue()
    {
        return _value;
    }

    public int getValueSize()
    {
        return _value.getLength();
    }

    public int hashCode()
    {
        int result = super.hashCode();

        result = 37 * result + _value.hashCode();

        return result;
    }

    public boolean isEmpty()
    {
        return _value.isEmpty();
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, which is mapped to a null
     * surplus here. The surplus is assigned before the constructed-tag check, so a rejected
     * element still overwrites _surplus. Tag and value are set only after all reads succeed.
     */
    public void loadXml(Element element)
        throws XmlLoadException
    {
        try
        {
            Tag tag = new Tag(element.getAttribute(Xml.TagAttributeName));

            String surplusString = element.getAttribute(
                Xml.SurplusAttributeName);

            _surplus = surplusString.length() <= 0
                ? null
                : new Bytes(surplusString);
            
            // The first catch rethrows this exception unchanged. Any other failure is wrapped in
            // an XmlLoadException.
            if (tag.isConstructed())
            {
                throw new XmlLoadException(
                    this,
                    "constructed tag specified",
                    null);
            }
    
            Bytes value = new Bytes(element);

            this.setTag(tag);
            this.setValue(value);
        }
        catch (XmlLoadException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    public Element saveXml(Element parent)
        throws XmlSaveException
    {
        return saveXml(
                parent,
                Xml.ElementName.getNamespaceUri(),
                Xml.ElementName.getPrefix(),
                null);
    }

    public Element saveXml(
        Element parent,
        String localName)
        throws XmlSaveException
    {
        return saveXml(
                parent,
                Xml.ElementName.getNamespaceUri(),
                Xml.ElementName.getPrefix(),
                localName);
    }

    /**
     * Bytes.saveXml creates the element holding the value. The Tag attribute is added after it,
     * and Surplus only when it is present, matching what loadXml reads back.
     */
    public Element saveXml(
        Element parent,
        String namespaceURI,
        String qualifiedBaseName,
        String localName)
        throws XmlSaveException
    {
        try
        {
            Element element = _value.saveXml(
                    parent,
                    namespaceURI,
                    qualifiedBaseName,
                    Util.assign(
                        localName,
                        Xml.ElementName.getLocalName()));

            element.setAttribute(Xml.TagAttributeName, _tag.toString());
    
            if (_surplus != null)
            {
                element.setAttribute(Xml.SurplusAttributeName, _surplus.toString());
            }
    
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

    /**
     * Keeps the primitive invariant for callers such as loadXml. Use setTag(tag, false) to bypass
     * the check.
     */
    public Tlv setTag(Tag tag)
    {
        if (tag.isConstructed())
        {
            throw new IllegalArgumentException("tag is constructed");
        }

        _tag = tag;

        return this;
    }

    public Tlv setTag(Tag tag, boolean strict)
    {
        if (strict && tag.isConstructed())
        {
            throw new IllegalArgumentException("tag is constructed");
        }

        _tag = tag;

        return this;
    }

    /**
     * A non-null value is stored by reference, not copied.
     */
    public Tlv setValue(Bytes value)
    {
        if (value == null)
        {
            _value.empty();
        }
        else
        {
            _value = value;
        }

        return this;
    }

    public Tlv setValue(Bytes value, int offset, int length)
    {
        _value.assign(value, offset, length);
        return this;
    }

    /**
     * Writes the value bytes at index and returns the position after them. Example: index 10 with
     * a 3-byte value returns 13.
     */
    public int valueIntoBytes(Bytes result, int index)
    {
        result.set(index, _value, 0, -1);
        index += _value.getLength();
        return index;
    }
}
