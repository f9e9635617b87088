package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This class is a model for the UICC system specific parameters.
 */
public class UiccSystemSpecificInstallParameters extends EtsiSpecificInstallParameters implements IBytesSerializable
{
  /**
   * Each DAP comes either from a stored fixed value or from a key set evaluated for an instance
   * AID. toBytes() uses only the stored values, while toBytes(Aid) prefers key sets.
   */
  private static final long serialVersionUID = 5448695644637535687L;
  
  /**
   * An access data set contains data for accessing THE UICC file system or an ADF.
   */
  public static class UiccAccessDataSet implements Serializable
  {
    /**
     * The access domain is never null after construction: every constructor asserts it, and the
     * XML constructor requires the element. appendTo() and from() depend on this.
     */
    private static final long serialVersionUID = 2724962242995128262L;
    private Aid _aid = null;
    private AccessDomain _accessDomain = null;

    /**
     * The DAP value for the access domain.
     */
    private Bytes _dap = null;

    /**
     * The EtsiDesDapKeySet used for DAP generation (null if no DAP should be
     * generated).
     */
    private EtsiDesDapKeySet _dapKeySet = null;

    /**
     * Instantiates a new access data set for UICC file system access.
     * 
     * @param accessDomain
     *          The UICC file system access domain.
     */
    public UiccAccessDataSet(AccessDomain accessDomain)
    {
      // No DAP and no key set, so the DAP length byte is serialized as 0.
      Util.assertParameter(accessDomain);
      _accessDomain = accessDomain;
    }

    /**
     * Instantiates a new access data set for UICC file system access.
     * 
     * @param accessDomain
     *          The UICC file system access domain.
     * @param instanceAid
     *          The AID of the application instance.
     * @param keyValue
     *          The key value used for DAP calculation.
     */
    public UiccAccessDataSet(AccessDomain accessDomain, Aid instanceAid, Bytes keyValue)
    {
      Util.assertParameter(accessDomain);
      Bytes dapCalculationData = new Bytes();
      // The MAC input is the instance AID length and AID, then a zero ADF length, then the access
      // domain bytes. For a 5-byte instance AID this gives 1 + 5 + 1 bytes before the access
      // domain. instanceAid must not be null, because its length is read without a check.
      dapCalculationData.append(instanceAid.getLength()).append(instanceAid);
      dapCalculationData.append(0);
      accessDomain.appendTo(dapCalculationData);
      // The DAP is computed once here and stored. It is not tied to a key set, so appendTo(Bytes)
      // and toBytes() later write this fixed value, and updateAccessDomainDap() clears it.
      _dap = Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", keyValue, null, dapCalculationData);
      _accessDomain = accessDomain;
    }
    
    /**
     * Instantiates a new access data set for ADF access.
     * 
     * @param adfAid
     *          The AID of the ADF that is allowed to access the UICC.
     * @param accessDomain
     *          The UICC file system access domain.
     */
    public UiccAccessDataSet(Aid adfAid, AccessDomain accessDomain)
    {
      Util.assertParameter(accessDomain);
      _aid = adfAid;
      _accessDomain = accessDomain;
    }
    
    /**
     * Instantiates a new access data set for ADF access.
     * 
     * @param adfAid
     *          The AID of the ADF that is allowed to access the UICC.
     * @param accessDomain
     *          The UICC file system access domain.
     * @param instanceAid
     *          The AID of the application instance.
     * @param keyValue
     *          The key value used for DAP calculation.
     */
    public UiccAccessDataSet(Aid adfAid, AccessDomain accessDomain, Aid instanceAid, Bytes keyValue)
    {
      Util.assertParameter(accessDomain);
      Bytes dapCalculationData = new Bytes();
      dapCalculationData.append(instanceAid.getLength()).append(instanceAid);
      // When adfAid is null the length byte is 0, matching what appendTo() writes for a missing
      // ADF AID. The MAC input therefore equals the bytes of the data set up to the DAP.
      dapCalculationData.append((adfAid != null) ? adfAid.getLength() : 0).append(adfAid);
      accessDomain.appendTo(dapCalculationData);
      _dap = Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", keyValue, null, dapCalculationData);
      _aid = adfAid;
      _accessDomain = accessDomain;
    }
    
    /**
     * Instantiates a new access data set with a predefined DAP value. This constructor can be used to
     * set the DAP value without having the key set for DAP generation.
     * 
     * @param adfAid
     *          The AID of the ADF that is allowed to access the UICC (can be null for UICC file system access).
     * @param accessDomain
     *          The access domain for UICC file system access or ADF access.
     * @param dap
     *          The predefined DAP value for the access domain.
     */
    public UiccAccessDataSet(Aid adfAid, AccessDomain accessDomain, Bytes dap)
    {
      // The DAP is stored as given and is not checked against the other fields.
      Util.assertParameter(accessDomain);
      _aid = adfAid;
      _accessDomain = accessDomain;
      _dap = dap;
    }

    /**
     * Instantiates a new access data set whose DAP value for the access domain is generated
     * from a key set.
     * 
     * @param adfAid
     *          The ADF (may be null) that is allowed to access the UICC file system.
     * @param accessDomain
     *          The UICC file system access domain.
     * @param keySet
     *          The key set used for DAP generation.
     */
    public UiccAccessDataSet(Aid adfAid, AccessDomain accessDomain, EtsiDesDapKeySet keySet)
    {
      // Only the key set is kept. The DAP is computed per instance AID when serializing with
      // toBytes(Aid) or after updateAccessDomainDap().
      Util.assertParameter(accessDomain);
      _aid = adfAid;
      _accessDomain = accessDomain;
      _dapKeySet = keySet;
    }

