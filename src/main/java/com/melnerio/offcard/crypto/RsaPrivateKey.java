/*
 * Holds the private half of an RSA key, a modulus and a private exponent, and converts it between
 * Bytes arguments, a DOM element, a GenericKey typed "RSA-Private", Java source text and a
 * readable dump. Every constructor stores its components through getRestrictedValue.
 * RsaKeyPair.getRsaPrivateKey builds this class from a pair's modulus and private exponent.
 * getKeySpec builds a spec through Legacy.createRsaPrivateKeySpec on its first call and caches it
 * in a transient field, so the spec is rebuilt after deserialization.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.TreeMap;

import org.w3c.dom.Element;

// {{---- RsaPrivateKey [public class] -----------------------------------------
public class RsaPrivateKey
extends RsaKey
implements IRsaPrivateKey
{
  // {{---- Xml [nested interface] ----------------------------------------
  public static interface Xml {
    /**
     * The element name "RsaPrivateKey" differs from the key pair's "RsaKey". The child tags reuse
     * the ComponentName strings.
     */
    public static final XmlElementName ElementName =
      new XmlElementName("RsaPrivateKey");
    public static final String ModulusElementName =
      ComponentName.Modulus;
    public static final String PrivateExponentElementName =
      ComponentName.PrivateExponent;
  }
  // }}---- Xml [nested interface] ----------------------------------------

  // {{---- ComponentName [nested abstract class] -------------------------
  public static abstract class ComponentName {
    /**
     * These match the key pair's Modulus and PrivateExponent strings, so the component names a
     * pair and its private view use in XML and GenericKey form are identical.
     */
    public static final String Modulus = "Modulus";
    public static final String PrivateExponent = "PrivateExponent";
  }
  // }}---- ComponentName [nested abstract class] -------------------------

  // {{---- ComponentSpecs [static KeyComponentSpec[]] ----------
  private static final GenericKey.KeyComponentSpec[] ComponentSpecs = {
    new GenericKey.KeyComponentSpec(ComponentName.Modulus, null, null),
    new GenericKey.KeyComponentSpec(ComponentName.PrivateExponent, null, null)
  };
  // }}---- ComponentSpecs [static KeyComponentSpec[]] ----------

  // {{---- KeyType [static String] ----------------------------------
  public static final String KeyType = "RSA-Private";
  // }}---- KeyType [static String] ----------------------------------

  // {{---- constructor [public Bytes, Bytes] --------------------------
  public RsaPrivateKey(Bytes modulus, Bytes privateExponent) {
    // Both flags are true, as in the GenericKey constructor. Only the Element constructor passes
    // false as the first flag.
    _modulus =
      getRestrictedValue(modulus, true, true);
    _privateExponent = 
      getRestrictedValue(privateExponent, true, true);
  }
  // }}---- constructor [public Bytes, Bytes] --------------------------

  // {{---- constructor [public Bytes, Bytes, String] ---------------
  public RsaPrivateKey(Bytes modulus, Bytes privateExponent, String name) {
    // Delegates the component handling, then sets the name after both values are stored.
    this(modulus, privateExponent);
    _name = Util.assign(name);
  }
  // }}---- constructor [public Bytes, Bytes, String] ---------------

  // {{---- constructor [public Element] ---------------------------------
  public RsaPrivateKey(Element element)
  throws XmlLoadException {
    try {
      // Each component is read from the child element named after it, wrapped in Bytes, and passed
      // through getRestrictedValue with the first flag false.
      _modulus = getRestrictedValue(
        new Bytes(Util.Dom.getElementByTagNameNsAsserted(
          element, Xml.ModulusElementName)), false, true);
      _privateExponent = getRestrictedValue(
        new Bytes(Util.Dom.getElementByTagNameNsAsserted(
          element, Xml.PrivateExponentElementName)), false, true);
      // Under the DOM API a missing Name attribute gives an empty string, not null.
      _name = element.getAttribute("Name");
    } catch (XmlLoadException xle) {
      throw xle;
    } catch (Exception ex) {
      throw new XmlLoadException(this, ex);
    }
  }
  // }}---- constructor [public Element] ---------------------------------

  // {{---- constructor [public GenericKey] --------------------------------
  public RsaPrivateKey(GenericKey key) {
    // The key is checked against "RSA-Private" and the two ComponentSpecs before either component
    // is read. A GenericKey from RsaKeyPair.toGenericKey carries type "RSA" instead.
    key.assertKey(KeyType, ComponentSpecs, null);
    _modulus = getRestrictedValue(
      key.getComponentValue(ComponentName.Modulus), true, true);
    _privateExponent = getRestrictedValue(
      key.getComponentValue(ComponentName.PrivateExponent), true, true);
    _name = key.getName();
  }
  // }}---- constructor [public GenericKey] --------------------------------

  // {{---- clone [public] -----------------------------------------
  public Object clone() {
    // After super.clone, the private exponent is replaced with its own clone. A cached spec is not
    // shared: only if one exists, a new one is built from this key's modulus and exponent.
    RsaPrivateKey retVal = (RsaPrivateKey)super.clone();
    if (_privateExponent != null) {
      retVal._privateExponent = (Bytes)(_privateExponent.clone());
    }
    if (_keySpec != null) {
      retVal._keySpec = Legacy.createRsaPrivateKeySpec(
                          _modulus, _privateExponent);
    }
    return retVal;
  }
  // }}---- clone [public] -----------------------------------------

  // {{---- getKeySpec [public] ------------------------------------------------
  public Object getKeySpec(String spec) {
    // The spec argument is ignored. The first call builds the spec from the modulus and private
    // exponent, and later calls return that same object without rebuilding it.
    if (_keySpec == null) {
      _keySpec = Legacy.createRsaPrivateKeySpec(
        _modulus, _privateExponent);
    }
    return _keySpec;
  }
  // }}---- getKeySpec [public] ------------------------------------------------

  // {{---- getKeyType [public] ---------------------------------------------
  public String getKeyType() {
    // The type string recorded by toGenericKey and checked by the GenericKey constructor.
    return KeyType;
  }
  // }}---- getKeyType [public] ---------------------------------------------

  // {{---- getPrivateExponent [public] --------------------------------------
  public Bytes getPrivateExponent() {
    return _privateExponent;
  }
  // }}---- getPrivateExponent [public] --------------------------------------

  // {{---- toGenericKey [public] ---------------------------------------------
  public GenericKey toGenericKey() {
    // TreeMap sorts keys as strings, so Modulus comes before PrivateExponent.
    TreeMap components = new TreeMap();
    components.put(ComponentName.Modulus, _modulus);
    components.put(ComponentName.PrivateExponent, _privateExponent);
    return new GenericKey(KeyType, components, _name);
  }
  // }}---- toGenericKey [public] ---------------------------------------------

  // {{---- saveXml [public] --------------------------------------------
  public org.w3c.dom.Element saveXml(
    Element parent, String namespaceUri, String prefix, String localName)
  throws XmlSaveException {
    try {
      // The element gets its Modulus and PrivateExponent children and Name attribute before it is
      // appended to parent, so parent never holds a half-filled element from a successful call.
      Element retVal = Util.Dom.createElementNs(parent,
        namespaceUri, prefix, localName, Xml.ElementName);
      _modulus.saveXml(
        retVal, namespaceUri, prefix, Xml.ModulusElementName);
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
    // The output reads new RsaPrivateKey( then CRLF, then the indented modulus, a comma and CRLF,
    // then the indented exponent, ) and CRLF. This matches the two-argument constructor; the name
    // is not emitted.
    String cs = codeContext.addImport(getClass());
    StringBuffer retVal = new StringBuffer();
    retVal.append("new ").append(cs).append("(\r\n");
    retVal.append(codeContext.getIndent(2)).append(_modulus.toSourceCode(codeContext)).append(",\r\n");
    retVal.append(codeContext.getIndent(2)).append(_privateExponent.toSourceCode(codeContext)).append(")\r\n");
    return retVal.toString();
  }
  // }}---- toSourceCode [public] ----------------------------------------

  // {{---- toString [public] --------------------------------------------
  public String toString() {
    // Appends the private exponent, when not null, to the RsaKey text, 16 bytes per line with CRLF
    // separators.
    BasicBytesFormatter formatter = new BasicBytesFormatter();
    formatter.setBytesPerLine(16);
    formatter.setLineSeparator("\r\n");
    StringBuffer sb = new StringBuffer(super.toString());
    if (_privateExponent != null) {
      sb.append("Private exponent:\r\n");
      sb.append(_privateExponent.toString(formatter)).append("\r\n");
    }
    return sb.toString();
  }
  // }}---- toString [public] --------------------------------------------

  // {{////---- member variables ------------------------------------------

  // {{---- _keySpec [Object] -----------------------------------------------
  private transient Object _keySpec;
  // }}---- _keySpec [Object] -----------------------------------------------

  // {{---- _privateExponent [private Bytes] -----------------------
  private Bytes _privateExponent;
  // }}---- _privateExponent [private Bytes] -----------------------

  // }}////---- member variables ------------------------------------------

  // {{---- serialVersionUID [static long] ----------------------------
  private static final long serialVersionUID =
    5859727203390434703L;
  // }}---- serialVersionUID [static long] ----------------------------
}
// }}---- RsaPrivateKey [public class] -----------------------------------------
