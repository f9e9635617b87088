/*
 * Models a smart-card command APDU as a 4-byte header (CLA, INS, P1, P2), a data field of up to
 * 65535 bytes, an optional Le value, a name and a flag that forces extended-length encoding.
 * assign(Bytes) parses raw bytes or hex strings and recognises the four command cases in short and
 * extended form. toBytes and getLength rebuild the encoding, and isExtended picks the form for
 * both. equals and hashCode cover header, data, Le presence and value, effective extended form and
 * name. XML loading and saving go through the byte form plus a name attribute, and toSourceCode
 * emits a matching constructor call.
 */
package com.melnerio.offcard.util;

import java.io.Serializable;

import org.w3c.dom.Element;

public class CommandApdu implements Cloneable, IXmlNsSerializable, Serializable
{
    private static final long serialVersionUID = -399099754023668583L;

    public static interface Xml
    {
        public static final XmlElementName ElementName = new XmlElementName(
            "CommandApdu");
        public static final String NameAttributeName = "Name";
    }

    /**
     * Shared by each instance's data field and set again in clone; it limits data to 0..65535
     * bytes, which is why setData and the data constructors turn a RestrictionException into
     * IllegalArgumentException.
     */
    static BytesLengthRestriction _dataLimit = new BytesLengthRestriction(0,
        65535, /* continuous */true);

    protected Bytes _data;
    protected Bytes _header;
    protected boolean _lePresent;
    protected String _name;
    /**
     * Expected response length, 0..65535 as checked by assertLe; reset to 0 whenever Le is
     * removed, so an absent Le always reads as 0.
     */
    protected int _le;
    /**
     * Forces extended encoding even for lengths that fit in one byte; isExtended ignores it for
     * case 1 commands that have neither data nor Le.
     */
    protected boolean _forceExtended;

    public CommandApdu()
    {
        _data = new Bytes(0, 260);
        // The restriction is attached before any assign, so oversized data is rejected from the
        // first assignment on.
        _data.setRestriction(_dataLimit);
        _header = new Bytes(4);
        _le = 0;
        _lePresent = false;
        _name = "";
        _forceExtended = false;
    }

    public CommandApdu(Bytes cmd)
    {
        this();
        assign(cmd);
    }

    public CommandApdu(CommandApdu cmd)
    {
        this();
        assign(cmd);
    }

    public CommandApdu(Element element) throws XmlLoadException
    {
        this();
        loadXml(element);
    }

    /**
     * Leaves data empty and Le absent, giving a case 1 command.
     */
    public CommandApdu(int cla, int ins, int p1, int p2)
    {
        this();

        _header.set(0, cla);
        _header.set(1, ins);
        _header.set(2, p1);
        _header.set(3, p2);
    }

    public CommandApdu(int cla, int ins, int p1, int p2, Bytes data)
    {
        this(cla, ins, p1, p2);
        try
        {
            _data.assign(data);
        }
        catch (RestrictionException ex)
        {
            throw new IllegalArgumentException("data parameter too long");
        }
    }

    /**
     * Sets Le through the Le constructor first and data second, so an out-of-range Le fails before
     * any data is copied.
     */
    public CommandApdu(int cla, int ins, int p1, int p2, Bytes data, int le)
    {
        this(cla, ins, p1, p2, le);
        try
        {
            _data.assign(data);
        }
        catch (RestrictionException ex)
        {
            throw new IllegalArgumentException("data parameter too long");
        }
    }

    public CommandApdu(int cla, int ins, int p1, int p2, int le)
    {
        this(cla, ins, p1, p2);
        assertLe(le);
        _lePresent = true;
        _le = le;
    }

    /**
     * Parses the hex text into bytes and then applies the same case detection as assign(Bytes), so
     * inconsistent lengths raise IllegalArgumentException.
     */
    public CommandApdu(String hexString)
    {
        this();
        assign(hexString);
    }

    private void assertLe(int le)
    {
        if (le < 0 || le > 65535)
            throw new IllegalArgumentException("LE value out of range");
    }