    /**
     * Instantiates a new uicc access data set.
     * 
     * @param element
     *          The XML element representing an access data set.
     * @throws XmlLoadException
     *           If parsing XML data fails.
     */
    public UiccAccessDataSet(Element element) throws XmlLoadException
    {
      Element aidElement = Util.Dom.getElementByTagNameNs(element, Xml.AdfAidElementName);
      _aid = (aidElement != null) ? new Aid(aidElement) : null;
      _accessDomain = new AccessDomain(Util.Dom.getElementByTagNameNsAsserted(element, Xml.AccessDomainElementName));

      // A key set takes precedence: when it is present, any static DAP element is not read.
      // saveXml writes only one of the two, so a round trip keeps this choice.
      Element dapKeySetElement = Util.Dom.getElementByTagNameNs(element, Xml.EtsiDesDapKeySetElementName);
      if (dapKeySetElement != null) 
      {
        _dapKeySet = new EtsiDesDapKeySet(dapKeySetElement);
      }
      else
      {
        Element dapElement = Util.Dom.getElementByTagNameNs(element, Xml.AccessDomainDapElementName);
        if (dapElement != null) 
        {
          _dap = new Bytes(dapElement);
        }
      }
    }
    
    /**
     * Appends a byte sequence
     * 
     * <pre>
     * &lt;Individual Access Parameters&gt;  ::=  &lt;AID Availability Data Sequence &gt; &lt;Access Domain Data Sequence &gt; &lt;Access Domain DAP Data Sequence &gt;
     * &lt;AID Availability Data Sequence&gt; ::= &lt;AID length byte&gt; &lt;AID of the ADF&gt; OR &lt;Length byte 0x00&gt;
     * &lt;Access Domain Data Sequence&gt; ::= &lt;Access Domain Data length byte&gt; &lt;Access Domain Data&gt;
     * &lt;Access Domain DAP Data Sequence&gt; ::= &lt;DAP length byte&gt; &lt;DAP&gt; OR &lt;Length byte 0x00&gt;
     * </pre>
     * 
     * to a buffer. The DAP value is taken directly from this object (no DAP re-calculation).
     * 
     * @param parameters
     *          The buffer to write to.
     */
    void appendTo(Bytes parameters)
    {
      // A null AID is written as a single 0 length byte, which from() reads back as a null AID.
      parameters.append((_aid != null) ? _aid.getLength() : 0);
      parameters.append(_aid);
      _accessDomain.appendTo(parameters);
      // A missing DAP is written as a single 0 length byte; from() maps length 0 back to null, not
      // to an empty sequence.
      parameters.append((_dap != null) ? _dap.getLength() : 0);
      parameters.append(_dap);
    }

    /**
     * Appends a byte sequence
     * 
     * <pre>
     * &lt;Individual Access Parameters&gt;  ::=  &lt;AID Availability Data Sequence &gt; &lt;Access Domain Data Sequence &gt; &lt;Access Domain DAP Data Sequence &gt;
     * &lt;AID Availability Data Sequence&gt; ::= &lt;AID length byte&gt; &lt;AID of the ADF&gt; OR &lt;Length byte 0x00&gt;
     * &lt;Access Domain Data Sequence&gt; ::= &lt;Access Domain Data length byte&gt; &lt;Access Domain Data&gt;
     * &lt;Access Domain DAP Data Sequence&gt; ::= &lt;DAP length byte&gt; &lt;DAP&gt; OR &lt;Length byte 0x00&gt;
     * </pre>
     * 
     * to a buffer. The DAP value is taken from the key set of this object (if there is one) generating the
     * DAP for the given application.
     * 
     * @param parameters
     *          The buffer to write to.
     * @param instanceAid
     *          The AID of the application instance.
     */
    void appendTo(Bytes parameters, Aid instanceAid)
    {
      parameters.append((_aid != null) ? _aid.getLength() : 0);
      parameters.append(_aid);
      _accessDomain.appendTo(parameters);
      Bytes dap = _dap;
      // A key set takes precedence over the stored DAP. The computed value is only written to the
      // buffer; _dap is left unchanged.
      if (_dapKeySet != null) dap = _dapKeySet.createAccessDomainDap(instanceAid, _aid, _accessDomain);
      parameters.append((dap != null) ? dap.getLength() : 0);
      parameters.append(dap);
    }

    /**
     * Assigns the access data set from a buffer.
     * 
     * @param data
     *          The buffer to copy from.
     * @param index
     *          Index of the first byte of the buffer.
     * @return The index of the next buffer part after the parsed access data set.
     */
    public int from(Bytes data, int index)
    {
      try
      {
        int offset = index;
        // The layout read here must match appendTo() byte for byte: AID length, AID, access
        // domain, DAP length, DAP. A length byte of 0 means no ADF AID, which marks the set as
        // UICC file system access.
        int aidLength = data.get(offset++);
        if (aidLength > 0)
        {
          _aid = new Aid(data.getMid(offset, aidLength));
          offset += aidLength;
        }
        else
        {
          _aid = null;
        }
        // Must run after the AID is parsed and before the DAP length byte is read, since the
        // access domain lies between them.
        offset = _accessDomain.from(data, offset);
        int dapLength = data.get(offset++);
        if (dapLength > 0)
        {
          _dap = data.getMid(offset, dapLength);
          offset += dapLength;
        }
        else
        {
          _dap = null;
        }
        // A parsed DAP is a fixed value, so any earlier key set is dropped. Otherwise
        // appendTo(Bytes, Aid) and saveXml would prefer the key set over the bytes just read.
        _dapKeySet = null;
        return offset;
      }
      catch (IllegalArgumentException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new IllegalArgumentException(e.getMessage());
      }
    }
    
    /**
     * Gets the access domain defining the data access conditions.
     * 
     * @return The UICC file system access domain.
     */
    public AccessDomain getAccessDomain()
    {
      return _accessDomain;
    }
    
    /**
     * Gets the DAP of the access domain.
     * 
     * @return The 3-DES MAC value with initial DES part. Can be an empty sequence or null.
     */
    public Bytes getAccessDomainDap()
    {
      return _dap;
    }

