/*
 * Holds a GlobalPlatform RSA DAP verification key on top of the base key set fields, and uses it
 * to sign load data into DAP verification blocks. The CAP file overload of createDapBlock chooses
 * what to sign from the install version property, hashing the load data first for newer versions.
 * It then hands that data to the Bytes overload, which signs it with SHA1withRSA and pairs the
 * signature with the set's AID. The key may be a public or a private RSA key, but only a private
 * key can sign. XML load and save, PUT KEY encoding, Java source generation and toString each add
 * the one key to the base class behaviour.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.IRsaKey;
import com.melnerio.offcard.crypto.IRsaPrivateKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class GpRsaDapVerificationKeySet extends GpKeySet
    implements IGpDapVerificationKeySet
{

    /**
     * Reads the base key set fields and the key from XML; any failure reaches the caller as an
     * XmlLoadException.
     */
    public GpRsaDapVerificationKeySet(Element deviceIoXmlElement)
        throws XmlLoadException
    {
        loadXml(deviceIoXmlElement);
    }

    /**
     * A null key is rejected, so every set built this way has a key; the key object itself is
     * stored, not copied.
     */
    public GpRsaDapVerificationKeySet(IRsaKey dapKey)
    {
        if(dapKey == null)
        {
            throw new IllegalArgumentException("illegal DAP verification key");
        } else
        {
            _dapKey = dapKey;
            return;
        }
    }

    /**
     * The key is cloned as well, so the copy does not hold the same key object as this set.
     */
    public Object clone()
    {
        GpRsaDapVerificationKeySet result = (GpRsaDapVerificationKeySet)super.clone();
        result._dapKey = (IRsaKey)_dapKey.clone();
        return result;
    }

    /**
     * Fails before signing if the AID is empty, because the block carries that AID. The stored key
     * must be an IRsaPrivateKey; a set holding only a public key raises InvalidDataException
     * instead of a ClassCastException. The SHA1withRSA signature becomes the block's data.
     */
    public GpDapVerificationBlock createDapBlock(Bytes data)
    {
        Bytes dinfo;
        IRsaPrivateKey dapKey;
        if(_aid.isEmpty())
        {
            throw new InvalidDataException("security domain AID not specified");
        }
        try
        {
            dapKey = (IRsaPrivateKey)_dapKey;
        }
        catch(ClassCastException cce)
        {
            throw new InvalidDataException((new StringBuilder("RSA DAP verification key set does not include a private key for DAP calculation")).toString());
        }
        dinfo = Cryptography.getInstance().sign("SHA1withRSA", dapKey, data);
        return new GpDapVerificationBlock(_aid, dinfo);
    }

    /**
     * When the version has no Cmd.Install.Version property, GP_V211 is used as the encoded
     * version. At or above GP_V21 the 20-byte SHA-1 hash of the load data is signed; below it, the
     * raw load data is signed. Either way SHA1withRSA then hashes whatever it is given.
     */
    public GpDapVerificationBlock createDapBlock(ICapFile capFile, GpVersion version)
    {
        if(version == null)
        {
            throw new NullPointerException("version must not be null");
        }
        Bytes loadData = capFile.getLoadData().getValue();
        int versionEncoded = version.getProperties().getIntProperty("Cmd.Install.Version", GpVersionProperty.GP_V211);
        // from this version on the signature is computed over the SHA-1 hash of the load data
        if(versionEncoded >= GpVersionProperty.GP_V21)
        {
            loadData = Cryptography.getInstance().hash("SHA1", loadData);
        }
        return createDapBlock(loadData);
    }

    public IGpDapVerificationKeySet.DapAlgorithm getDapAlgorithm()
    {
        return IGpDapVerificationKeySet.DapAlgorithm.Rsa;
    }

    public IRsaKey getDapKey()
    {
        return _dapKey;
    }

    /**
     * Both encoding variants dispatch to the same RSA DAP encoder method, so this set has no
     * separate unchained form.
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeRsaDapVerificationKeySet(this);
    }

    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeRsaDapVerificationKeySet(this);
    }

    /**
     * Reads the base fields first. ModelTransformer then rebuilds the key from the first element
     * inside the DapVerificationKey child. A model that is not an IRsaKey fails the cast and is
     * wrapped into XmlLoadException, while load errors that are already typed pass through
     * unchanged.
     */
    public void loadXml(Element element)
        throws XmlLoadException
    {
        try
        {
            super.loadXml(element);
            Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, "DapVerificationKey");
            _dapKey = (IRsaKey)ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(keyElement));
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
     * Writes the base set element and wraps the key's own XML in a DapVerificationKey child, the
     * name loadXml looks up. The finished element is attached to xmlBaseNode last, and any error
     * other than XmlSaveException is wrapped in one.
     */
    public Element saveXml(Element xmlBaseNode, String expectedNamespaceUri, String expectedPrefix, String expectedLocalName)
        throws XmlSaveException
    {
        try
        {
            Element element = super.saveXml(xmlBaseNode, expectedNamespaceUri, expectedPrefix, expectedLocalName, Xml.ElementName);
            Element keyElement = Util.Dom.createElementNs(element, expectedNamespaceUri, expectedPrefix, "DapVerificationKey");
            _dapKey.saveXml(keyElement, expectedNamespaceUri, expectedPrefix, null);
            element.appendChild(keyElement);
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
     * Emits a declaration whose constructor argument is the key's own generated source, for
     * example "GpRsaDapVerificationKeySet v = new GpRsaDapVerificationKeySet(<key>);", and then
     * lets the base class add its fragments after it.
     */
    public void toSourceCode(ICodeGenerationContext context)
    {
        String className = context.addImport(getClass());
        StringBuffer output = new StringBuffer();
        output.append((new StringBuilder(String.valueOf(className))).append(" ").append(context.getVariable()).append(" = new ").append(className).toString());
        output.append((new StringBuilder("(")).append(_dapKey.toSourceCode(context)).append(");\r\n").toString());
        context.addCodeFragment(output.toString());
        super.toSourceCode(context);
    }

    /**
     * A confidential set prints only the base text, which keeps the algorithm and key out of the
     * output.
     */
    public String toString()
    {
        if(isConfidential())
        {
            return super.toString();
        } else
        {
            StringBuffer result = new StringBuffer("GlobalPlatform DAP verification key set\r\n");
            result.append(super.toString());
            result.append((new StringBuilder("Algorithm: ")).append(getDapAlgorithm().toString()).append("\r\n").toString());
            result.append((new StringBuilder("DAP verification key:")).append(Util.indent(_dapKey.toString(), " ")).toString());
            return result.toString();
        }
    }

    private static final long serialVersionUID = -2687734074722316213L;
    /**
     * May hold a public or a private RSA key; only createDapBlock needs it to be private.
     */
    IRsaKey _dapKey;

    /**
     * Tag names used by the XML methods; ElementName names the set's own element.
     */
    public static interface Xml
    {

        public static final String DapVerificationKeyElementName = "DapVerificationKey";
        public static final XmlElementName ElementName = new XmlElementName("GpRsaDapVerificationKeySet");

    }
}
