package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * GlobalPlatform technology delegated management keyset. Delegated management allows usually a so called delegate to manager domains and applets on card on behalf of an application provider.
 * To find out more about MAC de/encrypting of delegated management reference, please refer to the GlobalPlatform technology specifications.
 * <br/><br/>
 * This keyset has to be loaded into the card in order to enable delegated management. This keyset uses a 16 bytes long triple DES delegated management key to create retail MAC tokens for delegated management commands and an optional triple DES receipt key that is used to create and verify delegated management data receipts.
 */
public class GpDelegatedManagementDesKeySet extends GpKeySet implements IGpDelegatedManagementKeySet {

  ///////////////////////////////////////////////////////////////////////////////
  //region Xml

  public interface Xml {

    public static final XmlElementName ElementName = new XmlElementName("GpDelegatedManagementDesKeySet");

    public static final String DelegatedManagementKeyElementName = "DelegatedManagementKey";

    public static final String ReceiptKeyElementName = "ReceiptKey";
  }

  /**
   * Constructor
   * @param element
   * @exception XmlLoadException
   **/
  public GpDelegatedManagementDesKeySet(Element element) throws XmlLoadException {
    loadXml(element);
  }

  //endregion XML
  ///////////////////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 8890593113049827263L;

  /**
   * This is the raw key value, not a key object. saveXml wraps it in a DesEdeKey, and loadXml
   * unwraps it again.
   */
  Bytes _delegatedManagementKey;
  DesEdeKey _receiptKey;
  
  /**
   * Constructor
   * @param delegatedManagementKey
   * @throws IllegalArgumentException
   **/
  public GpDelegatedManagementDesKeySet(Bytes delegatedManagementKey) {
    if (delegatedManagementKey == null) {
      throw new IllegalArgumentException("illegal delegated management key");
    }
    // The key must be exactly 16 bytes, so 8-byte and 24-byte keys are rejected. loadXml applies
    // the same check to keys read from XML.
    if (delegatedManagementKey.getLength() != 16) {
      throw new IllegalArgumentException("illegal length of delegated management key");
    }

    _delegatedManagementKey = delegatedManagementKey;
  }

  /**
   * Constructor
   * @param delegatedManagementKey
   * @param receiptKey
   **/
  public GpDelegatedManagementDesKeySet(Bytes delegatedManagementKey, Bytes receiptKey) {
    this(delegatedManagementKey);
    // A null or an empty receipt key both mean there is no receipt key. The field then stays null,
    // and saveXml, toSourceCode and toString skip it.
    if(receiptKey != null && !receiptKey.isEmpty()) {
      _receiptKey = new DesEdeKey(receiptKey);
    }
  }


  /**
   * @return The clone.
   **/
  @Override
  public Object clone() {
    GpDelegatedManagementDesKeySet keySet = (GpDelegatedManagementDesKeySet) super.clone();
    keySet._delegatedManagementKey = (Bytes) _delegatedManagementKey.clone();
    // A missing receipt key stays null in the clone.
    keySet._receiptKey = _receiptKey == null ? null : (DesEdeKey) _receiptKey.clone();
    return keySet;
  }


  /**
   * Creates token over the passed bytes using the delegated retail DES MAC key.
   * @param dataForTokenCalculation Token's character stream.
   * @return Token value.
   */
  @Override
  public GpToken createToken(Bytes dataForTokenCalculation) {
    // The retail MAC with ISO 9797-1 method 2 padding is computed with the 16-byte delegated
    // management key.
    return new GpToken(Cryptography.getInstance().mac("RetailDES" + "/CBC/ISO9797-1M2Padding", _delegatedManagementKey, null, dataForTokenCalculation));
  }

  /**
   * @return The length of the generated token.
   **/
  @Override
  public int getGeneratedTokenLength() {
    // This is fixed at 8 bytes, the DES block size and thus the length of a retail MAC.
    return 8;
  }

  /**
   * @return The delegated management key.
   **/
  public Bytes getDelegatedManagementKey() {
    return _delegatedManagementKey;
  }