    /**
     * Gets the DAP value of the access domain
     * 
     * @param instanceAid
     *          The AID of the application instance.
     * @return The 3-DES MAC value or null if there is no key set.
     */
    public Bytes getAccessDomainDap(Aid instanceAid)
    {
      // This returns null whenever there is no key set, even if a fixed DAP is stored;
      // getAccessDomainDap() returns that fixed value.
      if (_dapKeySet == null) return null;
      return _dapKeySet.createAccessDomainDap(instanceAid, _aid, _accessDomain);
    }
    
    /**
     * Gets the keyset used for generating the DAP value.
     * 
     * @return The DES based key set used for generating the DAP value.
     */
    public EtsiDesDapKeySet getAccessDomainDapKeySet()
    {
      return _dapKeySet;
    }

    /**
     * Gets the AID of the ADF that is allowed to access the UICC.
     * 
     * @return The ADF's AID or null if the data set represents UICC file system access.
     */
    public Aid getAid()
    {
      return _aid;
    }

    /**
     * Saves this access data set to an XML DOM element.
     * 
     * @param parent
     *          The parent DOM element to append the newly created element to.
     * @param namespaceUri
     *          The namespace URI.
     * @param prefix
     *          The namespace prefix.
     * @param localName
     *          Defines the name of the element. If this argument is null, a default name is used.
     * @return  The newly created element.
     * 
     * @throws XmlSaveException
     *           If creating the XML element fails.
     */
    public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
      throws XmlSaveException
    {
      try
      {
        // An empty AID is treated like a missing one, so the set is saved as UICC file system
        // access and no AdfAid element is written.
        boolean isAdf = (_aid != null) && (!_aid.isEmpty());
        String elementName = isAdf ? Xml.AdfAccessElementName : Xml.UiccFileSystemAccessElementName;
        // When localName is null, the name depends on whether the set has an ADF AID.
        localName = Util.assign(localName, elementName);
        Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName);
        if (isAdf) 
          new Bytes(_aid).saveXml(element, namespaceUri, prefix, Xml.AdfAidElementName);
        _accessDomain.saveXml(element, namespaceUri, prefix, Xml.AccessDomainElementName);
        // When a key set is present the stored DAP is not saved, matching the precedence used when
        // loading.
        if (_dapKeySet != null)
        {
          _dapKeySet.saveXml(element, namespaceUri, prefix, Xml.EtsiDesDapKeySetElementName);
        }
        else if (_dap != null)
        {
          new Bytes(_dap).saveXml(element, namespaceUri, prefix, Xml.AccessDomainDapElementName);
        }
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
     * Sets the DAP value of the access domain.
     * 
     * @param dap
     *          The DAP value (can be null).
     */
    public void setAccessDomainDap(Bytes dap)
    {
      _dap = dap;
    }

    /**
     * Sets the keyset used for generating the DAP value.
     * 
     * @param keySet
     *          The DES based key set used for generating the DAP value or null.
     */
    public void setAccessDomainDapKeySet(EtsiDesDapKeySet keySet)
    {
      _dapKeySet = keySet;
    }

    /**
     * Updates the DAP value if there is a EtsiDesDapKeySet set, otherwise clears it.
     * 
     * @param instanceAid
     *          The AID of the application instance.
     */
    public void updateAccessDomainDap(Aid instanceAid)
    {
      // Without a key set this clears the DAP even if it came from setAccessDomainDap(), a
      // constructor or from(). Callers that hold a fixed DAP must not call this method.
      if (_dapKeySet != null)
      {
        _dap = _dapKeySet.createAccessDomainDap(instanceAid, _aid, _accessDomain);
      }
      else
      {
        _dap = null;
      }
    }

    /**
     * Names of XML elements.
     */
    public interface Xml
    {
      /** Name of the UICC file system access XML element. */
      String UiccFileSystemAccessElementName = "UiccFileSystemAccess";
      /** Name of the ADF access XML element. */
      String AdfAccessElementName = "AdfAccess";
      /** Name of the AID XML element. */
      String AdfAidElementName = "AdfAid";
      /** Name of the access domain XML element. */
      String AccessDomainElementName = "AccessDomain";
      /** Name of the access domain DAP XML element. */
      String AccessDomainDapElementName = "AccessDomainDap";
      /** Name of the ETSI DES DAP key sets XML element. */
      String EtsiDesDapKeySetElementName = "EtsiDesDapKeySet";

    }
  }
  
  /** The access tag. */
  public final static Tag UiccAccessParametersTag = new Tag("81");
  /** The administrative access tag. */
  public final static Tag UiccAdministrativeAccessParametersTag = new Tag("82");
  /** UICC toolkit parameters DAP tag. */
  public final static Tag UiccToolkitParametersDapTag = new Tag("C3");
  /** UICC toolkit parameters tag. */
  public final static Tag UiccToolkitParametersTag = new Tag("80");

  /**
   * The maximum number of UICC toolkit services which can be invoked in parallel.
   */
  private int _maxNumberOfServices = 0;
  /**
   * The UICC toolkit parameters DAP (or null if no DAP is needed).
   */
  private Bytes _toolkitParametersDap = null;
  /**
   * The UICC file system access parameters.
   */
  private ArrayList _uiccAccessParameters = new ArrayList();
  /**
   * The UICC file system administrative access parameters.
   */
  private ArrayList _uiccAdministrativeAccessParameters = new ArrayList();
  
  /**
   * Signals whether or not the toolkit field is requested to be serialized.
   */
  private boolean _hasToolkitField = false;

  /**
   * The EtsiDesDapKeySet used for DAP generation (if no DAP is needed, this field
   * has to be null).
   */
  private EtsiDesDapKeySet _toolkitParametersDapKeySet = null;

  /**
   * Instantiates a new empty Uicc system specific parameters object.
   */
  public UiccSystemSpecificInstallParameters()
  {
    // The inherited channel count starts at 0 so that toolkit serialization has a defined value.
    _maxNumberOfChannels = 0;
  }

  /**
   * Instantiates a new UICC system specific parameters object from a
   * sequence of BER-TLVs.
   * 
   * @param data
   *          The BER-TLV sequence.
   */
  public UiccSystemSpecificInstallParameters(Bytes data)
  {
    // assign() clears all fields before parsing, so the result holds only what the TLVs contain.
    assign(data);
  }

