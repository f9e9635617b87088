package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Encapsulation of an Over the Air (OTA) communication parameters.
 */
public class OtaParameters implements IXmlNsSerializable, Serializable, Cloneable
{
    // Xml element names.
    public interface Xml
    {
        /**
         * These names are used by both loadXml and saveXml. Changing one breaks loading of XML
         * saved earlier.
         */
        XmlElementName ElementName                   = new XmlElementName("OtaParameters");
        String TerminalProfileElementName            = "TerminalProfile";
        String ServiceCenterAddressElementName       = "ServiceCenterAddress";
        String OriginatorAddressElementName          = "OriginatorAddress";
        String TimeStampElementName                  = "TimeStamp";
        String ClassByteElementName                  = "ClassByte";
        String FirstByteElementName                  = "FirstByte";
        String ProtocolIdentifierElementName         = "ProtocolIdentifier";
        String DataCodingSchemeElementName           = "DataCodingScheme";
        String ReferenceNumberElementName            = "ReferenceNumber";
        String IncrementAttributeName                = "Increment";
        String InitialCommandElementName             = "InitialCommand";
        String TonNpiElementName                     = "TonNpi";
    }

    /**
     * Keep unchanged while the serialized fields stay compatible, or instances serialized earlier
     * can no longer be read.
     */
    private static final long serialVersionUID = -1180658353134855176L;

    /**
     * Defaults for the no-argument constructor only. loadXml replaces every field, and a missing
     * optional element gives empty Bytes, null or 0x00 instead of these values.
     */
    private Bytes _terminalProfile             = new Bytes("FF FF F7 FF FF FF FF FF FF");
    private String _serviceCenterAddress       = "09";
    private String _originatorAddress          = "08";
    /**
     * Null is printed as "current" by toString and is left out by saveXml.
     */
    private String _timeStamp                  = null;
    private int _classByte                     = 0xA0;
    private int _firstByte                     = 0x44;
    private int _protocolIdentifier            = 0x7F;
    private int _dataCodingScheme              = 0xF6;
    private int _referenceNumber               = 0x00;
    /**
     * Written as the Increment attribute of the reference number element.
     */
    private boolean _incrementReference        = false;
    private Bytes _initialCommand              = new Bytes("80 CA 00 42 00");
    private int _tonNpi                        = 0x00;

    /**
     * Constructor of the <code>OtaParameters</code> class.
     */
    public OtaParameters()
    {
    }

    /**
     * Constructor of the <code>OtaParameters</code> class.
     * @param element A <code>Element</code> instance.
     * @throws XmlLoadException
     */
    public OtaParameters(Element element) throws XmlLoadException
    {
        // Every field is taken from the element, so the field defaults above are not kept.
        loadXml(element);
    }

    /**
     * @see Cloneable#clone()
     */
    public Object clone()
    {
        // super.clone copies fields shallowly. The two Bytes fields are assigned into by their
        // setters, so without their own clones the copy and the original would share them and
        // change together.
        OtaParameters otaParameters = null;
        try
        {
            otaParameters = (OtaParameters)super.clone();
            if (_terminalProfile != null)
                otaParameters._terminalProfile = (Bytes)_terminalProfile.clone();
            if (_initialCommand != null)
                otaParameters._initialCommand = (Bytes)_initialCommand.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Not expected, since this class implements Cloneable.
            throw new RuntimeException("internal error while cloning a OtaParameters instance");
        }
        return otaParameters;
    }

    /**
     * Getter of the "Class byte" property.
     * @return An <code>int</code> value.
     */
    public int getClassByte()
    {
        return _classByte;
    }

    /**
     * Getter of the "Data coding scheme" property.
     * @return An <code>int</code> value.
     */
    public int getDataCodingScheme()
    {
        return _dataCodingScheme;
    }

    /**
     * Getter of the "First byte" property.
     * @return An <code>int</code> value.
     */
    public int getFirstByte()
    {
        return _firstByte;
    }

    /**
     * Getter of the "Initial command" property.
     * @return A <code>Bytes</code> instance.
     */
    public Bytes getInitialCommand()
    {
        // Returns the held instance itself. setInitialCommand later assigns into this same object.
        return _initialCommand;
    }

    /**
     * Getter of the "Originator address" property.
     * @return A <code>String</code> instance.
     */
    public String getOriginatorAddress()
    {
        return _originatorAddress;
    }

