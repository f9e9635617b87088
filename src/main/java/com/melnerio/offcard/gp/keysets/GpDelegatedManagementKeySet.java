package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.crypto.IRsaKey;
import com.melnerio.offcard.crypto.IRsaPrivateKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.RSAVariant2TokenGenerator;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * GlobalPlatform technology delegated management keyset. Delegated management allows usually a so called delegate to manager domains and applets on card on behalf of an application provider.  
 * To find out more about delegated management have a look at the GlobalPlatform technology specifications.  
 * <br/><br/>
 * This keyset has to be loaded onto the card in order to enable delegated management. This keyset uses an RSA delegated management key to create tokens for delegated management commands and an optional triple DES receipt key that is used to create and verify delegated management data receipts.
 */
public class GpDelegatedManagementKeySet extends GpKeySet implements IGpDelegatedManagementKeySet {

  ///////////////////////////////////////////////////////////////////////////////
  //region Xml

  public interface Xml {

    public static final XmlElementName ElementName = new XmlElementName("GpDelegatedManagementKeySet");

    public static final String DelegatedManagementKeyElementName = "DelegatedManagementKey";

    public static final String ReceiptKeyElementName = "ReceiptKey";
  }

  /**
   * Constructor
   * @param element
   * @exception XmlLoadException
   **/
  public GpDelegatedManagementKeySet(Element element) throws XmlLoadException {
    loadXml(element);
  }

  //endregion XML
  ///////////////////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = -3903262439905641933L;

  /**
   * This may hold a public or a private RSA key, but createToken works only with the private form.
   */
  IRsaKey _delegatedManagementKey;
  DesEdeKey _receiptKey;

  /**
   * Constructor
   * @param delegatedManagementKey
   * @throws IllegalArgumentException
   **/
  public GpDelegatedManagementKeySet(IRsaKey delegatedManagementKey) {
    if (delegatedManagementKey == null) {
      throw new IllegalArgumentException("illegal delegated management key");
    }

    this._delegatedManagementKey = delegatedManagementKey;
  }

  /**
   * Constructor
   * @param delegatedManagementKey
   * @param receiptKey
   **/
  public GpDelegatedManagementKeySet(IRsaKey delegatedManagementKey, Bytes receiptKey) {
    this(delegatedManagementKey);
    if(receiptKey != null && !receiptKey.isEmpty()) {
      this._receiptKey = new DesEdeKey(receiptKey);
    }
  }


  /**
   * @return The clone.
   **/
  @Override
  public Object clone() {
    GpDelegatedManagementKeySet keySet = (GpDelegatedManagementKeySet) super.clone();
    keySet._delegatedManagementKey = (IRsaKey) _delegatedManagementKey.clone();
    keySet._receiptKey = _receiptKey == null ? null : (DesEdeKey) _receiptKey.clone();
    return keySet;
  }


  /**
   * Creates token over the passed bytes using the RSA private delegated management key.
   * @param dataForTokenCalculation Token's character stream.
   * @return Token value.
   */
  @Override
  public GpToken createToken(Bytes dataForTokenCalculation) {
    IRsaPrivateKey privateKey = null;
    try {
      // A key that is not an IRsaPrivateKey fails this cast, and the ClassCastException is turned
      // into an InvalidDataException.
      privateKey = (IRsaPrivateKey) _delegatedManagementKey;
    } catch(ClassCastException e) {
      // The key set does not include a private key. Can't do anything
      throw new InvalidDataException("RSA delegated management key set does not include a private key for token calculation");
    }

    // Copy the modulus and the private exponent
    Bytes modulos = new Bytes(privateKey.getModulus());
    Bytes privateExponent = new Bytes(privateKey.getPrivateExponent());

    // The token path is chosen from the length of the private exponent, not from the modulus.
    return tokenGenerateVarientKeyLength(dataForTokenCalculation, privateKey, modulos, privateExponent);
  }

  /**
   * @return The length of the generated token.
   **/
  @Override
  public int getGeneratedTokenLength() {
    // The token is as long as the modulus in bytes; for example, a 1024-bit modulus gives 128
    // bytes.
    return _delegatedManagementKey.getModulus().getLength();
  }

  /**
   * @return The delegated management key.
   **/
  public IRsaKey getDelegatedManagementKey() {
    return _delegatedManagementKey;
  }

  /**
   * @return Returns key type, key and check value in the form they need to be passed to the GlobalPlatform technology PUT KEY APDU.
   */
  @Override
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
    return encoder.encodeDelegatedManagementKeySet(this);
  }


  /**
   * @return Returns key type, key and check value in the form they need to be passed to the GlobalPlatform technology PUT KEY APDU.
   */
  @Override
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
    return encoder.encodeDelegatedManagementKeySet(this);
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
      // Whatever model the first child element produces is cast to IRsaKey. Any other key type
      // ends in an XmlLoadException, and no length check is made.
      _delegatedManagementKey = (IRsaKey) ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(keyElement));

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
      // The key saves itself in its own public or private form, and loadXml reads it back through
      // ModelTransformer.
      _delegatedManagementKey.saveXml(keyElement, uri, prefix, null);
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
    // The key's own toSourceCode is used, because an RSA key cannot be rebuilt from a single byte
    // value.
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
      // When the set is confidential, only the base class text is returned, so no key material
      // appears.
      return super.toString();
    }

    // Begin with header
    StringBuffer sb = new StringBuffer("GlobalPlatform delegated management key set\r\n");
    sb.append(super.toString());
    sb.append("Delegated management key:").append(Util.indent(_delegatedManagementKey.toString(), " "));
    if(_receiptKey != null) {
      sb.append("Receipt key:").append(Util.indent(_receiptKey.toString(), " "));
    }
    return sb.toString();
  }

  /*
   *   Generates the token depending on the length of the private exponent:
   *   longer than 128 bytes uses the RSA variant 2 token generator, otherwise a SHA1withRSA signature.
   *   Throws an IllegalStateException if the RSA variant 2 token generation fails.
   */
  private GpToken tokenGenerateVarientKeyLength(Bytes dataForTokenCalculation, IRsaPrivateKey privateKey, Bytes modulos, Bytes privateExponent) {
    RSAVariant2TokenGenerator rsaVarient2Token = null;

    // 128 bytes is 1024 bits. A longer exponent, such as the 256 bytes of a 2048-bit key, goes to
    // RSAVariant2TokenGenerator; 128 bytes or less uses a SHA1withRSA signature.
    if(privateExponent.getLength() > 128) {
      // Create the RSA variant 2 token generator
      try {
        // Exceptions here are passed on to the caller as an IllegalStateException.
        rsaVarient2Token = new RSAVariant2TokenGenerator(modulos, privateExponent);
      } catch(Exception e) {
        throw new IllegalStateException("RSA variant 2 token generator could not be created", e);
      }

      // If running the generator fails, the exception is passed on to the caller.
      try {
        return  new GpToken(new Bytes(rsaVarient2Token.generateToken(new Bytes(dataForTokenCalculation).toByteArray())));
      } catch(Exception e) {
        throw new IllegalStateException("RSA variant 2 token generation failed", e);
      }
    } else {
      // This path never returns null; a signing failure propagates from Cryptography.
      return new GpToken(Cryptography.getInstance().sign("SHA1withRSA", privateKey, dataForTokenCalculation));
    }
  }
}
