package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.ISecretKey;
import com.melnerio.offcard.crypto.SecretKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A GlobalPlatform PSK TLS key set: a pre shared key together
 * with the cipher suite it is used with.
 */
public class GpPskTlsKeySet extends GpKeySet {
  private static final long serialVersionUID = -7376734527183506718L;
  ISecretKey _key;
  CipherSuiteType _cipherSuiteType;

  /**
   * Names a pre shared key cipher suite, that is, the bulk encryption
   * algorithm and the message digest for message authentication.
   */
  public static class CipherSuiteType {
    public static final CipherSuiteType DesEdeCbcSha;
    public static final CipherSuiteType Aes128CbcSha;
    public static final CipherSuiteType NullSha;
    public static final CipherSuiteType Aes128CbcSha256;
    public static final CipherSuiteType NullSha256;
    public static final CipherSuiteType Aes256CbcSha;

    /**
     * Must stay above the static block. Static initializers run in text order, and the constructor
     * registers each constant in this map.
     */
    private static Map _nameMap = new HashMap();

    /**
     * Gets the <code>CipherSuiteType</code> for the given name.
     * @param name The cipher suite name.
     * @return The <code>CipherSuiteType</code> for the given name.
     * @exception IllegalArgumentException The name is unknown.
     */
    public static CipherSuiteType from(String name) {
      // The lookup matches the exact strings used in the static block and is case-sensitive. A
      // null or unknown name throws.
      CipherSuiteType theType = (CipherSuiteType) _nameMap.get(name);

      if (theType == null) {
        throw new IllegalArgumentException("invalid cipher suite name");
      }
      return theType;
    }

    private String _name;

    /**
     * The constructor is private, so the six constants are the only instances, and identity
     * comparison with == works.
     */
    private CipherSuiteType(String name) {
      _name = name;
      _nameMap.put(name, this);
    }

    public String toString() {
      return _name;
    }

    static {
      DesEdeCbcSha = new CipherSuiteType("3DES_EDE_CBC_SHA");
      Aes128CbcSha = new CipherSuiteType("AES128_CBC_SHA");
      NullSha = new CipherSuiteType("NULL_SHA");
      Aes128CbcSha256 = new CipherSuiteType("AES128_CBC_SHA256");
      NullSha256 = new CipherSuiteType("NULL_SHA256");
      Aes256CbcSha = new CipherSuiteType("AES256_CBC_SHA");
    }
  }

  public interface Xml {
    XmlElementName ElementName = new XmlElementName("GpPskTlsKeySet"); //$NON-NLS-1$

    String PskTlsKeyElementName = "PskTlsKey"; //$NON-NLS-1$
    String CipherSuiteTypeAttributeName = "CipherSuiteType"; //$NON-NLS-1$
    String UniqueNameAttributeName = "UniqueName"; //$NON-NLS-1$
  }

  /**
   * A application name for the key.
   */
  String _uniqueName = new String();

  /**
   * Creates an object from an XML representation.
   * 
   * @param element XML node modeling the desired object.
   * @exception XmlLoadException Creating the object failed.
   */
  public GpPskTlsKeySet(Element element) throws XmlLoadException {
    loadXml(element);
  }

  /**
   * Initializes this key set.
   * 
   * @param key A secret key.
   * @param cipherSuiteType The cipher suite type of the key.
   */
  public GpPskTlsKeySet(ISecretKey key, CipherSuiteType cipherSuiteType) {
    _key = key;
    _cipherSuiteType = cipherSuiteType;
  }

  /**
   * Clones this object.
   */
  public Object clone() {
    GpPskTlsKeySet keySet = (GpPskTlsKeySet) super.clone();

    // Expects the key to be a SecretKey; any other ISecretKey implementation throws
    // ClassCastException here.
    keySet._key = (ISecretKey) ((SecretKey) _key).clone();
    return keySet;
  }

  /**
   * Gets the cipher suite type of the key.
   * 
   * @return The cipher suite type of the key.
   */
  public CipherSuiteType getCipherSuiteType() {
    return _cipherSuiteType;
  }

  /**
   * Gets the algorithm used for data encryption with ths key,
   * or <code>null</code> if the cipher suite has none.
   */
  public String getDataEncryptionAlgorithm() {
    String algo = null;

    // The two NULL suites fall through and return null.
    if (_cipherSuiteType == CipherSuiteType.Aes128CbcSha || 
        _cipherSuiteType == CipherSuiteType.Aes128CbcSha256 ||
        _cipherSuiteType == CipherSuiteType.Aes256CbcSha) {
      algo = "AES/CBC/ISO9797-1M1Padding"; //$NON-NLS-1$
    }
    else
    if (_cipherSuiteType == CipherSuiteType.DesEdeCbcSha) {
      // The 3DES suite maps to ECB mode, unlike the AES suites.
      algo = "DESede/ECB/ISO9797-1M1Padding"; //$NON-NLS-1$
    }
    return algo;
  }

  /**
   * Gets the algorithm used for key check values with ths key.
   */
  public String getKeyChackValueAlgorithm() {
    // Only the two SHA256 suites switch the algorithm; Aes256CbcSha keeps SHA1.
    String algo = "SHA1"; //$NON-NLS-1$
  
    if ((_cipherSuiteType == CipherSuiteType.Aes128CbcSha256) || (_cipherSuiteType == CipherSuiteType.NullSha256)) {
      algo = "SHA-256"; //$NON-NLS-1$

    }
    return algo;
  }

