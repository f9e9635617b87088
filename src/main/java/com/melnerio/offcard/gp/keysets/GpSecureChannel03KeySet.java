/*
 * Holds three AES keys for GlobalPlatform secure channel 03: an encryption key and a MAC key,
 * which are required, and an optional data encryption key. Key values come in as raw Bytes and are
 * wrapped in AesKey objects, and the getters hand the values back. getDerivedKeySet builds a fresh
 * set from those values and copies the base attributes across. The XML, source generation and
 * toString paths each treat a null data encryption key as absent, so a set without one keeps that
 * state through a save and load round trip.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class GpSecureChannel03KeySet extends GpKeySet
    implements IGpSecureChannel03KeySet
{

    /**
     * The data encryption key may be null, which leaves _dataEncKey unset. The two channel keys
     * are wrapped whatever value is passed, and any checks are left to AesKey.
     */
    public GpSecureChannel03KeySet(Bytes scEncKeyValue, Bytes scMacKeyValue, Bytes dataEncKeyValue)
    {
        _scEncKey = new AesKey(scEncKeyValue);
        _scMacKey = new AesKey(scMacKeyValue);
        if(dataEncKeyValue != null)
        {
            _dataEncKey = new AesKey(dataEncKeyValue);
        }
    }

    public GpSecureChannel03KeySet(Element deviceIoXmlElement)
        throws XmlLoadException
    {
        loadXml(deviceIoXmlElement);
    }

    /**
     * Each key that is present is cloned; a missing data encryption key stays null in the copy.
     */
    public Object clone()
    {
        GpSecureChannel03KeySet result = (GpSecureChannel03KeySet)super.clone();
        result._scEncKey = (AesKey)_scEncKey.clone();
        result._scMacKey = (AesKey)_scMacKey.clone();
        if(_dataEncKey != null)
        {
            result._dataEncKey = (AesKey)_dataEncKey.clone();
        }
        return result;
    }

    public void derive(Bytes data)
    {
    }

    /**
     * Returns null rather than throwing when the set has no data encryption key. The constructor
     * accepts that null back, and getDerivedKeySet relies on this.
     */
    public Bytes getDataEncKeyValue()
    {
        if(_dataEncKey == null)
        {
            return null;
        } else
        {
            return _dataEncKey.getValue();
        }
    }

    /**
     * Copies the key values into a new set, then copies the AID, key set version, key index and
     * name. The confidential and default flags are only set on the copy when they are set here and
     * are never cleared, so otherwise the copy keeps whatever the new set starts with.
     */
    public IGpSecureChannelKeySet getDerivedKeySet()
    {
        GpSecureChannel03KeySet derivedKeySet = new GpSecureChannel03KeySet(getScEncKeyValue(), getScMacKeyValue(), getDataEncKeyValue());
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
     * Both encoding variants go through the same secure channel 03 encoder method.
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeSecureChannel03KeySet(this);
    }

    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeSecureChannel03KeySet(this);
    }

    public Bytes getScEncKeyValue()
    {
        return _scEncKey.getValue();
    }

    public Bytes getScMacKeyValue()
    {
        return _scMacKey.getValue();
    }

    /**
     * No static key diversification data is kept, so this returns null.
     */
    public Bytes getStaticKeyDivData()
    {
        return null;
    }

    /**
     * The two channel key wrappers are looked up with the asserting call, while DataEncryptionKey
     * uses the plain lookup and may be missing. When it is missing, the field is reset to null so
     * that reloading an existing set does not keep an old key. Each key is read from the first
     * element inside its wrapper.
     */
    public void loadXml(Element element)
        throws XmlLoadException
    {
        try
        {
            super.loadXml(element);
            Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, "SecureChannelEncKey");
            _scEncKey = new AesKey(Util.Dom.getFirstChildElement(keyElement));
            keyElement = Util.Dom.getElementByTagNameNsAsserted(element, "SecureChannelMacKey");
            _scMacKey = new AesKey(Util.Dom.getFirstChildElement(keyElement));
            keyElement = Util.Dom.getElementByTagNameNs(element, "DataEncryptionKey");
            if(keyElement != null)
            {
                _dataEncKey = new AesKey(Util.Dom.getFirstChildElement(keyElement));
            } else
            {
                _dataEncKey = null;
            }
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
     * Writes each key inside its own named wrapper, in the order encryption, MAC, data encryption.
     * The last wrapper is skipped when there is no data encryption key, matching the optional
     * lookup in loadXml.
     */
    public Element saveXml(Element xmlBaseNode, String expectedNamespaceUri, String expectedPrefix, String expectedLocalName)
        throws XmlSaveException
    {
        try
        {
            Element element = super.saveXml(xmlBaseNode, expectedNamespaceUri, expectedPrefix, expectedLocalName, Xml.ElementName);
            Element keyElement = Util.Dom.createElementNs(element, expectedNamespaceUri, expectedPrefix, "SecureChannelEncKey");
            _scEncKey.saveXml(keyElement, expectedNamespaceUri, expectedPrefix, null);
            element.appendChild(keyElement);
            keyElement = Util.Dom.createElementNs(element, expectedNamespaceUri, expectedPrefix, "SecureChannelMacKey");
            _scMacKey.saveXml(keyElement, expectedNamespaceUri, expectedPrefix, null);
            element.appendChild(keyElement);
            if(_dataEncKey != null)
            {
                keyElement = Util.Dom.createElementNs(element, expectedNamespaceUri, expectedPrefix, "DataEncryptionKey");
                _dataEncKey.saveXml(keyElement, expectedNamespaceUri, expectedPrefix, null);
                element.appendChild(keyElement);
            }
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
     * Emits a three-argument constructor call with one indented argument per line, then appends
     * the base class fragments. With no data encryption key the output is, for example,
     * "GpSecureChannel03KeySet s = new GpSecureChannel03KeySet(" followed by the encryption value,
     * the MAC value and "null);" on three indented lines.
     */
    public void toSourceCode(ICodeGenerationContext context)
    {
        String className = context.addImport(getClass());
        StringBuffer output = new StringBuffer();
        output.append((new StringBuilder(String.valueOf(className))).append(" ").append(context.getVariable()).append(" = new ").append(className).toString());
        output.append("(\r\n");
        output.append((new StringBuilder(String.valueOf(context.getIndent(1)))).append(_scEncKey.getValue().toSourceCode(context)).append(",\r\n").toString());
        output.append((new StringBuilder(String.valueOf(context.getIndent(1)))).append(_scMacKey.getValue().toSourceCode(context)).append(",\r\n").toString());
        if(_dataEncKey != null)
        {
            output.append((new StringBuilder(String.valueOf(context.getIndent(1)))).append(_dataEncKey.getValue().toSourceCode(context)).append(");\r\n").toString());
        } else
        {
            output.append((new StringBuilder(String.valueOf(context.getIndent(1)))).append("null);\r\n").toString());
        }
        context.addCodeFragment(output.toString());
        super.toSourceCode(context);
    }

    /**
     * A confidential set prints only the base text; otherwise each key is listed, and the data
     * encryption key appears only when present.
     */
    public String toString()
    {
        if(isConfidential())
        {
            return super.toString();
        } else
        {
            StringBuffer result = new StringBuffer("GlobalPlatform secure channel 03 key set\r\n");
            result.append(super.toString());
            result.append((new StringBuilder("Secure channel encryption key:")).append(Util.indent(_scEncKey.toString(), " ")).toString());
            result.append((new StringBuilder("Secure channel MAC key:")).append(Util.indent(_scMacKey.toString(), " ")).toString());
            if(_dataEncKey != null)
            {
                result.append((new StringBuilder("Secure channel data encryption key:")).append(Util.indent(_dataEncKey.toString(), " ")).toString());
            }
            return result.toString();
        }
    }

    private static final long serialVersionUID = 2302573993811797292L;
    /**
     * Set by either constructor; _dataEncKey is the only one that may be null.
     */
    private AesKey _scEncKey;
    private AesKey _scMacKey;
    private AesKey _dataEncKey;

    public static interface Xml
    {

        public static final String DataEncKeyElementName = "DataEncryptionKey";
        public static final XmlElementName ElementName = new XmlElementName("GpSecureChannel03KeySet");
        public static final String ScEncKeyElementName = "SecureChannelEncKey";
        public static final String ScMacKeyElementName = "SecureChannelMacKey";

    }
}