    /**
     * Parses an encoded command, choosing the case from the total length and byte 4 (P3); the name
     * is left unchanged. Null clears the command, and fewer than 5 bytes are taken as a bare
     * header after clearing. Example: 00 A4 04 00 02 3F 00 has P3 = 2 and length 7 = 2 + 5, so it
     * becomes short case 3 with data 3F 00.
     */
    public CommandApdu assign(Bytes cmd)
    {
        if (cmd == null)
        {
            clear();
            return this;
        }

        if (cmd.getLength() < 5)
        {
            clear();
            _header.set(0, cmd, 0, cmd
                .getLength());
        }
        else
            if (cmd.getLength() == 5)
            {
                _header.set(0, cmd, 0, 4);
                _data.empty();
                // Exactly 5 bytes is short case 2, with byte 4 as Le.
                _le = cmd.get(4);
                _lePresent = true;
                _forceExtended = false;
            }
            else
            {
                int p3 = cmd.get(4);
                // A nonzero P3 is a short Lc, so the total must be Lc + 5 with no Le, or Lc + 6
                // with a trailing one-byte Le.
                if (p3 > 0)
                {
                    int lc = p3;
                    if (cmd.getLength() == lc + 5)
                    {
                        _header
                            .set(0, cmd, 0, 4);
                        _data.assign(cmd, 5, lc);
                        _le = 0;
                        _lePresent = false;
                        _forceExtended = false;
                    }
                    else
                        if (cmd.getLength() == lc + 6)
                        {
                            _header.set(0, cmd,
                                0, 4);
                            _data.assign(cmd, 5,
                                lc);
                            _le = cmd.get(cmd.getLength()
                                - 1);
                            _lePresent = true;
                            _forceExtended = false;
                        }
                        else
                            throw new IllegalArgumentException(
                                "Failed to construct APDU: LC and length inconsistent");
                }
                else
                    if (cmd.getLength() == 6)
                    {
                        // A P3 of zero marks extended form, which needs at least 7 bytes, so a
                        // 6-byte command cannot be decoded.
                        throw new IllegalArgumentException(
                            "Failed to construct APDU: LE and length inconsistent");
                    }
                    else
                        if (cmd.getLength() == 7)
                        {
                            _header.set(0, cmd,
                                0, 4);
                            _data.empty();
                            // Extended case 2 has Le in bytes 5 and 6; for example, 00 B0 00 00 00
                            // 01 00 gives Le 256. An Le below 256 sets _forceExtended, so toBytes
                            // produces the same extended bytes again instead of a shorter
                            // short-form encoding.
                            _le = cmd.getInt(
                                5,
                                2);
                            _lePresent = true;
                            _forceExtended = (_le < 256);
                        }
                        else
                        {
                            // Extended case 3 or 4 has Lc in bytes 5 and 6 and data from offset 7.
                            // A case 4 command ends with a two-byte Le, which makes the total Lc +
                            // 9.
                            int lc = cmd.getInt(5,
                                2);
                            if (lc == 0)
                                throw new IllegalArgumentException(
                                    "Failed to construct APDU: LC must no be zero");
                            if (cmd.getLength() == lc + 7)
                            {
                                _header.set(0, cmd,
                                    0, 4);
                                _data.assign(cmd,
                                    7, lc);
                                _le = 0;
                                _lePresent = false;
                                _forceExtended = (lc < 256);
                            }
                            else
                                if (cmd.getLength() == lc + 9)
                                {
                                    _header.set(0, cmd,
                                        0, 4);
                                    _data.assign(cmd,
                                        7,
                                        lc);
                                    _le = cmd
                                        .getInt(
                                            cmd.getLength()
                                                - 2,
                                            2);
                                    _lePresent = true;
                                    // Extended form is forced only when neither Lc nor Le alone
                                    // would require it, which again keeps the byte round trip
                                    // identical.
                                    _forceExtended = ((lc < 256) && (_le < 256));
                                }
                                else
                                    throw new IllegalArgumentException(
                                        "Failed to construct APDU: LC and length inconsistent");
                        }
            }
        return this;
    }

    /**
     * Copies every field, including the name, into this instance's own header and data objects.
     * Unlike assign(Bytes), a null argument also resets the name to empty.
     */
    public CommandApdu assign(CommandApdu cmd)
    {
        if (cmd == null)
        {
            clear();
            _name = "";
        }
        else
        {
            _header.assign(cmd._header);
            _data.assign(cmd._data);
            _le = cmd._le;
            _lePresent = cmd._lePresent;
            _name = cmd._name;
            _forceExtended = cmd._forceExtended;
        }
        return this;
    }

    public CommandApdu assign(String hexString)
    {
        return assign(new Bytes(hexString));
    }

    /**
     * Resets header, data and Le state but keeps the name.
     */
    public CommandApdu clear()
    {
        _header.set(0, -1, 0);
        _data.empty();
        _le = 0;
        _lePresent = false;
        _forceExtended = false;
        return this;
    }

