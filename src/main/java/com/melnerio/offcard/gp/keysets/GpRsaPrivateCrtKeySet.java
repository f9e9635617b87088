/*
 * Wraps an RSA private key in CRT form as a GlobalPlatform key set, adding it to the base key set
 * fields for XML storage, PUT KEY encoding, Java source generation and text output. The key is
 * written directly inside the set's element with no wrapper, and loadXml reads it back from the
 * first child element. The two XML methods therefore depend on that layout.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.IRsaCrtKey;
import com.melnerio.offcard.crypto.RsaCrtKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class GpRsaPrivateCrtKeySet extends GpKeySet
{

    public GpRsaPrivateCrtKeySet(Element deviceIoXmlElement)
        throws XmlLoadException
    {
        loadXml(deviceIoXmlElement);
    }

    /**
     * Rejects a null key; the key object itself is stored.
     */
    public GpRsaPrivateCrtKeySet(IRsaCrtKey crtKey)
    {
        if(crtKey == null)
        {
            throw new IllegalArgumentException("illegal RSA private CRT key");
        } else
        {
            _crtKey = crtKey;
            return;
        }
    }

    /**
     * The cast to RsaCrtKey means cloning works only when the key is of that class; any other
     * IRsaCrtKey implementation throws ClassCastException here.
     */
    public Object clone()
    {
        GpRsaPrivateCrtKeySet result = (GpRsaPrivateCrtKeySet)super.clone();
        result._crtKey = (IRsaCrtKey)((RsaCrtKey)_crtKey).clone();
        return result;
    }

    public IRsaCrtKey getCrtKey()
    {
        return _crtKey;
    }

    /**
     * Both encoding variants use the same encoder method.
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeRsaPrivateCrtKeySet(this);
    }

    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeRsaPrivateCrtKeySet(this);
    }

    /**
     * After the base fields are read, ModelTransformer turns the first child element of the set
     * element into the key. A model that is not an IRsaCrtKey fails the cast and is wrapped into
     * XmlLoadException.
     */
    public void loadXml(Element element)
        throws XmlLoadException
    {
        try
        {
            super.loadXml(element);
            _crtKey = (IRsaCrtKey)ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(element));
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
     * The key saves itself straight into the set's element, which is the layout loadXml expects
     * when it takes the first child element.
     */
    public Element saveXml(Element xmlBaseNode, String expectedNamespaceUri, String expectedPrefix, String expectedLocalName)
        throws XmlSaveException
    {
        try
        {
            Element element = super.saveXml(xmlBaseNode, expectedNamespaceUri, expectedPrefix, expectedLocalName, Xml.ElementName);
            _crtKey.saveXml(element, expectedNamespaceUri, expectedPrefix, null);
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
     * Generates a constructor call whose argument is the key's own source text, followed by the
     * base class fragments.
     */
    public void toSourceCode(ICodeGenerationContext context)
    {
        String className = context.addImport(getClass());
        StringBuffer output = new StringBuffer();
        output.append((new StringBuilder(String.valueOf(className))).append(" ").append(context.getVariable()).append(" = new ").append(className).toString());
        output.append((new StringBuilder("(")).append(_crtKey.toSourceCode(context)).append(");\r\n").toString());
        context.addCodeFragment(output.toString());
        super.toSourceCode(context);
    }

    /**
     * A confidential set shows only the base text and leaves the key out.
     */
    public String toString()
    {
        if(isConfidential())
        {
            return super.toString();
        } else
        {
            StringBuffer result = new StringBuffer("GlobalPlatform RSA private CRT key set\r\n");
            result.append(super.toString());
            result.append(Util.indent(_crtKey.toString(), "  "));
            return result.toString();
        }
    }

    private static final long serialVersionUID = -7376734527183506718L;
    /**
     * Required by the key constructor; loadXml replaces it.
     */
    IRsaCrtKey _crtKey;

    public static interface Xml
    {

        public static final XmlElementName ElementName = new XmlElementName("GpRsaPrivateCrtKeySet");

    }
}