    /**
     * Getter of the "Protocol identifier" property.
     * @return An <code>int</code> value.
     */
    public int getProtocolIdentifier()
    {
        return _protocolIdentifier;
    }

    /**
     * Getter of the "Reference number" property.
     * @return An <code>int</code> value.
     */
    public int getReferenceNumber()
    {
        return _referenceNumber;
    }

    /**
     * Getter of the "Service center address" property.
     * @return A <code>String</code> instance.
     */
    public String getServiceCenterAddress()
    {
        return _serviceCenterAddress;
    }

    /**
     * Getter of the "Terminal profile" property.
     * @return A <code>Bytes</code> instance.
     */
    public Bytes getTerminalProfile()
    {
        // Returns the held instance itself. setTerminalProfile later assigns into this same
        // object.
        return _terminalProfile;
    }

    /**
     * Getter of the "Time stamp" property.
     * @return A <code>String</code> instance.
     */
    public String getTimeStamp()
    {
        return _timeStamp;
    }

    /**
     * Getter of the "TON NPI" property.
     * @return An <code>int</code> value.
     */
    public int getTonNpi()
    {
        return _tonNpi;
    }

    /**
     * Query to test whether the reference is incremented.
     * @return A <code>boolean</code> value.
     */
    public boolean isReferenceIncremented()
    {
        return _incrementReference;
    }

