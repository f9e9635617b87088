package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.CipherTransformation;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.crypto.DesKey;
import com.melnerio.offcard.crypto.SecretKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * GlobalPlatform technology data encryption keyset.
 * It contains one generic key (DES or Triple DES, depending on the length of the key passed to the constructors) that is used for encrypting sensitive data.
 */
public class GpDataEncryptionKeySet extends GpKeySet implements IGpDataEncryptionKeySet {

  ///////////////////////////////////////////////////////////////////////////////
  //region Xml

  public interface Xml {

    public static final XmlElementName ElementName = new XmlElementName("GpDataEncryptionKeySet");

    public static final String DataEncryptionKeyElementName = "DataEncryptionKey";
  }

  /**
   * Constructor
   * @param element
   * @exception XmlLoadException
   **/
  public GpDataEncryptionKeySet(Element element) throws XmlLoadException {
    loadXml(element);
  }

  //endregion XML
  ///////////////////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1400307025934827230L;

  /**
   * This is assigned by both constructors and by loadXml, so it is not null after construction.
   */
  SecretKey _dataEncryptionKey;

  /**
   * Create a new data encryption key set. The type of the encryption key (single or triple DES) depends on the length of the passed in key value: 8 bytes for a single DES key, any other length for a triple DES key.
   * @param dataEncryptionKey Data encryption key value.
   */
  public GpDataEncryptionKeySet(Bytes dataEncryptionKey) {
    // Exactly 8 bytes selects single DES. Every other length, including 16 or 24, becomes a
    // DesEdeKey, and no length check is made here.
    if (dataEncryptionKey.getLength() == 8) {
      _dataEncryptionKey = new DesKey(dataEncryptionKey);
    } else {
      _dataEncryptionKey = new DesEdeKey(dataEncryptionKey);
    }
  }


  /**
   * @return The clone.
   **/
  @Override
  public Object clone() {
    GpDataEncryptionKeySet keySet = (GpDataEncryptionKeySet) super.clone();
    // The key object is cloned as well, so the copy does not share the key instance with this key
    // set.
    keySet._dataEncryptionKey = (SecretKey) _dataEncryptionKey.clone();
    return keySet;
  }


  /**
   * Encrypts the passed data with the default data encryption algorithm.
   * @param data The data to encrypt.
   * @return The encrypted data.
   */
  @Override
  public Bytes encryptData(Bytes data) {
    // Use the default cipher transformation for the data encryption
    String transformation = getDefaultDataEncryptionAlgorithm();
    // The default transformation uses ECB mode, so no chaining value is involved.
    return Cryptography.getInstance().encipher(transformation, _dataEncryptionKey.getValue(), null, data);
  }

  /**
   * Encrypts the passed data with the passed algorithm.
   * @param algorithm The cipher transformation; its algorithm part is replaced according to the key type.
   * @param data The data to encrypt.
   * @return The encrypted data.
   */
  @Override
  public Bytes encryptData(String algorithm, Bytes data) {
    // Create cipher transformation suffix for the data encryption calculation and set "DES" or "DESede" as the algorithm
    CipherTransformation trafo = new CipherTransformation(algorithm);
    // Only the algorithm part of the caller's transformation is replaced; mode and padding stay as
    // given. For example, "DES/CBC/NoPadding" with a 16-byte key becomes "DESede/CBC/NoPadding".
    trafo.setAlgorithm(_dataEncryptionKey instanceof DesKey ? "DES" : "DESede");
    return Cryptography.getInstance().encipher(trafo.toString(), _dataEncryptionKey.getValue(), null, data);
  }
  
  /**
   * @return The default cipher transformation for the data encryption.
   */
  @Override
  public String getDefaultDataEncryptionAlgorithm() {
    // Select the cipher transformation depending on the key type
    return (_dataEncryptionKey instanceof DesKey) ? "DES/ECB/ISO9797-1M1Padding" : "DESede/ECB/ISO9797-1M1Padding";
  }



  /**
   * @return Returns key type, key and check value in the form they need to be passed to the GlobalPlatform technology PUT KEY APDU.
   */
  @Override
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
    // Chained and unchained encoding use the same encoder call, so chaining makes no difference
    // for this key set.
    return encoder.encodeDataEncryptionKeySet(this);
  }


  /**
   * @return Returns key type, key and check value in the form they need to be passed to the GlobalPlatform technology PUT KEY APDU.
   */
  @Override
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
    return encoder.encodeDataEncryptionKeySet(this);
  }


  /**
   * @return The data encryption key value.
   */
  @Override
  public Bytes getKeyValue() {
    return _dataEncryptionKey.getValue();
  }


  /**
   * Loads the state of this object from the passed XML element.
   * @param element The root XML element.
   * @exception XmlLoadException When an error occurs while loading the state of this object, this exception is thrown. See the embedded inner exception.
   */
  @Override
  public void loadXml(Element element) throws XmlLoadException {
    try {
      // Call super function
      super.loadXml(element);

      // Read data encryption key
      Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.DataEncryptionKeyElementName);
      Element child = Util.Dom.getFirstChildElement(keyElement);
      // Only the local name is compared, and the namespace is ignored. Any first child whose name
      // is not the DesKey element name is read as a DesEdeKey.
      if (DesKey.Xml.ElementName.getLocalName().equals(child.getLocalName())) {
        _dataEncryptionKey = new DesKey(child);
      } else {
        _dataEncryptionKey = new DesEdeKey(child);
      }
    } catch (XmlLoadException e) {
      // An XmlLoadException is rethrown unchanged so it is not wrapped twice. Any other failure,
      // such as a missing key child, is wrapped together with this object.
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
      // Call super function
      Element element = super.saveXml(parent, uri, prefix, name, Xml.ElementName);
      
      // Save data encryption key
      Element keyElement = Util.Dom.createElementNs(element, uri, prefix, Xml.DataEncryptionKeyElementName);
      // loadXml reads the key back as the first child element of this wrapper, so nothing may be
      // inserted before it.
      _dataEncryptionKey.saveXml(keyElement, uri, prefix, null);
      element.appendChild(keyElement);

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
    // The generated code passes only the key value, so the constructor again picks DES or triple
    // DES from its length: 8 bytes gives DesKey.
    sb.append(context.getIndent(1)).append(_dataEncryptionKey.getValue().toSourceCode(context)).append(");\r\n");
    context.addCodeFragment(sb.toString());

    // Call super function
    super.toSourceCode(context);
  }

  /**
   * Returns a String that represents the value of this object.
   * @return A string representation of the value of this object.
   */
  @Override
  public String toString() {
    // Check confidentiality
    if (isConfidential()) {
      // When the set is confidential, only the base class text is returned, so the key value never
      // appears.
      return super.toString();
    }

    // Begin with header
    StringBuffer sb = new StringBuffer("GlobalPlatform data encryption key set\r\n");
    sb.append(super.toString());
    sb.append("Data encryption key:").append(Util.indent(_dataEncryptionKey.toString(), " "));
    return sb.toString();
  }
}