  /**
   * Instantiates a new UICC system specific parameters element from XML representation.
   * 
   * @param element
   *          The XML representation.
   * @throws XmlLoadException
   *           If parsing XML data fails.
   */
  public UiccSystemSpecificInstallParameters(Element element) throws XmlLoadException
  {
    loadXml(element);
  }
  
  /**
   * Adds a data set for UICC file system access.
   * 
   * @param uiccAccessDataSet
   *          The data set for UICC file system access.
   */
  public void addUiccAccessDataSet(UiccAccessDataSet uiccAccessDataSet)
  {
    Util.assertParameter(uiccAccessDataSet);
    _uiccAccessParameters.add(uiccAccessDataSet);
  }

  /**
   * Adds a data set for ADF access.
   * 
   * @param uiccAccessDataSet
   *          The data set for ADF access.
   */
  public void addUiccAdministrativeAccessDataSet(UiccAccessDataSet uiccAccessDataSet)
  {
    Util.assertParameter(uiccAccessDataSet);
    _uiccAdministrativeAccessParameters.add(uiccAccessDataSet);
  }

  /**
   * Assigns this UICC system specific parameters object with a complete list of BER-TLV byte sequences.
   * 
   * @param data
   *          Buffer with BER-TLV byte sequences.
   */
  public void assign(Bytes data)
  {
    // Existing state, including both lists and the DAP key sets, is discarded before parsing, so
    // key sets do not survive assigning from bytes.
    clear();
    try
    {
      Tlv[] tlvs = Tlv.createTlvs(data);
      for (int i = 0; i < tlvs.length; i++)
      {
        assign(tlvs[i]);
      }
    }
    catch (IllegalArgumentException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Assigns this UICC system specific parameters object with a single BER-TLV byte sequence.
   * 
   * @param subSet
   *          The BER-TLV data.
   */
  private void assign(Tlv subSet)
  {
    Bytes data = subSet.getValue();
    if (UiccToolkitParametersTag.equals(subSet.getTag()))
    {
      // super.from parses the inherited toolkit fields and returns the offset just after them. The
      // byte at that offset is the services count, mirroring getToolkitParameters().
      int offset = super.from(data, 0, true);
      _maxNumberOfServices = data.get(offset);
      _hasToolkitField = true;
    }
    // The toolkit DAP is stored as received and is not checked against the toolkit parameters.
    // Tags that match none of the four checks are ignored.
    if (UiccToolkitParametersDapTag.equals(subSet.getTag())) _toolkitParametersDap = data;
    if (UiccAccessParametersTag.equals(subSet.getTag()))
    {
      int offset = 0;
      // The loop relies on from() always advancing the offset; each data set takes at least its
      // two length bytes plus the access domain. Repeated 81 or 82 TLVs append to the same list,
      // which is only reset by clear() in assign(Bytes).
      while (offset < data.getLength()) 
      {
        // The access domain here is only a placeholder: from() parses into the existing
        // _accessDomain object, so each data set needs its own non-null instance. A fresh one per
        // iteration also keeps the list entries from sharing one access domain.
        UiccAccessDataSet uads = new UiccAccessDataSet(new AccessDomain(0, null));
        offset = uads.from(data, offset);
        _uiccAccessParameters.add(uads);
      }
    }
    if (UiccAdministrativeAccessParametersTag.equals(subSet.getTag()))
    {
      int offset = 0;
      while (offset < data.getLength()) 
      {
        UiccAccessDataSet uads = new UiccAccessDataSet(new AccessDomain(0, null));
        offset = uads.from(data, offset);
        _uiccAdministrativeAccessParameters.add(uads);
      }
    }
  }

  /**
   * Clears all data fields.
   */
  @Override
  public void clear()
  {
    super.clear();
    // This is reset after super.clear() so that it matches the state set by the no-argument
    // constructor.
    _maxNumberOfChannels = 0;
    _maxNumberOfServices = 0;
    _hasToolkitField = false;
    _toolkitParametersDap = null;
    _toolkitParametersDapKeySet = null;
    _uiccAccessParameters.clear();
    _uiccAdministrativeAccessParameters.clear();
  }

  /**
   * Gets the maximum number of UICC toolkit channels which can be active
   * in parallel.
   * 
   * @return The maximum number of UICC toolkit channels.
   */
  public int getMaxNumberOfChannels()
  {
    return _maxNumberOfChannels;
  }

  /**
   * Gets the maximum number of UICC toolkit services which can be invoked
   * in parallel.
   * 
   * @return The maximum number of UICC toolkit services.
   */
  public int getMaxNumberOfServices()
  {
    return _maxNumberOfServices;
  }

  /**
   * Converts the internal representation of the UICC toolkit parameters to bytes
   * as a part of toBytes().<br>
   * This method is also needed to create an input buffer for the
   * EtsiDesDapKeySet.createToolkitDap(Aid, Bytes) method.
   * 
   * @return The UICC toolkit object.
   */
  private Bytes getToolkitParameters()
  {
    Bytes uiccToolkitParameters = new Bytes();
    // These bytes serve both as the value of the 80 TLV and as the toolkit DAP input, so the DAP
    // covers exactly what is sent. The services byte must stay last to match assign(Tlv).
    appendToBytes(uiccToolkitParameters, true);
    uiccToolkitParameters.append(_maxNumberOfServices);
    return uiccToolkitParameters;
  }

  /**
   * Gets the UICC toolkit parameters access domain DAP value.
   * 
   * @return The 3-DES MAC value with initial DES part. Can be an empty sequence or null.
   */
  public Bytes getToolkitParametersDap()
  {
    return _toolkitParametersDap;
  }

  /**
   * Gets the UICC toolkit parameters access domain DAP value if there is a EtsiDesDapKeySet
   * set for generation. Otherwise this function returns null.
   * 
   * @param instanceAid
   *          The AID of the application instance.
   * @return The 3-DES MAC value with initial DES part. Can be an empty sequence or null.
   */
  public Bytes getToolkitParametersDap(Aid instanceAid)
  {
    // The DAP is computed anew on every call and not stored.
    if (_toolkitParametersDapKeySet == null) return null;
    Bytes toolkitParams = getToolkitParameters();
    return _toolkitParametersDapKeySet.createToolkitDap(instanceAid, toolkitParams);
  }

  /**
   * Gets the keyset used for generating the DAP value.
   * 
   * @return The key set used for generating the DAP value. Can be a null reference
   *   meaning a DAP value is not used for this parameter.
   */
  public EtsiDesDapKeySet getToolkitParametersDapKeySet()
  {
    return _toolkitParametersDapKeySet;
  }
  
  /**
   * Gets the UICC file system access parameters.
   * 
   * @return Array of UICC file system access parameters.
   */
  public UiccAccessDataSet[] getUiccAccessParameters()
  {
    // A new array is returned, but it holds the same data set objects, so changes to them affect
    // this object.
    return (UiccAccessDataSet[]) _uiccAccessParameters.toArray(
      new UiccAccessDataSet[_uiccAccessParameters.size()]);
  }

  /**
   * Gets the UICC file system administrative access parameters.
   * 
   * @return Array of UICC file system administrative access parameters.
   */
  public UiccAccessDataSet[] getUiccAdministrativeAccessParameters()
  {
    return (UiccAccessDataSet[]) _uiccAdministrativeAccessParameters.toArray(
      new UiccAccessDataSet[_uiccAdministrativeAccessParameters.size()]);
  }

  /**
   * Returns true if this UICC system specific parameters object contains a toolkit
   * field.
   * 
   * @return  True, if a toolkit field is contained in this object.
   */
  public boolean hasToolkitField()
  {
    return _hasToolkitField;
  }
  
  /**
   * Interprets an XML element and assigns this object to its content.
   * 
   *  @param element
   *    The XML element with data for assigning this object.
   *  @throws XmlLoadException
   *           If parsing XML data fails.
   */
  @Override
  public void loadXml(Element element) throws XmlLoadException
  {
    try
    {
      // clear() first, so that loading replaces all state, including the inherited toolkit fields,
      // instead of merging into it.
      clear();
      Element toolkitElement = Util.Dom.getElementByTagNameNs(element, Xml.UiccToolkitParametersElementName);
      if (toolkitElement != null) 
      {
        _hasToolkitField = true;
        // Priority level, number of timers and menu text length are required once a toolkit
        // element exists; a missing one fails the load.
        _toolkitPriorityLevel = new Bytes(Util.Dom.getElementByTagNameNsAsserted(toolkitElement, Xml.PriorityLevelName)).toInt();
        _maxNumberOfTimers = new Bytes(Util.Dom.getElementByTagNameNsAsserted(toolkitElement, Xml.MaxNumberOfTimersElementName)).toInt();
        _maxMenuTextLength = new Bytes(Util.Dom.getElementByTagNameNsAsserted(toolkitElement, Xml.MaxMenuTextLengthElementName)).toInt();
        Element menuesElement = Util.Dom.getElementByTagNameNs(toolkitElement, Xml.MenuEntriesElementName);
        if (menuesElement != null)
        {
          Element[] menuElements = Util.Dom.getChildElements(menuesElement);
          for (int i = 0; i < menuElements.length; i++)
          {
            _menuEntries.add(new MenuEntry(menuElements[i]));
          }
        }
        Element channelsElement = Util.Dom.getElementByTagNameNs(toolkitElement, Xml.MaxNumberOfChannelsElementName);
        if (channelsElement != null) _maxNumberOfChannels = new Bytes(channelsElement).toInt();

        Element mslElement = Util.Dom.getElementByTagNameNs(element, "MinimumSecurityLevel");
        if (mslElement != null) _msl = new MinimumSecurityLevel(mslElement);

        Element tarValuesElement = Util.Dom.getElementByTagNameNs(element, Xml.TarValuesElementName);
        if (tarValuesElement != null)
        {
          Element[] tarValueElements = Util.Dom.getChildElements(tarValuesElement);
          for (int i = 0; i < tarValueElements.length; i++)
          {
            _tarValues.add(new TarValue(tarValueElements[i]));
          }
        }
        Element servicesElement = Util.Dom.getElementByTagNameNs(toolkitElement, Xml.MaxNumberOfServicesElementName);
        if (servicesElement != null) _maxNumberOfServices = new Bytes(servicesElement).toInt();
        // As in the data sets, a key set in XML takes precedence and a static ToolkitDap element
        // is then not read.
        Element dapKeySetElement = Util.Dom.getElementByTagNameNs(toolkitElement, Xml.EtsiDesDapKeySetElementName);
        if (dapKeySetElement != null) 
        {
          _toolkitParametersDapKeySet = new EtsiDesDapKeySet(dapKeySetElement);
        }
        else
        {
          // check for a static (predefined) DAP value:
          Element dapElement = Util.Dom.getElementByTagNameNs(toolkitElement, Xml.ToolkitDapElementName);
          if (dapElement != null) 
          {
            _toolkitParametersDap = new Bytes(dapElement);
          }
        }
      }
      // The access parameter lists are read whether or not a toolkit element is present.
      Element uiccAccessElement = Util.Dom.getElementByTagNameNs(element, Xml.UiccAccessParametersElementName);
      if (uiccAccessElement != null)
      {
        Element[] accessElements = Util.Dom.getChildElements(uiccAccessElement);
        for (int i = 0; i < accessElements.length; i++)
        {
          _uiccAccessParameters.add(new UiccAccessDataSet(accessElements[i]));
        }
      }
      Element uiccAdminAccessElement = Util.Dom.getElementByTagNameNs(element, Xml.UiccAdministrativeAccessParametersElementName);
      if (uiccAdminAccessElement != null)
      {
        Element[] accessElements = Util.Dom.getChildElements(uiccAdminAccessElement);
        for (int i = 0; i < accessElements.length; i++)
        {
          _uiccAdministrativeAccessParameters.add(new UiccAccessDataSet(accessElements[i]));
        }
      }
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

  /**
   * Saves this data object to an XML DOM element.
   * 
   * @param parent
   *          The parent DOM element to append the newly created element to.
   * @param namespaceUri
   *          The namespace URI.
   * @param prefix
   *          The namespace prefix.
   * @param localName
   *          Defines the name of the element.
   * @return  The newly created element.
   * 
   * @throws XmlSaveException
   *           If creating the XML element fails.
   */
  @Override
  public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
    throws XmlSaveException
  {
    try
    {
      // When localName is null the default name from Xml.ElementName is used.
      Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
      if (_hasToolkitField)
      {
        Element toolkitElement = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.UiccToolkitParametersElementName);
        new Bytes(1).set(0, _toolkitPriorityLevel).saveXml(toolkitElement, namespaceUri, prefix, Xml.PriorityLevelName);
        new Bytes(1).set(0, _maxNumberOfTimers).saveXml(toolkitElement, namespaceUri, prefix, Xml.MaxNumberOfTimersElementName);
        new Bytes(1).set(0, _maxMenuTextLength).saveXml(toolkitElement, namespaceUri, prefix, Xml.MaxMenuTextLengthElementName);
        if (_menuEntries.size() > 0)
        {
          Element menuesElement = Util.Dom.createElementNs(toolkitElement, namespaceUri, prefix, Xml.MenuEntriesElementName);
          for (int i = 0; i < _menuEntries.size(); i++)
          {
            ((MenuEntry) _menuEntries.get(i)).saveXml(menuesElement, namespaceUri, prefix, null);
          }
          toolkitElement.appendChild(menuesElement);
        }
        if ((_maxNumberOfChannels >= 0) || (_msl != null) || (_tarValues.size() > 0) || (_maxNumberOfServices >= 0))
        {
          new Bytes(1).set(0, _maxNumberOfChannels).saveXml(toolkitElement, namespaceUri, prefix, Xml.MaxNumberOfChannelsElementName);
          
          if (_msl != null)
          {
            _msl.saveXml(toolkitElement, namespaceUri, prefix, null);
          }
          if (_tarValues.size() > 0)
          {
            Element tarValuesElement = Util.Dom.createElementNs(toolkitElement, namespaceUri, prefix, Xml.TarValuesElementName);
            for (int i = 0; i < _tarValues.size(); i++)
            {
              ((TarValue) _tarValues.get(i)).saveXml(tarValuesElement, namespaceUri, prefix, null);
            }
            toolkitElement.appendChild(tarValuesElement);
          }
          if (_maxNumberOfServices >= 0) 
          {
            new Bytes(1).set(0, _maxNumberOfServices).saveXml(toolkitElement, namespaceUri, prefix, Xml.MaxNumberOfServicesElementName);
          }
        }
        // A key set is saved in preference to a stored DAP, so a stored value is dropped from the
        // XML when both are set.
        if (_toolkitParametersDapKeySet != null) 
        {
          _toolkitParametersDapKeySet.saveXml(toolkitElement, namespaceUri, prefix, Xml.EtsiDesDapKeySetElementName);
        }
        else if (_toolkitParametersDap != null)
        {
          new Bytes(_toolkitParametersDap).saveXml(toolkitElement, namespaceUri, prefix, Xml.ToolkitDapElementName);
        }
        element.appendChild(toolkitElement);
      }
      if (_uiccAccessParameters.size() > 0)
      {
        Element uiccAccessElement = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.UiccAccessParametersElementName);
        for (int i = 0; i < _uiccAccessParameters.size(); i++)
        {
          ((UiccAccessDataSet) _uiccAccessParameters.get(i)).saveXml(uiccAccessElement, namespaceUri, prefix, null);
        }
        element.appendChild(uiccAccessElement);
      }
      if (_uiccAdministrativeAccessParameters.size() > 0)
      {
        Element uiccAdminAccessElement = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.UiccAdministrativeAccessParametersElementName);
        for (int i = 0; i < _uiccAdministrativeAccessParameters.size(); i++)
        {
          ((UiccAccessDataSet) _uiccAdministrativeAccessParameters.get(i)).saveXml(uiccAdminAccessElement, namespaceUri, prefix, null);
        }
        element.appendChild(uiccAdminAccessElement);
      }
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
   * Sets the maximum number of UICC toolkit channels which can be active
   * in parallel.
   * 
   * @param maxNumberOfChannels
   *          The maximum number of UICC toolkit channels (must fit into a byte).
   */
  public void setMaxNumberOfChannels(int maxNumberOfChannels)
  {
    // The value must fit into one byte because it is serialized as a single byte.
    Bytes.assertByte(maxNumberOfChannels);
    _maxNumberOfChannels = maxNumberOfChannels;
  }

  /**
   * Sets the maximum number of UICC toolkit services which can be invoked
   * in parallel.
   * 
   * @param maxNumberOfServices
   *          The maximum number of UICC toolkit services.
   */
  public void setMaxNumberOfServices(int maxNumberOfServices)
  {
    // The value must fit into one byte; it is the last byte of the toolkit parameters.
    Bytes.assertByte(maxNumberOfServices);
    _maxNumberOfServices = maxNumberOfServices;
  }
 
  /**
   * Sets this UICC system specific parameters object to contain a toolkit field
   * or not.
   * 
   * @param included
   *          Signals whether or not the toolkit field is requested to be serialized.
   */
  public void setToolkitField(boolean included)
  {
    _hasToolkitField = included;
  }

  /**
   * Sets the UICC toolkit parameters access domain DAP value.
   * 
   * @param toolkitParametersDap
   *          The 3-DES MAC value with initial DES part. Can be an empty sequence or null.
   */
  public void setToolkitParametersDap(Bytes toolkitParametersDap)
  {
    _toolkitParametersDap = toolkitParametersDap;
  }
  
  /**
   * Sets the keyset used for generating the DAP value.
   * 
   * @param keySet
   *          The DES based key set used for generating the DAP value or null.
   */
  public void setToolkitParametersDapKeySet(EtsiDesDapKeySet keySet)
  {
    _toolkitParametersDapKeySet = keySet;
  }
  
  /**
   * Sets the UICC file system access parameters.
   * 
   * @param uiccAccessDataSets
   *          The UICC file system access data sets.
   */
  public void setUiccAccessParameters(UiccAccessDataSet[] uiccAccessDataSets)
  {
    // This replaces the whole list rather than adding to it.
    _uiccAccessParameters.clear();
    Util.append(_uiccAccessParameters, uiccAccessDataSets);
  }

  /**
   * Sets the UICC file system administrative access parameters.
   * 
   * @param uiccAccessDataSets
   *          The UICC file system administrative access data sets.
   */
  public void setUiccAdministrativeAccessParameters(UiccAccessDataSet[] uiccAccessDataSets)
  {
    // This replaces the whole list rather than adding to it.
    _uiccAdministrativeAccessParameters.clear();
    Util.append(_uiccAdministrativeAccessParameters, uiccAccessDataSets);
  }
  
  /**
   * Creates a BER-TLV sequence from this data object.
   * 
   * @return  The data object converted to BER-TLVs.
   */
  @Override
  public Bytes toBytes()
  {
    Bytes uiccSystemSpecificParameters = new Bytes();
    
    if (_hasToolkitField)
    {
      uiccSystemSpecificParameters.append(Tlv.create(UiccToolkitParametersTag, 
        getToolkitParameters()).toBytes());
    }
    // Without an instance AID, only the stored DAP is written and any key set is ignored. Call
    // updateDaps() first so that the stored DAPs reflect the key sets and the current toolkit
    // parameters. The DAP TLV is omitted whenever the toolkit field is off, even if a DAP is
    // stored.
    if (_hasToolkitField && (_toolkitParametersDap != null))
    {
      uiccSystemSpecificParameters.append(Tlv.create(UiccToolkitParametersDapTag, 
        _toolkitParametersDap).toBytes());
    }
    // An empty list produces no 81 or 82 TLV at all. The data sets are written back to back in
    // list order.
    if (_uiccAccessParameters.size() > 0)
    {
      Bytes uiccAccessParameters = new Bytes();
      Iterator iter = _uiccAccessParameters.iterator();
      while (iter.hasNext())
      {
        ((UiccAccessDataSet) iter.next()).appendTo(uiccAccessParameters);
      }
      uiccSystemSpecificParameters.append(Tlv.create(UiccAccessParametersTag, uiccAccessParameters).toBytes());
    }
    if (_uiccAdministrativeAccessParameters.size() > 0)
    {
      Bytes uiccAdministrativeAccessParameters = new Bytes();
      Iterator iter = _uiccAdministrativeAccessParameters.iterator();
      while (iter.hasNext())
      {
        ((UiccAccessDataSet) iter.next()).appendTo(uiccAdministrativeAccessParameters);
      }
      uiccSystemSpecificParameters.append(Tlv.create(UiccAdministrativeAccessParametersTag, 
        uiccAdministrativeAccessParameters).toBytes());
    }
    return uiccSystemSpecificParameters;
  }

  /**
   * Creates a byte sequence with UICC system specific parameters as BER-TLVs,
   * calculating the DAPs with the key sets where present and otherwise using
   * the pre-defined DAP values.
   * 
   * @param instanceAid
   *          The AID value used for DAP calculation.
   * @return The serialized UICC system specific parameters.
   * @see #toBytes()
   */
  public Bytes toBytes(Aid instanceAid)
  {
    Bytes uiccSystemSpecificParameters = new Bytes();
    
    if (_hasToolkitField)
    {
      Bytes toolkitParameters = getToolkitParameters();
      uiccSystemSpecificParameters.append(Tlv.create(UiccToolkitParametersTag, 
        toolkitParameters).toBytes());
      // A key set wins over a stored DAP. The computed DAP uses the same toolkitParameters bytes
      // placed in the 80 TLV and is not stored in this object.
      if (_toolkitParametersDapKeySet != null)
      {
        Bytes dap = _toolkitParametersDapKeySet.createToolkitDap(instanceAid, toolkitParameters);
        uiccSystemSpecificParameters.append(Tlv.create(UiccToolkitParametersDapTag, dap).toBytes());
      }
      else if (_toolkitParametersDap != null)
      {
        uiccSystemSpecificParameters.append(Tlv.create(UiccToolkitParametersDapTag, 
          _toolkitParametersDap).toBytes());
      }
    }
    if (_uiccAccessParameters.size() > 0)
    {
      Bytes uiccAccessParameters = new Bytes();
      Iterator iter = _uiccAccessParameters.iterator();
      while (iter.hasNext())
      {
        ((UiccAccessDataSet) iter.next()).appendTo(uiccAccessParameters, instanceAid);
      }
      uiccSystemSpecificParameters.append(Tlv.create(UiccAccessParametersTag, uiccAccessParameters).toBytes());
    }
    if (_uiccAdministrativeAccessParameters.size() > 0)
    {
      Bytes uiccAdministrativeAccessParameters = new Bytes();
      Iterator iter = _uiccAdministrativeAccessParameters.iterator();
      while (iter.hasNext())
      {
        ((UiccAccessDataSet) iter.next()).appendTo(uiccAdministrativeAccessParameters, instanceAid);
      }
      uiccSystemSpecificParameters.append(Tlv.create(UiccAdministrativeAccessParametersTag, 
        uiccAdministrativeAccessParameters).toBytes());
    }
    return uiccSystemSpecificParameters;
  }

  /**
   * Creates a serialized byte sequence consisting of a subset of the
   * four Uicc system specific parameters as BER-TLVs.
   * 
   * @param tags
   *          Array with tags used to select the elements to serialize.
   * @return  The BER-TLV sequence containing the UICC system specific parameters.
   */
  public Bytes toBytes(Tag[] tags)
  {
    // The tags select TLVs regardless of _hasToolkitField or of whether the lists are empty, so an
    // empty list yields an 81 or 82 TLV with no value. The output order is fixed (80, C3, 81, 82),
    // not the order of the array, and duplicate tags collapse. Matching relies on Tag's equals and
    // hashCode.
    Set tagSet = new HashSet();
    Util.append(tagSet, tags);
    
    Bytes uiccSystemSpecificParameters = new Bytes();
    
    if (tagSet.contains(UiccToolkitParametersTag))
    {
      uiccSystemSpecificParameters.append(Tlv.create(UiccToolkitParametersTag, 
        getToolkitParameters()).toBytes());
    }
    if (tagSet.contains(UiccToolkitParametersDapTag))
    {
      uiccSystemSpecificParameters.append(Tlv.create(UiccToolkitParametersDapTag, 
        _toolkitParametersDap).toBytes());
    }
    if (tagSet.contains(UiccAccessParametersTag))
    {
      Bytes uiccAccessParameters = new Bytes();
      Iterator iter = _uiccAccessParameters.iterator();
      while (iter.hasNext())
      {
        ((UiccAccessDataSet) iter.next()).appendTo(uiccAccessParameters);
      }
      uiccSystemSpecificParameters.append(Tlv.create(UiccAccessParametersTag, uiccAccessParameters).toBytes());
    }
    if (tagSet.contains(UiccAdministrativeAccessParametersTag))
    {
      Bytes uiccAdministrativeAccessParameters = new Bytes();
      Iterator iter = _uiccAdministrativeAccessParameters.iterator();
      while (iter.hasNext())
      {
        ((UiccAccessDataSet) iter.next()).appendTo(uiccAdministrativeAccessParameters);
      }
      uiccSystemSpecificParameters.append(Tlv.create(UiccAdministrativeAccessParametersTag, 
        uiccAdministrativeAccessParameters).toBytes());
    }

    return uiccSystemSpecificParameters;
  }

  /**
   * Generates source code that recreates this object from its byte representation.
   * 
   * @param context
   *          The code generation context.
   */
  public void toSourceCode(ICodeGenerationContext context)
  {
      String className = context.addImport(getClass());
      StringBuffer sb = new StringBuffer();
      sb.append(className).append(" ").append(context.getVariable()).append(" = new ");
      sb.append(className);
      // The generated code rebuilds the object from toBytes() only. Key sets, and a stored toolkit
      // DAP while the toolkit field is off, are therefore not reproduced.
      sb.append("(").append(toBytes().toSourceCode(context)).append(");\r\n");
      context.addCodeFragment(sb.toString());
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("UICC system specific parameters:\r\n");
    // The text shows the toBytes() form, so key sets are not shown.
    sb.append(toBytes().toString());
    return sb.toString();
  }
  
  /**
   * Updates all DAP fields with the given AID value using embedded key sets.
   * 
   * @param instanceAid
   *          The AID value used for DAP calculation.
   */
  public void updateDaps(Aid instanceAid)
  {
    // Every DAP is recomputed from its key set. Any DAP without a key set is cleared, including
    // those of the access data sets.
    updateToolkitParametersDap(instanceAid);
    for (int i = 0; i < _uiccAccessParameters.size(); i++)
    {
      ((UiccAccessDataSet) _uiccAccessParameters.get(i)).updateAccessDomainDap(instanceAid);
    }
    for (int i = 0; i < _uiccAdministrativeAccessParameters.size(); i++)
    {
      ((UiccAccessDataSet) _uiccAdministrativeAccessParameters.get(i)).updateAccessDomainDap(instanceAid);
    }
  }
  
  /**
   * Update the DAP value if a EtsiDesDapKeySet was set, otherwise clears it.
   * 
   * @param instanceAid
   *          The AID of the application instance.
   */
  public void updateToolkitParametersDap(Aid instanceAid)
  {
    // The toolkit DAP is derived from the current toolkit parameters. It must be refreshed after
    // any of them change, because the stored value does not follow. Without a key set, any stored
    // DAP is cleared, including one set by hand or parsed.
    if (_toolkitParametersDapKeySet != null)
    {
      Bytes toolkitParams = getToolkitParameters();
      _toolkitParametersDap = _toolkitParametersDapKeySet.createToolkitDap(instanceAid, toolkitParams);
    }
    else
    {
      _toolkitParametersDap = null;
    }
  }

  /**
   * Names of XML elements used by this class.
   */
  public interface Xml
  {
    /** Name of this XML element (<UiccSystemSpecificParameterSet>). */
    XmlElementName ElementName = new XmlElementName(
      "UiccSystemSpecificParameterSet");

    /** Name of the XML element containing toolkit parameters. */
    String UiccToolkitParametersElementName = "UiccToolkitParameters";
    /** Name of the XML element containing the toolkit parameters DAP. */
    String ToolkitDapElementName = "ToolkitDap";
    /** Name of the XML element containing the UICC access parameters. */
    String UiccAccessParametersElementName = "UiccAccessParameters";
    /** Name of the XML element containing the UICC administrative access parameters. */
    String UiccAdministrativeAccessParametersElementName = "UiccAdministrativeAccessParameters";
    /** Name of the ETSI DES DAP key sets XML element. */
    String EtsiDesDapKeySetElementName = "EtsiDesDapKeySet";
    /** Name of the XML element containing the toolkit priority level. */
    String PriorityLevelName = "PriorityLevel";
    /** The number of timers XML element name. */
    String MaxNumberOfTimersElementName = "MaxNumberOfTimers";
    /** The maximum menu text length XML element name. */
    String MaxMenuTextLengthElementName = "MaxMenuTextLength";
    /** The menu entries XML element name. */
    String MenuEntriesElementName = "MenuEntries";
    /** The max number of channels XML element name. */
    String MaxNumberOfChannelsElementName = "MaxNumberOfChannels";
    /** The TAR values XML element - list of TAR data sets. */
    String TarValuesElementName = "TarValues";
    /** The maximum number of services XML element name. */
    String MaxNumberOfServicesElementName = "MaxNumberOfServices";
  }
}
