/*
 * Holds a full RSA key (modulus, public exponent and private exponent) and converts it between the
 * forms the package uses: Bytes arguments, a DOM element, a GenericKey, Java source text and a
 * readable dump. Every constructor passes each component through getRestrictedValue before storing
 * it. Separate RsaPublicKey and RsaPrivateKey views are built from the same modulus and exponent
 * objects on first request. They are cached in transient fields, so they are not serialized and
 * are rebuilt on the next request after deserialization. getKeySpec does not build a spec itself;
 * it forwards to one of those views.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.TreeMap;

import org.w3c.dom.Element;

public class RsaKeyPair
extends RsaKey
implements IRsaKeyPair
{
  // {{---- Xml [nested interface] ----------------------------------------
  public static interface Xml {
    /**
     * Names used by saveXml and the Element constructor. The child tags reuse the ComponentName
     * strings, so XML tags and GenericKey component names are the same strings.
     */
    public static final XmlElementName ElementName =
      new XmlElementName("RsaKey");
    public static final String ModulusElementName =
      ComponentName.Modulus;
    public static final String PublicExponentElementName =
      ComponentName.PublicExponent;
    public static final String PrivateExponentElementName =
      ComponentName.PrivateExponent;
  }
  // }}---- Xml [nested interface] ----------------------------------------

  // {{---- ComponentName [nested abstract class] -------------------------
  public static abstract class ComponentName {
    /**
     * Component keys shared by ComponentSpecs, toGenericKey, the GenericKey constructor and the
     * XML tags. Changing one stops keys stored under the old name from being read.
     */
    public static final String Modulus = "Modulus";
    public static final String PublicExponent = "PublicExponent";
    public static final String PrivateExponent = "PrivateExponent";
  }
  // }}---- ComponentName [nested abstract class] -------------------------

  // {{---- ComponentSpecs [static array of KeyComponentSpec] ----------
  private static final GenericKey.KeyComponentSpec[] ComponentSpecs = {
    new GenericKey.KeyComponentSpec(ComponentName.Modulus, null, null),
    new GenericKey.KeyComponentSpec(ComponentName.PublicExponent, null, null),
    new GenericKey.KeyComponentSpec(ComponentName.PrivateExponent, null, null)
  };
  // }}---- ComponentSpecs [static array of KeyComponentSpec] ----------

  // {{---- KeyType [static String] ----------------------------------
  public static final String KeyType = "RSA";
  // }}---- KeyType [static String] ----------------------------------

  // {{---- constructor [public Bytes, Bytes, Bytes] --------------------------
  public RsaKeyPair(Bytes modulus, Bytes publicExponent,
    Bytes privateExponent) {
    // Each component passes through getRestrictedValue with both flags true, the same as in the
    // GenericKey constructor. Only the Element constructor passes false as the first flag.
    _modulus =
      getRestrictedValue(modulus, true, true);
    _publicExponent =
      getRestrictedValue(publicExponent, true, true);
    _privateExponent = 
      getRestrictedValue(privateExponent, true, true);
  }
  // }}---- constructor [public Bytes, Bytes, Bytes] --------------------------

  // {{---- constructor [public Bytes, Bytes, Bytes, String] ---------------
  public RsaKeyPair(Bytes modulus, Bytes publicExponent,
    Bytes privateExponent, String name) {
    // Delegating keeps the component handling in one place. The name is set only after all three
    // values are stored.
    this(modulus, publicExponent, privateExponent);
    _name = Util.assign(name);
  }
  // }}---- constructor [public Bytes, Bytes, Bytes, String] ---------------

  // {{---- constructor [public Element] ---------------------------------
  public RsaKeyPair(Element element)
  throws XmlLoadException {
    // Each component is looked up as the child element named after it, wrapped in Bytes, and
    // passed through getRestrictedValue with the first flag false, unlike the other constructors.
    try {
      _modulus = getRestrictedValue(
        new Bytes(Util.Dom.getElementByTagNameNsAsserted(
          element, Xml.ModulusElementName)), false, true);
      _publicExponent = getRestrictedValue(
        new Bytes(Util.Dom.getElementByTagNameNsAsserted(
          element, Xml.PublicExponentElementName)), false, true);
      _privateExponent = getRestrictedValue(
        new Bytes(Util.Dom.getElementByTagNameNsAsserted(
          element, Xml.PrivateExponentElementName)), false, true);
      // Under the DOM API a missing Name attribute yields an empty string, not null.
      _name = element.getAttribute("Name");
    } catch (XmlLoadException xle) {
      throw xle;
    } catch (Exception ex) {
      throw new XmlLoadException(this, ex);
    }
  }
  // }}---- constructor [public Element] ---------------------------------

  // {{---- constructor [public GenericKey] --------------------------------
  public RsaKeyPair(GenericKey key) {
    // The key is checked against KeyType "RSA" and all three ComponentSpecs before any component
    // is read. A GenericKey typed "RSA-Public" or "RSA-Private" is therefore checked against a
    // different type than its own.
    key.assertKey(KeyType, ComponentSpecs, null);
    _modulus = getRestrictedValue(
      key.getComponentValue(ComponentName.Modulus), true, true);
    _publicExponent = getRestrictedValue(
      key.getComponentValue(ComponentName.PublicExponent), true, true);
    _privateExponent = getRestrictedValue(
      key.getComponentValue(ComponentName.PrivateExponent), true, true);
    _name = key.getName();
  }
  // }}---- constructor [public GenericKey] --------------------------------

  // {{---- clone [public] -----------------------------------------
  public Object clone() {
    // After super.clone, the exponents and any cached views are replaced with their own clones, so
    // the copy holds separate objects for them. Fields that are null stay null.
    RsaKeyPair retVal = (RsaKeyPair)super.clone();
    if (_publicExponent != null) {
      retVal._publicExponent = (Bytes)(_publicExponent.clone());
    }
    if (_privateExponent != null) {
      retVal._privateExponent = (Bytes)(_privateExponent.clone());
    }
    // A cached view is cloned only if it was already built. Otherwise the clone builds its own
    // view on first request.
    if (_publicKey != null) {
      retVal._publicKey = (RsaPublicKey)(_publicKey.clone());
    }
    if (_privateKey != null) {
      retVal._privateKey = (RsaPrivateKey)(_privateKey.clone());
    }
    return retVal;
  }
  // }}---- clone [public] -----------------------------------------

  // {{---- getKeySpec [public] ------------------------------------------------
  public Object getKeySpec(String spec) {
    // Only "Public" selects the public view, matched without regard to case. Any other value, null
    // included, goes to the private view: "public" gives the public spec, while "Private" or null
    // gives the private one. The spec string is passed on, but both view classes ignore it.
    if ("Public".equalsIgnoreCase(spec)) {
      return getRsaPublicKey().getKeySpec(spec);
    } else {
      return getRsaPrivateKey().getKeySpec(spec);
    }
  }
  // }}---- getKeySpec [public] ------------------------------------------------

  // {{---- getKeyType [public] ---------------------------------------------
  public String getKeyType() {
    return KeyType;
  }
  // }}---- getKeyType [public] ---------------------------------------------

  // {{---- getPrivateExponent [public] --------------------------------------
  public Bytes getPrivateExponent() {
    return _privateExponent;
  }
  // }}---- getPrivateExponent [public] --------------------------------------

  // {{---- getPrivateKey [public] ----------
  public IPrivateKey getPrivateKey() {
    return getRsaPrivateKey();
  }
  // }}---- getPrivateKey [public] ----------

  // {{---- getPublicExponent [public] ----------------------------------------
  public Bytes getPublicExponent() {
    return _publicExponent;
  }
  // }}---- getPublicExponent [public] ----------------------------------------

  // {{---- getPublicKey [public] -------------
  public IPublicKey getPublicKey() {
    return getRsaPublicKey();
  }
  // }}---- getPublicKey [public] -------------

  // {{---- getRsaPrivateKey [public, implements IRsaKeyPair.getRsaPrivateKey] ----
  public IRsaPrivateKey getRsaPrivateKey() {
    // Built once from the modulus, private exponent and name held at that moment, then reused. The
    // view is never refreshed, so it keeps the name and objects it was built with.
    if (_privateKey == null) {
      _privateKey = new RsaPrivateKey(_modulus, _privateExponent, _name);
    }
    return _privateKey;
  }
  // }}---- getRsaPrivateKey [public, implements IRsaKeyPair.getRsaPrivateKey] ----

  // {{---- getRsaPublicKey [public, implements IRsaKeyPair.getRsaPublicKey] ------
  public IRsaPublicKey getRsaPublicKey() {
    // Uses the same one-time caching as getRsaPrivateKey, but builds the view with the public
    // exponent.
    if (_publicKey == null) {
      _publicKey = new RsaPublicKey(_modulus, _publicExponent, _name);
    }
    return _publicKey;
  }
  // }}---- getRsaPublicKey [public, implements IRsaKeyPair.getRsaPublicKey] ------

  // {{---- toGenericKey [public] ---------------------------------------------
  public GenericKey toGenericKey() {
    // TreeMap orders keys as strings, so components iterate as Modulus, PrivateExponent,
    // PublicExponent, whatever the put order.
    TreeMap components = new TreeMap();
    components.put(ComponentName.Modulus, _modulus);
    components.put(ComponentName.PublicExponent, _publicExponent);
    components.put(ComponentName.PrivateExponent, _privateExponent);
    // Uses the KeyType and component names that the GenericKey constructor checks, so the result
    // can be passed back to that constructor.
    return new GenericKey(KeyType, components, _name);
  }
  // }}---- toGenericKey [public] ---------------------------------------------

  // {{---- saveXml [public] --------------------------------------------
  public org.w3c.dom.Element saveXml(
    Element parent, String namespaceUri, String prefix, String localName)
  throws XmlSaveException {
    try {
      // The new element is filled first and only then attached to parent. Its children are written
      // as Modulus, PublicExponent, PrivateExponent, followed by the Name attribute.
      Element retVal = Util.Dom.createElementNs(parent,
        namespaceUri, prefix, localName, Xml.ElementName);
      _modulus.saveXml(
        retVal, namespaceUri, prefix, Xml.ModulusElementName);
      _publicExponent.saveXml(
        retVal, namespaceUri, prefix, Xml.PublicExponentElementName);
      _privateExponent.saveXml(
        retVal, namespaceUri, prefix, Xml.PrivateExponentElementName);
      Util.Dom.setAttribute(retVal, "Name", _name);
      parent.appendChild(retVal);
      return retVal;
    } catch (XmlSaveException xse) {
      throw xse;
    } catch (Exception ex) {
      throw new XmlSaveException(this, ex);
    }
  }
  // }}---- saveXml [public] --------------------------------------------

  // {{---- toSourceCode [public] ----------------------------------------
  public String toSourceCode(ICodeGenerationContext codeContext) {
    // The class name written into the output is the one the code context returns after registering
    // the import.
    String cs = codeContext.addImport(getClass());
    StringBuffer retVal = new StringBuffer();
    // The output reads new RsaKeyPair( then CRLF, then indented modulus, public exponent and
    // private exponent separated by commas and CRLFs, then ) and CRLF. This matches the
    // three-argument constructor order; the name is not emitted, and no semicolon is added.
    retVal.append("new ").append(cs).append("(\r\n");
    retVal.append(codeContext.getIndent(2)).append(_modulus.toSourceCode(codeContext)).append(",\r\n");
    retVal.append(codeContext.getIndent(2)).append(_publicExponent.toSourceCode(codeContext)).append(",\r\n");
    retVal.append(codeContext.getIndent(2)).append(_privateExponent.toSourceCode(codeContext)).append(")\r\n");
    return retVal.toString();
  }
  // }}---- toSourceCode [public] ----------------------------------------

  // {{---- toString [public] --------------------------------------------
  public String toString() {
    // Appends each non-null exponent under its heading to the RsaKey text, dumped 16 bytes per
    // line with CRLF separators. A null exponent leaves out its heading too.
    BasicBytesFormatter formatter = new BasicBytesFormatter();
    formatter.setBytesPerLine(16);
    formatter.setLineSeparator("\r\n");
    StringBuffer sb = new StringBuffer(super.toString());
    if (_publicExponent != null) {
      sb.append("Public exponent:\r\n");
      sb.append(_publicExponent.toString(formatter)).append("\r\n");
    }
    if (_privateExponent != null) {
      sb.append("Private exponent:\r\n");
      sb.append(_privateExponent.toString(formatter)).append("\r\n");
    }
    return sb.toString();
  }
  // }}---- toString [public] --------------------------------------------

  // {{////---- member variables ------------------------------------------

  // {{---- _privateExponent [private Bytes] ------------------------
  private Bytes _privateExponent;
  // }}---- _privateExponent [private Bytes] ------------------------

  // {{---- _privateKey [private transient RsaPrivateKey] -----------------
  /**
   * RSA private key that is derived from this keypair.
   */
  private transient RsaPrivateKey _privateKey;
  // }}---- _privateKey [private transient RsaPrivateKey] ------------------

  // {{---- _publicExponent [private Bytes] -------------------------
  private Bytes _publicExponent;
  // }}---- _publicExponent [private Bytes] -------------------------

  // {{---- _publicKey [private transient RsaPublicKey] ---------------------
  /**
   * RSA public key that is derived from this keypair.
   */
  private transient RsaPublicKey _publicKey;
  // }}---- _publicKey [private transient RsaPublicKey] ---------------------

  // }}////---- member variables ------------------------------------------

  // {{---- serialVersionUID [static long] ----------------------------
  private static final long serialVersionUID =
    -3545609502150188533L;
  // }}---- serialVersionUID [static long] ----------------------------
}