    /**
     * @see IXmlNsSerializable#loadXml(Element)
     */
    public void loadXml(Element element) throws XmlLoadException
    {
        try
        {
            // TerminalProfile, TimeStamp, InitialCommand and TonNpi are optional. All other
            // elements are required and asserted.
            Element tpElement = Util.Dom.getElementByTagNameNs(element, Xml.TerminalProfileElementName);
            // A missing element gives empty Bytes, not the field default, and saveXml then leaves
            // it out again.
            _terminalProfile = (tpElement != null) ? new Bytes(tpElement) : new Bytes();
            _serviceCenterAddress = Util.Dom.getElementByTagNameNsAsserted(element,
                                    Xml.ServiceCenterAddressElementName).getTextContent();
            _originatorAddress = Util.Dom.getElementByTagNameNsAsserted(element,
                                 Xml.OriginatorAddressElementName).getTextContent();
            Element tsElement = Util.Dom.getElementByTagNameNs(element, Xml.TimeStampElementName);
            _timeStamp = (tsElement != null) ? tsElement.getTextContent() : null;
            // Single-byte values are read as Bytes and turned into an int.
            _classByte = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.ClassByteElementName)).toInt();
            _firstByte = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.FirstByteElementName)).toInt();
            _protocolIdentifier = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element,
                                  Xml.ProtocolIdentifierElementName)).toInt();
            _dataCodingScheme = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element,
                                Xml.DataCodingSchemeElementName)).toInt();
            // The element is kept in a variable because both the number and its Increment
            // attribute are read from it.
            Element refNbElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.ReferenceNumberElementName);
            _referenceNumber = new Bytes(refNbElement).toInt();
            // The attribute defaults to "false", and only "true", in any case, sets the flag.
            _incrementReference = Util.Dom.getAttributeValue(refNbElement, Xml.IncrementAttributeName, "false").equalsIgnoreCase("true");
            Element icElement = Util.Dom.getElementByTagNameNs(element, Xml.InitialCommandElementName);
            _initialCommand = (icElement != null) ? new Bytes(icElement) : new Bytes();
            Element tonNpiElement = Util.Dom.getElementByTagNameNs(element, Xml.TonNpiElementName);
            // A missing element means 0x00, which is also the value saveXml leaves out.
            _tonNpi = (tonNpiElement != null) ? new Bytes(tonNpiElement).toInt() : 0x00;
        }
        catch (XmlLoadException e)
        {
            // Passed on as is so it is not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure is wrapped. Fields read before the failure keep their new values,
            // so the instance may be left partly loaded.
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * @see IXmlNsSerializable#saveXml(Element)
     */
    public Element saveXml(Element parent) throws XmlSaveException
    {
        return saveXml(parent, (String)null, null, null);
    }

    /**
     * @see IXmlNsSerializable#saveXml(Element, String)
     */
    public Element saveXml(Element parent, String localName) throws XmlSaveException
    {
        return saveXml(parent, (String)null, null, localName);
    }

    /**
     * @see IXmlNsSerializable#saveXml(Element, String, String, String)
     */
    public Element saveXml(Element parent, String namespace, String prefix,
                           String localName) throws XmlSaveException
    {
        try
        {
            Element element = Util.Dom.createElementNs(parent, namespace, prefix, localName, Xml.ElementName);

            // An empty terminal profile is not written, and loadXml reads its absence back as
            // empty Bytes.
            if (!_terminalProfile.isEmpty())
                _terminalProfile.saveXml(element, namespace, prefix, Xml.TerminalProfileElementName);

            Element sca = Util.Dom.createElementNs(element, namespace, prefix, Xml.ServiceCenterAddressElementName);
            sca.setTextContent(_serviceCenterAddress);
            element.appendChild(sca);

            Element oa = Util.Dom.createElementNs(element, namespace, prefix, Xml.OriginatorAddressElementName);
            oa.setTextContent(_originatorAddress);
            element.appendChild(oa);

            // A null time stamp is left out, and loadXml reads a missing element as null.
            if (_timeStamp != null)
                new Bytes(_timeStamp).saveXml(element, namespace, prefix, Xml.TimeStampElementName);

            // Each of these values is written into a single byte.
            new Bytes(1).assign(_classByte).saveXml(element, namespace, prefix, Xml.ClassByteElementName);
            new Bytes(1).assign(_firstByte).saveXml(element, namespace, prefix, Xml.FirstByteElementName);
            new Bytes(1).assign(_protocolIdentifier).saveXml(element, namespace, prefix, Xml.ProtocolIdentifierElementName);
            new Bytes(1).assign(_dataCodingScheme).saveXml(element, namespace, prefix, Xml.DataCodingSchemeElementName);
            // Always written, together with the Increment attribute, since loadXml requires this
            // element.
            Element refNbElement = new Bytes(1).assign(_referenceNumber).saveXml(element, namespace, prefix, Xml.ReferenceNumberElementName);
            refNbElement.setAttribute(Xml.IncrementAttributeName, _incrementReference ? "true" : "false");

            // An empty initial command is not written, and loadXml reads its absence back as empty
            // Bytes.
            if (!_initialCommand.isEmpty())
                _initialCommand.saveXml(element, namespace, prefix, Xml.InitialCommandElementName);

            // 0x00 is left out, and loadXml reads a missing element back as 0x00.
            if (_tonNpi != 0x00)
                new Bytes(1).assign(_tonNpi).saveXml(element, namespace, prefix, Xml.TonNpiElementName);

            // The new element is appended to parent only after all children are added.
            parent.appendChild(element);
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
     * Setter of the "Class byte" property.
     * @param classByte An <code>int</code> value.
     */
    public void setClassByte(int classByte)
    {
        _classByte = classByte;
    }

    /**
     * Setter of the "Data coding scheme" property.
     * @param dcs An <code>int</code> value.
     */
    public void setDataCodingScheme(int dcs)
    {
        _dataCodingScheme = dcs;
    }

    /**
     * Setter of the "First byte" property.
     * @param firstByte An <code>int</code> value.
     */
    public void setFirstByte(int firstByte)
    {
        _firstByte = firstByte;
    }

    /**
     * Setter of the "Reference number is incremented" flag.
     * @param increment A <code>boolean</code> value.
     */
    public void setIncrementReference(boolean increment)
    {
        _incrementReference = increment;
    }

    /**
     * Setter of the "Initial command" property.
     * @param initialCommand A <code>Bytes</code> instance.
     */
    public void setInitialCommand(Bytes initialCommand)
    {
        // Keeps the held instance and assigns into it, so references from getInitialCommand() stay
        // the same object.
        _initialCommand.assign(initialCommand);
    }

    /**
     * Setter of the "Originator address" property.
     * @param address A <code>String</code> instance.
     */
    public void setOriginatorAddress(String address)
    {
        _originatorAddress = address;
    }

    /**
     * Setter of the "Protocol identifier" property.
     * @param pid An <code>int</code> value.
     */
    public void setProtocolIdentifier(int pid)
    {
        _protocolIdentifier = pid;
    }

    /**
     * Setter of the "Reference number" property.
     * @param referenceNumber An <code>int</code> value.
     */
    public void setReferenceNumber(int referenceNumber)
    {
        _referenceNumber = referenceNumber;
    }

    /**
     * Setter of the "Service center address" property.
     * @param address A <code>String</code> instance.
     */
    public void setServiceCenterAddress(String address)
    {
        _serviceCenterAddress = address;
    }

    /**
     * Setter of the "Terminal profile" property.
     * @param terminalProfile A <code>Bytes</code> instance.
     */
    public void setTerminalProfile(Bytes terminalProfile)
    {
        // Keeps the held instance and assigns into it, so references from getTerminalProfile()
        // stay the same object.
        _terminalProfile.assign(terminalProfile);
    }

    /**
     * Setter of the "Time stamp" property.
     * @param timeStamp A <code>String</code> instance.
     */
    public void setTimeStamp(String timeStamp)
    {
        _timeStamp = timeStamp;
    }

    /**
     * Setter of the "TON NPI" property.
     * @param tonNpi An <code>int</code> value.
     */
    public void setTonNpi(int tonNpi)
    {
        _tonNpi = tonNpi;
    }

    /**
     * Adds Java source code recreating this instance to the given context.
     * @param context A <code>ICodeGenerationContext</code> instance.
     */
    public void toSourceCode(ICodeGenerationContext context)
    {
        // Emits one CRLF-terminated setter call per field, so the generated code rebuilds every
        // field. Each setter must accept what is written here.
        String className = context.addImport(getClass());
        StringBuffer sb = new StringBuffer();
        sb.append(className).append(" ").append(context.getVariable()).append(" = new ").append(className).
            append("();\r\n");
        sb.append(context.getVariable()).append(".setTerminalProfile(").append(_terminalProfile.toSourceCode(context)).
            append(");\r\n");
        sb.append(context.getVariable()).append(".setServiceCenterAddress(\"").append(_serviceCenterAddress).
            append("\");\r\n");
        sb.append(context.getVariable()).append(".setOriginatorAddress(\"").append(_originatorAddress).
            append("\");\r\n");
        // A null time stamp is emitted as the literal null, and any other value as a quoted
        // string.
        sb.append(context.getVariable()).append(".setTimeStamp(").append((_timeStamp != null) ? "\"" + _timeStamp + "\"" : "null").
            append(");\r\n");
        // The 0x prefix is written here, so byteToHexString must supply only the hex digits.
        sb.append(context.getVariable()).append(".setClassByte(0x").append(Util.byteToHexString(_classByte)).
            append(");\r\n");
        sb.append(context.getVariable()).append(".setFirstByte(0x").append(Util.byteToHexString(_firstByte)).
            append(");\r\n");
        sb.append(context.getVariable()).append(".setProtocolIdentifier(0x").append(Util.byteToHexString(_protocolIdentifier)).
            append(");\r\n");
        sb.append(context.getVariable()).append(".setDataCodingScheme(0x").append(Util.byteToHexString(_dataCodingScheme)).
            append(");\r\n");
        sb.append(context.getVariable()).append(".setReferenceNumber(0x").append(Util.byteToHexString(_referenceNumber)).
            append(");\r\n");
        sb.append(context.getVariable()).append(".setIncrementReference(").append(_incrementReference ? "true" : "false").append(");\r\n");
        sb.append(context.getVariable()).append(".setInitialCommand(").append(_initialCommand.toSourceCode(context)).
            append(");\r\n");
        sb.append(context.getVariable()).append(".setTonNpi(0x").append(Util.byteToHexString(_tonNpi)).
            append(");\r\n");
        context.addCodeFragment(sb.toString());
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("OTA communication parameters");
        sb.append(": TerminalProfile = ").append(_terminalProfile.toString());
        sb.append("; ServiceCenterAddress = ").append(_serviceCenterAddress);
        sb.append("; OriginatorAddress = ").append(_originatorAddress);
        sb.append("; TimeStamp = ").append(_timeStamp != null ? _timeStamp : "current");
        sb.append("; ClassByte = ").append(Util.byteToHexString(_classByte));
        sb.append("; FirstByte = ").append(Util.byteToHexString(_firstByte));
        sb.append("; ProtocolIdentifier = ").append(Util.byteToHexString(_protocolIdentifier));
        sb.append("; DataCodingScheme = ").append(Util.byteToHexString(_dataCodingScheme));
        sb.append("; ReferenceNumber = ").append(Util.byteToHexString(_referenceNumber));
        sb.append("; IsReferenceIncremented = ").append(_incrementReference ? "true" : "false");
        sb.append("; InitialCommand = ").append(_initialCommand.toString());
        sb.append("; TonNpi = ").append(Util.byteToHexString(_tonNpi));
        return sb.toString();
    }
}