  /**
   * @return Returns key type, key and check value in the form they need to be passed to the GlobalPlatform technology PUT KEY APDU.
   */
  @Override
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
    return encoder.encodeDelegatedManagementDesKeySet(this);
  }


  /**
   * @return Returns key type, key and check value in the form they need to be passed to the GlobalPlatform technology PUT KEY APDU.
   */
  @Override
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
    return encoder.encodeDelegatedManagementDesKeySet(this);
  }

  /**
   * @return The receipt key if it exists, null otherwise.
   **/
  public Bytes getReceiptKeyValue() {
    if (_receiptKey == null) {
      return null;
    } else {
      return _receiptKey.getValue();
    }
  }

  /**
   * Loads the state of this object from the passed XML element.
   * @param element The root XML element.
   * @exception XmlLoadException When an error occurs while loading the state of this object, this exception is thrown. See the embedded inner exception.
   */
  @Override
  public void loadXml(Element element) throws XmlLoadException {
    try {
      // Call base class method
      super.loadXml(element);
      
      // Delegated management key
      Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.DelegatedManagementKeyElementName);
      // If the first child is not a DesEdeKey, the cast throws and the failure is wrapped into an
      // XmlLoadException below.
      DesEdeKey desKey = (DesEdeKey) ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(keyElement));
      // This repeats the constructor's 16-byte rule for keys read from XML.
      if (desKey.getValue().getLength() != 16) {
        throw new IllegalArgumentException("illegal length of delegated management key");
      }
      _delegatedManagementKey = desKey.getValue();

      // ReceiptKey
      keyElement = Util.Dom.getElementByTagNameNs(element, Xml.ReceiptKeyElementName);
      // The receipt key element is optional, so it is looked up with the non-asserting variant.
      if(keyElement != null) {
        _receiptKey = new DesEdeKey(Util.Dom.getFirstChildElement(keyElement));  
      } else {
        // The field is reset explicitly so that reloading an existing object does not keep an
        // earlier receipt key.
        _receiptKey = null;
      }  
    } catch (XmlLoadException e) {
      throw e;
    } catch(Exception e) {
      throw new XmlLoadException(this, e);
    }
  }


  /**
   * Saves the state of this object as an XML element.
   * @param parent XML element under which this object is saved an XML element.
   * @param uri The name space URI for the XML element.
   * @param prefix The name space prefix for the XML element.
   * @param name The local name for the XML element.
   * @exception XmlSaveException When an error occurs while saving the state to XML, this exception is thrown. See the embedded inner exception.
   * @return The created XML element.
   */
  @Override
  public Element saveXml(Element parent, String uri, String prefix, String name) throws XmlSaveException {
    try {
      // Call base class method
      Element element = super.saveXml(parent, uri, prefix, name, Xml.ElementName);
      
      // Delegated management key 
      Element keyElement = Util.Dom.createElementNs(element, uri, prefix, Xml.DelegatedManagementKeyElementName);
      (new DesEdeKey(_delegatedManagementKey)).saveXml(keyElement, uri, prefix, null);
      // The key is saved as a DesEdeKey element, which is the type loadXml casts back to.
      element.appendChild(keyElement);

      // ReceiptKey
      if(_receiptKey != null) {
        keyElement = Util.Dom.createElementNs(element, uri, prefix, Xml.ReceiptKeyElementName);
        _receiptKey.saveXml(keyElement, uri, prefix, null);
        element.appendChild(keyElement);
      }
      
      // Append the new element to the parent node and return it
      parent.appendChild(element);
      return element;
    } catch (XmlSaveException e) {
      throw e;
    } catch (Exception e) {
      throw new XmlSaveException(this, e);
    }
  }

  /**
   * Creates some source code that is able to re-create this object somewhere, a unit test or a test script for example.
   * @param context ToSourceCode context (keeps an eye on the code bloat and imports).
   */
  @Override
  public void toSourceCode(ICodeGenerationContext context) {
    // Add the code fragment
    String keyClassName = context.addImport(getClass());
    StringBuffer sb = new StringBuffer();
    sb.append(keyClassName).append(" ").append(context.getVariable()).append(" = new ").append(keyClassName);
    sb.append("(\r\n");
    sb.append(context.getIndent(1)).append(_delegatedManagementKey.toSourceCode(context));
    // A receipt key makes the generated code call the two-argument constructor; otherwise the
    // one-argument one is used.
    if(_receiptKey != null) {
      sb.append(",\r\n").append(context.getIndent(1)).append(_receiptKey.getValue().toSourceCode(context));
    }
    sb.append(");\r\n");
    context.addCodeFragment(sb.toString());

    // Call super function
    super.toSourceCode(context);
  }

  /**
   * @return Returns a String that represents the value of this object.
   */
  @Override
  public String toString() {
    // Check confidentiality
    if (isConfidential()) {
      return super.toString();
    }

    // Begin with header
    StringBuffer sb = new StringBuffer("GlobalPlatform delegated management retail MAC key set\r\n");
    sb.append(super.toString());
    sb.append("Delegated management key:").append(Util.indent(_delegatedManagementKey.toString(), " "));
    if(_receiptKey != null) {
      sb.append("Receipt key:").append(Util.indent(_receiptKey.toString(), " "));
    }
    return sb.toString();
  }
}
