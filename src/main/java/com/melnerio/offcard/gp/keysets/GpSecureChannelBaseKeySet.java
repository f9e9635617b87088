/*
 * Models a GlobalPlatform secure channel key set built from a single triple DES base key, which
 * this class reports as the encryption, MAC and data encryption key alike. The key value is
 * wrapped in a DesEdeKey. getDerivedKeySet rebuilds a set from that value and copies the base
 * attributes. XML, PUT KEY encoding, source generation and toString each add the one key to the
 * base class behaviour.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class GpSecureChannelBaseKeySet extends GpKeySet
    implements IGpSecureChannelKeySet
{

    /**
     * The value is wrapped in a DesEdeKey; any length or format check is left to that class.
     */
    public GpSecureChannelBaseKeySet(Bytes baseKeyValue)
    {
        _baseKey = new DesEdeKey(baseKeyValue);
    }

    public GpSecureChannelBaseKeySet(Element deviceIoXmlElement)
        throws XmlLoadException
    {
        loadXml(deviceIoXmlElement);
    }

    /**
     * Clones the base key so the copy holds its own DesEdeKey object.
     */
    public Object clone()
    {
        GpSecureChannelBaseKeySet result = (GpSecureChannelBaseKeySet)super.clone();
        result._baseKey = (DesEdeKey)_baseKey.clone();
        return result;
    }

    public void derive(Bytes data)
    {
    }

    /**
     * This getter and the encryption and MAC getters all return the value of the one base key, so
     * callers asking for separate keys get identical bytes.
     */
    public Bytes getDataEncKeyValue()
    {
        return _baseKey.getValue();
    }

    /**
     * Passes the encryption key value, which is the base key, into a new set, then copies the AID,
     * key set version, key index and name. The confidential and default flags are set on the copy
     * only when they are set here.
     */
    public IGpSecureChannelKeySet getDerivedKeySet()
    {
        GpSecureChannelBaseKeySet derivedKeySet = new GpSecureChannelBaseKeySet(getScEncKeyValue());
        derivedKeySet.setAid(getAid());
        derivedKeySet.setKeySetVersion(getKeySetVersion());
        derivedKeySet.setKeyIndex(getKeyIndex());
        if(isConfidential())
        {
            derivedKeySet.setConfidential();
        }
        if(isDefault())
        {
            derivedKeySet.setDefault(true);
        }
        derivedKeySet.setName(getName());
        return derivedKeySet;
    }

    /**
     * Both encoding variants use the generic secure channel encoder method.
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeSecureChannelKeySet(this);
    }

    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeSecureChannelKeySet(this);
    }

    public Bytes getScEncKeyValue()
    {
        return _baseKey.getValue();
    }

    public Bytes getScMacKeyValue()
    {
        return _baseKey.getValue();
    }

    /**
     * No diversification data is kept, so this returns null.
     */
    public Bytes getStaticKeyDivData()
    {
        return null;
    }

    /**
     * Reads the base fields, then builds the key from the first element inside the
     * SecureChannelBaseKey child; errors other than XmlLoadException are wrapped in one.
     */
    public void loadXml(Element element)
        throws XmlLoadException
    {
        try
        {
            super.loadXml(element);
            Element baseKeyElement = Util.Dom.getElementByTagNameNsAsserted(element, "SecureChannelBaseKey");
            _baseKey = new DesEdeKey(Util.Dom.getFirstChildElement(baseKeyElement));
        }
        catch(XmlLoadException xle)
        {
            throw xle;
        }
        catch(Exception e)
        {
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * The key is written inside a SecureChannelBaseKey wrapper, the name loadXml looks up, and the
     * set's element is attached to xmlBaseNode once it is complete.
     */
    public Element saveXml(Element xmlBaseNode, String expectedNamespaceUri, String expectedPrefix, String expectedLocalName)
        throws XmlSaveException
    {
        try
        {
            Element element = super.saveXml(xmlBaseNode, expectedNamespaceUri, expectedPrefix, expectedLocalName, Xml.ElementName);
            Element baseKeyElement = Util.Dom.createElementNs(element, expectedNamespaceUri, expectedPrefix, "SecureChannelBaseKey");
            _baseKey.saveXml(baseKeyElement, expectedNamespaceUri, expectedPrefix, null);
            element.appendChild(baseKeyElement);
            xmlBaseNode.appendChild(element);
            return element;
        }
        catch(XmlSaveException xmle)
        {
            throw xmle;
        }
        catch(Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    /**
     * Emits a one-argument constructor call with the key value's source on its own indented line,
     * followed by the base class fragments.
     */
    public void toSourceCode(ICodeGenerationContext context)
    {
        String className = context.addImport(getClass());
        StringBuffer output = new StringBuffer();
        output.append((new StringBuilder(String.valueOf(className))).append(" ").append(context.getVariable()).append(" = new ").append(className).toString());
        output.append("(\r\n");
        output.append((new StringBuilder(String.valueOf(context.getIndent(1)))).append(_baseKey.getValue().toSourceCode(context)).append(");\r\n").toString());
        context.addCodeFragment(output.toString());
        super.toSourceCode(context);
    }

    /**
     * A confidential set prints only the base text, which hides the key.
     */
    public String toString()
    {
        if(isConfidential())
        {
            return super.toString();
        } else
        {
            StringBuffer result = new StringBuffer("GlobalPlatform secure channel base key set\r\n");
            result.append(super.toString());
            result.append((new StringBuilder("Secure channel base key:")).append(Util.indent(_baseKey.toString(), " ")).toString());
            return result.toString();
        }
    }

    private static final long serialVersionUID = -5677426190107869037L;
    private DesEdeKey _baseKey;

    /**
     * BaseKeyElementName matches the tag the XML methods use for the key wrapper.
     */
    public static interface Xml
    {

        public static final String BaseKeyElementName = "SecureChannelBaseKey";
        public static final XmlElementName ElementName = new XmlElementName("GpSecureChannelBaseKeySet");

    }
}