    @Override
    public Object clone()
    {
        CommandApdu command = null;

        try
        {
            // super.clone copies fields shallowly, so header and data are cloned separately to
            // keep the two commands from sharing mutable Bytes; the shared data restriction is
            // then set on the cloned data.
            command = (CommandApdu) super.clone();
            command._header = (Bytes) _header.clone();
            command._data = (Bytes) _data.clone();
            command._data.setRestriction(_dataLimit);
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException(
                "internal error while cloning a CommandApdu");
        }

        return command;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof CommandApdu))
            return false;

        CommandApdu other = (CommandApdu) obj;
        if (!_header.equals(other._header))
            return false;
        if (!_data.equals(other._data))
            return false;
        if (_lePresent != other._lePresent)
            return false;
        // Le is compared only when present. The effective extended form, not the raw
        // _forceExtended flag, is compared, so a forced flag on a case 1 command does not affect
        // equality.
        if (_lePresent && (_le != other._le))
            return false;
        if (isExtended() != other.isExtended())
            return false;
        if (!_name.equals(other._name))
            return false;

        return true;
    }

    public int getChannel()
    {
        // The channel number is the low two bits of CLA, the same bits that setChannel writes.
        return _header.get(0) & 3;
    }

    public int getCla()
    {
        return _header.get(0);
    }

    /**
     * Returns the data field object itself, so changing it changes this command.
     */
    public Bytes getData()
    {
        return _data;
    }

    public int getIns()
    {
        return _header.get(1);
    }

    public int getLe()
    {
        return _le;
    }

    /**
     * Computes the encoded size so that it matches toBytes. Example: short case 4 with 2 data
     * bytes gives 4 + (2 + 1) + 1 = 8; the same command in extended form gives 5 + (2 + 2) + 2 =
     * 11.
     */
    public int getLength()
    {
        boolean isExtended = isExtended();
        int length = 0;

        // getCla() - CLA
        // getIns() - INS
        // getP1() - P1 parameter
        // getP2() - P2 parameter
        length = (isExtended ? 5 : 4);

        int lengthFieldSize = (isExtended ? 2 : 1);

        // getData().getLength() - LC
        int dataLength = _data.getLength();
        if (dataLength > 0)
            length += dataLength + lengthFieldSize;

        // getLe() - LE, if available
        if (_lePresent)
            length += lengthFieldSize;

        return length;
    }

    public String getName()
    {
        return _name;
    }

    public int getP1()
    {
        return _header.get(2);
    }

    public int getP2()
    {
        return _header.get(3);
    }

    public int hashCode()
    {
        int hash = 17;
        hash = 37 * hash + _header.hashCode();
        hash = 37 * hash + _data.hashCode();
        // Le is hashed only when present and the effective extended form is hashed, mirroring
        // equals.
        hash = 37 * hash + (_lePresent ? 1 + _le : 0); // miss out le value if
                                                       // not present
        hash = 37 * hash + _name.hashCode();
        hash = 37 * hash + (isExtended() ? 1 : 0); // hash compliance with
                                                   // .equals()
        return hash;
    }

    /**
     * Used by getLength, toBytes, equals and hashCode, so changing it changes the encoding and
     * equality together.
     */
    public boolean isExtended()
    {
        // no Lc and no Le => case 1: the answer is ALWAYS false
        if ((_data.getLength() == 0) && !_lePresent)
            return false;
        // return true, if it is already set
        if (_forceExtended)
            return true;

        // these conditions are only valid, when the flag _forceExtended is not
        // set

        // conditions:
        // Lc > 255
        if (_data.getLength() > 255)
            return true;
        // Le set and > 255
        if (_lePresent && (_le > 255))
            return true;

        return false;
    }

    public boolean isLePresent()
    {
        return _lePresent;
    }

    /**
     * Takes the name from the Name attribute and parses the element text as a hex command through
     * assign(String); any failure, including inconsistent lengths, is wrapped in XmlLoadException.
     * The name is set before parsing, so it stays changed if parsing fails.
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            _name = element.getAttribute(Xml.NameAttributeName);
            assign(element.getTextContent());
        }
        catch (Exception ex)
        {
            throw new XmlLoadException(this, ex);
        }
    }

    public Element saveXml(Element parent) throws XmlSaveException
    {
        return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName
            .getPrefix(), null);
    }

    public Element saveXml(Element parent, String elementName)
        throws XmlSaveException
    {
        return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName
            .getPrefix(), elementName);
    }

    public Element saveXml(Element parent, String namespaceUri, String prefix,
        String localName) throws XmlSaveException
    {
        try
        {
            // Writes the encoded command through Bytes.saveXml, with the element name chosen by
            // Util.assign from localName and the default local name, then adds the Name attribute.
            Element element = toBytes().saveXml(parent, namespaceUri, prefix,
                Util.assign(localName, Xml.ElementName.getLocalName()));
            Util.Dom.setAttribute(element, Xml.NameAttributeName, _name);
            return element;
        }
        catch (XmlSaveException ex)
        {
            // XmlSaveException is rethrown as it is, so only other exceptions are wrapped.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new XmlSaveException(this, ex);
        }
    }

    public CommandApdu setChannel(int channel)
    {
        if (channel < 0 || channel > 3)
            throw new IllegalArgumentException("channel parameter out of range");

        // Keeps the upper six bits of CLA and replaces the low two; for example, CLA 0x80 with
        // channel 2 gives 0x82.
        int cla = _header.get(0) & 0xfc
            | channel;
        _header.set(0, cla);
        return this;
    }

    public CommandApdu setCla(int cla)
    {
        _header.set(0, cla);
        return this;
    }

    public CommandApdu setData(Bytes data)
    {
        try
        {
            _data.assign(data);
        }
        catch (RestrictionException ex)
        {
            throw new IllegalArgumentException("data parameter too long");
        }
        return this;
    }

    /**
     * Only affects encoding when data or Le is present, because isExtended returns false for case
     * 1.
     */
    public CommandApdu setExtended(boolean extended)
    {
        _forceExtended = extended;
        return this;
    }

    public CommandApdu setIns(int ins)
    {
        _header.set(1, ins);
        return this;
    }

    /**
     * An Le of 0 is stored as present; unsetLe removes Le.
     */
    public CommandApdu setLe(int le)
    {
        assertLe(le);
        _lePresent = true;
        _le = le;
        return this;
    }

    public CommandApdu setName(String name)
    {
        _name = Util.assign(name);
        return this;
    }

    public CommandApdu setP1(int p1)
    {
        _header.set(2, p1);
        return this;
    }

    public CommandApdu setP2(int p2)
    {
        _header.set(3, p2);
        return this;
    }

    public Bytes toBytes()
    {
        // Capacity comes from getLength, which counts the same fields that are appended below.
        Bytes bytes = new Bytes(0, getLength());
        bytes.append(_header);

        boolean isExtended = isExtended();
        // Lc and Le are written as two-byte values in extended form and as one byte otherwise.
        // Example: extended case 2 with Le 256 encodes as the header, 00 and the 2-byte Le, 7
        // bytes in all.
        if (isExtended)
            bytes.append(0x00); // single leading 00
        if (_data.getLength() > 0)
        {
            if (isExtended)
                bytes.append(new Bytes(2).setLong(0, _data.getLength(), 2));
            else
                bytes.append(_data.getLength());
            bytes.append(_data);
        }

        if (_lePresent)
        {
            if (isExtended)
                bytes.append(new Bytes(2).setLong(0, _le, 2));
            else
                bytes.append(_le);
        }

        return bytes;
    }

    /**
     * Emits constructor-call text matching the (cla, ins, p1, p2[, data][, le]) constructors. CLA
     * to P2 go through Util.byteToHexString, and Le is written as uppercase hex without padding.
     * The name and the forced extended flag are not included.
     */
    public String toSourceCode(ICodeGenerationContext context)
    {
        String className = context.addImport(this.getClass());

        StringBuffer sb = new StringBuffer();
        sb.append("new ").append(className).append("(");
        sb.append("0x").append(Util.byteToHexString(getCla()));
        sb.append(", 0x").append(Util.byteToHexString(getIns()));
        sb.append(", 0x").append(Util.byteToHexString(getP1()));
        sb.append(", 0x").append(Util.byteToHexString(getP2()));
        if (getData().getLength() > 0)
            sb.append(", ").append(getData().toSourceCode(context));
        if (isLePresent())
            sb.append(", 0x").append(
                Integer.toHexString(getLe()).toUpperCase());
        sb.append(")");

        return sb.toString();
    }

    public String toString()
    {
        return toBytes().toString();
    }

    /**
     * Clears Le back to 0, so equals and hashCode see the same state as for a command built
     * without Le.
     */
    public CommandApdu unsetLe()
    {
        _lePresent = false;
        _le = 0;
        return this;
    }

    /**
     * Returns 1 for no data and no Le, 2 for Le only, 3 for data only and 4 for data with Le.
     */
    public int getCase()
    {
        if (_data.isEmpty() && !_lePresent)
            return 1;
        if (_data.isEmpty() && _lePresent)
            return 2;
        if (_data.getLength() > 0 && !_lePresent)
            return 3;
        if (_data.getLength() > 0 && _lePresent)
            return 4;
        return 0;
    }

    /**
     * Class byte value to pass to setCla or the constructors.
     */
    public abstract static class Cla
    {
        public static final int Iso = 0x00;
    }

    /**
     * Instruction byte values for common ISO commands, named after the command.
     */
    public abstract static class Ins
    {
        public static final int GetData = 0xCA;
        public static final int GetResponse = 0xC0;
        public static final int PutData = 0xDA;
        public static final int ReadBinary = 0xB0;
        public static final int Select = 0xA4;
    }
}
