/*
 * Holds up to three two-byte load parameters, carried as children C6, C7 and C8 of an EF TLV, with
 * every tag using a one-byte length codec. assign parses bytes into the three fields, the setters
 * normalise values to two bytes, and toBytes rebuilds the EF TLV with only the children that are
 * set. When all three fields are null the object is empty and serialises to zero bytes.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.BerTag;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

public class LoadParametersField
    implements IBytesSerializable
{
    private static final ITag efTag = new BerTag("EF").setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag c6Tag = new BerTag("C6").setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag c7Tag = new BerTag("C7").setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag c8Tag = new BerTag("C8").setLengthCodec(ByteLengthCodec.getInstance());
    /**
     * Given to the parser as prototypes so it recognises these four tags and their length codec.
     */
    private static final ITag[] Tags = new ITag[] { efTag, c6Tag, c7Tag, c8Tag };
    
    private Bytes _c6Data;
    private Bytes _c7Data;
    private Bytes _c8Data;
    
    /**
     * Parsed values must already be exactly length bytes; unlike formatParameter, no padding or
     * trimming is applied.
     */
    private static Bytes checkValue(Bytes value, int length)
    {
        if (length != value.getLength())
            throw new IllegalArgumentException("unsupported length");
            
        return value;
    }

    /**
     * Null stays null, which clears the parameter. A shorter value is right-aligned in a new
     * buffer of the target length, e.g. 10 becomes 00 10. A longer value is accepted only if its
     * extra leading bytes are zero: 00 00 12 34 becomes 12 34, while 01 12 34 throws.
     */
    private static Bytes formatParameter(Bytes parameter, int length)
    {
        if (parameter == null)
            return null;
        if (parameter.getLength() == length)
            return parameter;
        if (parameter.getLength() < length)
        {
            Bytes formattedParameter = new Bytes(length);
            formattedParameter.set(length-parameter.getLength(), parameter);
            return formattedParameter;
        }
        for (int i = 0; i < parameter.getLength() - length; ++i)
        {
            if (parameter.get(i) != 0)
                throw new IllegalArgumentException("parameter too large.");
        }
        return parameter.getRight(length);
    }

    public LoadParametersField()
    {
    }
    
    public LoadParametersField(Bytes data)
    {
        assign(data);
    }

    /**
     * Clears first, so null or empty input leaves the field empty. The outer tag must be EF, and
     * any child other than C6, C7 or C8 is rejected; a repeated child overwrites the earlier one.
     * A failure part-way can leave some fields set, and non-argument parse errors are rethrown
     * without their cause.
     */
    public void assign(Bytes data)
    {
        clear();
        if (data == null || data.isEmpty())
            return;
        try
        {
            IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags);
            GenericTlv tlv = parser.create(data);
            if (!efTag.equals(tlv.getTag()))
                throw new IllegalArgumentException("tag 'EF' not found");
            for (int i = 0; i < tlv.getNumberOfChildren(false); ++i)
            {
                GenericTlv child = tlv.getChild(i);
                if (c6Tag.equals(child.getTag()))
                    _c6Data = checkValue(child.getValue(), 2);
                else if (c7Tag.equals(child.getTag()))
                    _c7Data = checkValue(child.getValue(), 2);
                else if (c8Tag.equals(child.getTag()))
                    _c8Data = checkValue(child.getValue(), 2);
                else
                    throw new IllegalArgumentException("unknown content");
            }
        }
        catch (IllegalArgumentException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("illegal load parameter field");
        }
    }


    public void clear()
    {
        _c6Data = null;
        _c7Data = null;
        _c8Data = null;
    }

    public Bytes getNonVolatileCodeLimit()
    {
        return _c6Data;
    }

    public Bytes getVolatileDataLimit()
    {
        return _c7Data;
    }

    public Bytes getNonVolatileDataLimit()
    {
        return _c8Data;
    }

    public boolean isEmpty()
    {
        return (_c6Data == null) && (_c7Data == null) && (_c8Data == null);
    }

    public void setNonVolatileCodeLimit(Bytes c6Data)
    {
        _c6Data = formatParameter(c6Data, 2);
    }

    public void setVolatileDataLimit(Bytes c7Data)
    {
        _c7Data = formatParameter(c7Data, 2);
    }

    public void setNonVolatileDataLimit(Bytes c8Data)
    {
        _c8Data = formatParameter(c8Data, 2);
    }

    /**
     * Children are always emitted in C6, C7, C8 order, regardless of the order the setters were
     * called.
     */
    public Bytes toBytes()
    {
        if (!isEmpty())
        {
            GenericTlv efTlv = new GenericTlv(efTag);
            
            if (_c6Data != null)
                efTlv.appendChild(new GenericTlv(c6Tag, _c6Data));
            if (_c7Data != null)
                efTlv.appendChild(new GenericTlv(c7Tag, _c7Data));
            if (_c8Data != null)
                efTlv.appendChild(new GenericTlv(c8Tag, _c8Data));
    
            return efTlv.toBytes();
        }
        
        return new Bytes(0);
    }

    /**
     * Produces one CRLF-terminated line per set parameter, and an empty string when nothing is
     * set.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        if (_c6Data != null)
            sb.append("Non volatile code minimum memory requirement (C6): ").append(_c6Data.toString(true)).append("\r\n");
        if (_c7Data != null)
            sb.append("Volatile data minimum memory requirement (C7): ").append(_c7Data.toString(true)).append("\r\n");
        if (_c8Data != null)
            sb.append("Non volatile data minimum memory requirement (C8): ").append(_c8Data.toString(true)).append("\r\n");
    
        return sb.toString();
    }
}
