package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.util.EtsiSpecificInstallParameters;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * ETSI DES key set used for Data Authentication Pattern (DAP) calculation.
 */
public class EtsiDesDapKeySet extends GpKeySet
{
    private static final long serialVersionUID = 2921630936435186182L;

    /**
     * The only key of this set. clone() copies it so that copies never share it.
     */
    DesEdeKey _dapKey;

    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName(EtsiDesDapKeySet.class.getSimpleName());

        String DapKeyElementName = "DapKey";
    }

    /**
     * Constructs an EtsiDesDapKeySet from an XML element.
     * 
     * @param xmlElement the Xml DOM element to be loaded.
     * @throws XmlLoadException if xmlElement contains invalid XML data
     */
    public EtsiDesDapKeySet(Element xmlElement) throws XmlLoadException
    {
        loadXml(xmlElement);
    }

    /**
     * Constructor which sets key set variables (version, indexes, keys) to param value.
     * 
     * @param keyValue a byte array which will be used as key value for the generated keys.
     */
    public EtsiDesDapKeySet(Bytes keyValue)
    {
        _dapKey = new DesEdeKey(keyValue);
        // Key set version 0x11 and key index 0x02 are the defaults for this constructor.
        _keySetVersion = 0x11;
        _keyIndex = 0x02;
    }

    public Object clone()
    {
        EtsiDesDapKeySet newEtsiDesDapKeySet = (EtsiDesDapKeySet) super.clone();
        newEtsiDesDapKeySet._dapKey = (DesEdeKey) _dapKey.clone();
        return newEtsiDesDapKeySet;
    }

    /**
     * Creates the Data Authentication Pattern (DAP) for the given input data.
     * 
     * @param dapCalculationData the input data for DAP
     * @return the calculated DAP
     */
    public Bytes createDap(Bytes dapCalculationData)
    {
        // All three DAP methods use the same retail MAC with method 2 padding and a null ICV. Only
        // the input differs.
        return Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", _dapKey.getValue(), null, dapCalculationData);
    }

    /**
     * Creates the DAP over the instance AID and the toolkit parameters.
     * 
     * @param instanceAid the instance AID
     * @param toolkitParameters the toolkit parameters
     * @return the calculated DAP
     */
    public Bytes createToolkitDap(Aid instanceAid, Bytes toolkitParameters)
    {
        Bytes dapCalculationData = new Bytes();

        // Each field is preceded by a one-byte length. For example, a 7-byte AID and 3 bytes of
        // parameters give 07 || AID || 03 || parameters, which is 12 bytes before padding.
        dapCalculationData.append(instanceAid.getLength()).append(instanceAid);
        dapCalculationData.append(toolkitParameters.getLength()).append(toolkitParameters);

        return Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", _dapKey.getValue(), null, dapCalculationData);
    }

    /**
     * Creates the DAP over the instance AID, the ADF AID and the access domain.
     * 
     * @param instanceAid the instance AID
     * @param adfAid the ADF AID, may be null
     * @param accessDomain the access domain
     * @return the calculated DAP
     */
    public Bytes createAccessDomainDap(Aid instanceAid, Aid adfAid, EtsiSpecificInstallParameters.AccessDomain accessDomain)
    {
        Bytes dapCalculationData = new Bytes();

        dapCalculationData.append(instanceAid.getLength()).append(instanceAid);
        // A null ADF AID contributes a length of 0.
        dapCalculationData.append((adfAid != null) ? adfAid.getLength() : 0).append(adfAid);
        Bytes accessDomainBytes = accessDomain.toBytes();
        dapCalculationData.append(accessDomainBytes.getLength()).append(accessDomainBytes);

        return Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", _dapKey.getValue(), null, dapCalculationData);
    }

    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeEtsiDesDapKeySet(this);
    }

    /**
     * This key set is encoded the same way with or without chaining.
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
    {
        return encoder.encodeEtsiDesDapKeySet(this);
    }

    /**
     * Returns the DAP key value.
     * 
     * @return the DAP key value
     */
    public Bytes getKeyValue()
    {
        return _dapKey.getValue();
    }

    /**
     * {@inheritDoc}
     */
    public void loadXml(Element xmlElement) throws XmlLoadException
    {
        try
        {
            // Base key set fields are loaded before the DAP key.
            super.loadXml(xmlElement);
            Element xmlKeyElement;

            // load dap key
            xmlKeyElement = Util.Dom.getElementByTagNameNsAsserted(xmlElement, EtsiDesDapKeySet.Xml.DapKeyElementName);
            _dapKey = new DesEdeKey(Util.Dom.getFirstChildElement(xmlKeyElement));
        }
        catch (XmlLoadException ex)
        {
            // An XmlLoadException passes through unchanged. Any other exception is wrapped, so
            // callers only see XmlLoadException.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new XmlLoadException(this, ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Element saveXml(Element parentXmlElement, String namespaceUri, String namespacePrefix, String element) throws XmlSaveException
    {
        try
        {
            Element keySet = super.saveXml(parentXmlElement, namespaceUri, namespacePrefix, element, EtsiDesDapKeySet.Xml.ElementName);
            Element key = Util.Dom.createElementNs(keySet, namespaceUri, namespacePrefix, EtsiDesDapKeySet.Xml.DapKeyElementName);
            _dapKey.saveXml(key, namespaceUri, namespacePrefix, null);
            keySet.appendChild(key);

            parentXmlElement.appendChild(keySet);
            return keySet;
        }
        catch (XmlSaveException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new XmlSaveException(this, ex);
        }
    }

    public void toSourceCode(ICodeGenerationContext context)
    {
        // Get constructor name
        String thisClassName = context.addImport(this.getClass());

        StringBuffer sb = new StringBuffer();

        // Emits "Class var = new Class(<key bytes>);". The base fragments follow, so they can
        // refer to the variable.
        sb.append(thisClassName).append(" ").append(context.getVariable()).append(" = new ").append(thisClassName);
        sb.append("(").append("\r\n");

        sb.append(context.getIndent(1)) //
        .append(_dapKey.getValue().toSourceCode(context)) //
        .append(");").append("\r\n");

        context.addCodeFragment(sb.toString());

        super.toSourceCode(context);
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        // A confidential key set prints only the base text, without the key.
        if (isConfidential()) return super.toString();

        StringBuffer sb = new StringBuffer("ETSI DAP key set").append("\r\n");
        sb.append(super.toString());

        sb.append("DAP key").append(":").append(Util.indent(_dapKey.toString(), " "));

        return sb.toString();
    }

}