  /**
   * Gets the representation of the key set which is compatible with O/S.
   * 
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
    return encoder.encodePskTlsKeySet(this);
  }

  /**
   * Gets the representation of the key set which is compatible with O/S.
   * 
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
    // Uses the same encoding as the chained form.
    return encoder.encodePskTlsKeySet(this);
  }

  /**
   * Gets the pre shared key.
   * 
   * @return The pre shared key.
   */
  public ISecretKey getKey() {
    return _key;
  }

  /**
   * Gets the application name for the key.
   * 
   * @return The application name for the key.
   */
  public String getUniqueName() {
    if (_uniqueName == null)
      return new String();
    return _uniqueName;
  }

  /**
   * Load this object from an XML representation.
   * 
   * @param element XML node at which the loading
   * starts.
   * @exception XmlLoadException Loading an object failed.
   */
  public void loadXml(Element element) throws XmlLoadException {
    try {
      super.loadXml(element);

      // Expected layout: this element, then a PskTlsKey element as its first child element, then
      // the secret key element as that element's first child.
      Element pskTlsKeyElement = Util.Dom.getFirstChildElement(element);

      // A missing attribute gives an empty string, which matches saveXml leaving the attribute
      // out.
      setUniqueName(element.getAttribute(Xml.UniqueNameAttributeName));
      _cipherSuiteType = CipherSuiteType.from(
          pskTlsKeyElement.getAttribute(Xml.CipherSuiteTypeAttributeName));
      Element secretKeyElement = Util.Dom.getFirstChildElement(pskTlsKeyElement);

      _key = (ISecretKey) ModelTransformer.createModelFromXmlNode(secretKeyElement);
    }
    catch (XmlLoadException e) {
      // Rethrown as is so that failures from the base class or from the key model are not wrapped
      // twice.
      throw e;
    }
    catch (Exception e) {
      throw new XmlLoadException(this, e);
    }
  }

  /**
   * Save this object to an XML representation.
   * 
   * @param parentNode XML node to which this object is appended.
   * @param namespaceUri URI of the namespace for the XML object
   * representation.
   * @param prefix Namespace prefix.
   * @param localName XML element name, or <code>null</code> for the default name.
   * @return The XML element generated for this object.
   * @exception XmlSaveException Saving the object failed.
   */
  public Element saveXml(Element parentNode, String namespaceUri, String prefix, String localName) throws XmlSaveException {
    try {
      Element element = super.saveXml(parentNode, namespaceUri, prefix, localName, Xml.ElementName);

      // The base method only creates the element, so it is appended here.
      parentNode.appendChild(element);
      // An empty name is not written; loading it back gives an empty string again.
      if (_uniqueName.length() > 0)
        element.setAttribute(Xml.UniqueNameAttributeName, _uniqueName);

      Element pskTlsKeyElement = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.PskTlsKeyElementName);

      element.appendChild(pskTlsKeyElement);
      pskTlsKeyElement.setAttribute(Xml.CipherSuiteTypeAttributeName, _cipherSuiteType.toString());
      // Written inside PskTlsKey under its default name, where loadXml looks for it as the first
      // child element.
      _key.saveXml(pskTlsKeyElement, namespaceUri, prefix, (String) null/*default name*/);
      return element;
    }
    catch (XmlSaveException e) {
      throw e;
    }
    catch (Exception e) {
      throw new XmlSaveException(this, e);
    }
  }

  /**
   * Sets the application name (unique name) for the key set.
   * 
   * @param id The application name for the key set.
   */
  public void setUniqueName(String id) {
    if (id == null)
      _uniqueName = new String();
    else
      _uniqueName = id;
  }

  /**
   * Generates source code lines required to create a copy of this object
   * in the given code generation context.
   * 
   * @param context The source code generation context where the created
   * code fragment is added.
   */
  public void toSourceCode(ICodeGenerationContext context) {
    String keyClassName = context.addImport(getClass());
    StringBuffer sb = new StringBuffer();

    sb.append(keyClassName).append(" ").append(context.getVariable()).append(" = new ").append(keyClassName); //$NON-NLS-1$ //$NON-NLS-2$
    sb.append("("); //$NON-NLS-1$
    sb.append("new ").append(context.addImport(_key.getClass())).append("("); //$NON-NLS-1$ //$NON-NLS-2$
    sb.append(_key.getValue().toSourceCode(context)).append("), "); //$NON-NLS-1$
    sb.append(keyClassName).append(".CipherSuiteType.from(\"").append(_cipherSuiteType.toString()).append("\")"); //$NON-NLS-1$ //$NON-NLS-2$
    sb.append(");\r\n"); //$NON-NLS-1$
    context.addCodeFragment(sb.toString());
    // Adds the inherited setter lines after the declaration above.
    super.toSourceCode(context);
  }

  /**
   * Gets a string representation of this object.
   * @return a string representation of this object.
   */
  public String toString() {
    // Confidential key sets show only the base text, without the key.
    if (isConfidential()) {
      return super.toString();
    }
    StringBuffer sb = new StringBuffer("GlobalPlatform PSK TLS key\r\n").append(super.toString()); //$NON-NLS-1$

    sb.append(Util.indent("Cipher Suite: " + _cipherSuiteType.toString(), "  ")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    if (getUniqueName().length() > 0)
      sb.append(Util.indent("Unique Name: " + getUniqueName(), "  ")).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    sb.append(Util.indent(_key.toString(), "  ")); //$NON-NLS-1$

    return sb.toString();
  }
}
