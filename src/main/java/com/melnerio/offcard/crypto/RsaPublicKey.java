/*
 * Holds the public half of an RSA key, a modulus and a public exponent, and converts it between
 * Bytes arguments, a DOM element, a GenericKey typed "RSA-Public", Java source text and a readable
 * dump. Every constructor stores its components through getRestrictedValue.
 * RsaKeyPair.getRsaPublicKey builds this class from a pair's modulus and public exponent.
 * getKeySpec builds a spec through Legacy.createRsaPublicKeySpec on its first call and caches it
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

// {{---- RsaPublicKey [public class] ------------------------------------------
public class RsaPublicKey
extends RsaKey
implements IRsaPublicKey
{
  // {{---- Xml [nested interface] ----------------------------------------
  public static interface Xml {
    /**
     * The element name "RsaPublicKey" differs from the key pair's "RsaKey". The child tags reuse
     * the ComponentName strings.
     */
    public static final XmlElementName ElementName =
      new XmlElementName("RsaPublicKey");
    public static final String ModulusElementName =
      ComponentName.Modulus;
    public static final String PublicExponentElementName =
      ComponentName.PublicExponent;
  }
  // }}---- Xml [nested interface] ----------------------------------------

  // {{---- ComponentName [nested abstract class] -------------------------
  public static abstract class ComponentName {
    /**
     * These match the key pair's Modulus and PublicExponent strings, so a pair and its public view
     * name their shared components identically.
     */
    public static final String Modulus = "Modulus";
    public static final String PublicExponent = "PublicExponent";
  }
  // }}---- ComponentName [nested abstract class] -------------------------

  // {{---- ComponentSpecs [static KeyComponentSpec[]] ----------
  private static final GenericKey.KeyComponentSpec[] ComponentSpecs = {
    new GenericKey.KeyComponentSpec(ComponentName.Modulus, null, null),
    new GenericKey.KeyComponentSpec(ComponentName.PublicExponent, null, null)
  };
  // }}---- ComponentSpecs [static KeyComponentSpec[]] ----------

  // {{---- KeyType [static String] ----------------------------------
  public static final String KeyType = "RSA-Public";
  // }}---- KeyType [static String] ----------------------------------

  // {{---- constructor [public Bytes, Bytes] --------------------------
  public RsaPublicKey(Bytes modulus, Bytes publicExponent) {
    // Both flags are true, as in the GenericKey constructor. Only the Element constructor passes
    // false as the first flag.
    _modulus =
      getRestrictedValue(modulus, true, true);
    _publicExponent =
      getRestrictedValue(publicExponent, true, true);
  }
  // }}---- constructor [public Bytes, Bytes] --------------------------

  // {{---- constructor [public Bytes, Bytes, String] ----------------
  public RsaPublicKey(Bytes modulus, Bytes publicExponent, String name) {
    // Delegates the component handling, then sets the name after both values are stored.
    this(modulus, publicExponent);
    _name = Util.assign(name);
  }
  // }}---- constructor [public Bytes, Bytes, String] ---------------

  // {{---- constructor [public Element] ---------------------------------
  public RsaPublicKey(Element element)
  throws XmlLoadException {
    try {
      // Each component is read from the child element named after it, wrapped in Bytes, and passed
      // through getRestrictedValue with the first flag false.
      _modulus = getRestrictedValue(
        new Bytes(Util.Dom.getElementByTagNameNsAsserted(
          element, Xml.ModulusElementName)), false, true);
      _publicExponent = getRestrictedValue(
        new Bytes(Util.Dom.getElementByTagNameNsAsserted(
          element, Xml.PublicExponentElementName)), false, true);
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
  public RsaPublicKey(GenericKey key) {
    // The key is checked against "RSA-Public" and the two ComponentSpecs before either component
    // is read. A GenericKey from RsaKeyPair.toGenericKey carries type "RSA" instead.
    key.assertKey(KeyType, ComponentSpecs, null);
    _modulus = getRestrictedValue(
      key.getComponentValue(ComponentName.Modulus), true, true);
    _publicExponent = getRestrictedValue(
      key.getComponentValue(ComponentName.PublicExponent), true, true);
    _name = key.getName();
  }
  // }}---- constructor [public GenericKey] --------------------------------

  // {{---- clone [public] -----------------------------------------
  public Object clone() {
    // After super.clone, the public exponent is replaced with its own clone. Only if a spec was
    // cached does the clone get a newly built one from this key's modulus and exponent, so the two
    // never share a spec.
    RsaPublicKey retVal = (RsaPublicKey)super.clone();
    if (_publicExponent != null) {
      retVal._publicExponent = (Bytes)(_publicExponent.clone());
    }
    if (_keySpec != null) {
      retVal._keySpec = Legacy.createRsaPublicKeySpec(
                          _modulus, _publicExponent);
    }
    return retVal;
  }
  // }}---- clone [public] -----------------------------------------

  // {{---- getKeySpec [public] ------------------------------------------------
  public Object getKeySpec(String spec) {
    // The spec argument is ignored. The first call builds the spec from the modulus and public
    // exponent, and later calls return that same object.
    if (_keySpec == null) {
      _keySpec = Legacy.createRsaPublicKeySpec(
        _modulus, _publicExponent);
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

  // {{---- getPublicExponent [public] ----------------------------------------
  public Bytes getPublicExponent() {
    return _publicExponent;
  }
  // }}---- getPublicExponent [public] ----------------------------------------

  // {{---- toGenericKey [public] ---------------------------------------------
  public GenericKey toGenericKey() {
    // TreeMap sorts keys as strings, so Modulus comes before PublicExponent.
    TreeMap components = new TreeMap();
    components.put(ComponentName.Modulus, _modulus);
    components.put(ComponentName.PublicExponent, _publicExponent);
    return new GenericKey(KeyType, components, _name);
  }
  // }}---- toGenericKey [public] ---------------------------------------------

  // {{---- saveXml [public] --------------------------------------------
  public org.w3c.dom.Element saveXml(
    Element parent, String namespaceUri, String prefix, String localName)
  throws XmlSaveException {
    try {
      // The element gets its Modulus and PublicExponent children and Name attribute before it is
      // appended to parent.
      Element retVal = Util.Dom.createElementNs(parent,
        namespaceUri, prefix, localName, Xml.ElementName);
      _modulus.saveXml(
        retVal, namespaceUri, prefix, Xml.ModulusElementName);
      _publicExponent.saveXml(
        retVal, namespaceUri, prefix, Xml.PublicExponentElementName);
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
    // The output reads new RsaPublicKey( then CRLF, then the indented modulus, a comma and CRLF,
    // then the indented exponent, ) and CRLF. This matches the two-argument constructor; the name
    // is not emitted.
    String cs = codeContext.addImport(getClass());
    StringBuffer retVal = new StringBuffer();
    retVal.append("new ").append(cs).append("(\r\n");
    retVal.append(codeContext.getIndent(2)).append(_modulus.toSourceCode(codeContext)).append(",\r\n");
    retVal.append(codeContext.getIndent(2)).append(_publicExponent.toSourceCode(codeContext)).append(")\r\n");
    return retVal.toString();
  }
  // }}---- toSourceCode [public] ----------------------------------------

  // {{---- toString [public] --------------------------------------------
  public String toString() {
    // Appends the public exponent, when not null, to the RsaKey text, 16 bytes per line with CRLF
    // separators.
    BasicBytesFormatter formatter = new BasicBytesFormatter();
    formatter.setBytesPerLine(16);
    formatter.setLineSeparator("\r\n");
    StringBuffer sb = new StringBuffer(super.toString());
    if (_publicExponent != null) {
      sb.append("Public exponent:\r\n");
      sb.append(_publicExponent.toString(formatter)).append("\r\n");
    }
    return sb.toString();
  }
  // }}---- toString [public] --------------------------------------------

  // {{////---- member variables ------------------------------------------

  // {{---- _keySpec [Object] -----------------------------------------------
  private transient Object _keySpec;
  // }}---- _keySpec [Object] -----------------------------------------------

  // {{---- _publicExponent [private Bytes] -----------------------
  private Bytes _publicExponent;
  // }}---- _publicExponent [private Bytes] -----------------------

  // }}////---- member variables ------------------------------------------

  // {{---- serialVersionUID [static long] ----------------------------
  private static final long serialVersionUID =
    8075306994297844480L;
  // }}---- serialVersionUID [static long] ----------------------------
}
// }}---- RsaPublicKey [public class] ------------------------------------------
