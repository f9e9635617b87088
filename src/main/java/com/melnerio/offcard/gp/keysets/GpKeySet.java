package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * All GlobalPlatform key sets inherit from this and are modeled by sub classes.
 */
public abstract class GpKeySet implements IGpKeySet {
  /**
   * Never null: setAid copies into this instance through assign instead of replacing it, and
   * toString and toSourceCode call it without a check.
   */
  protected Aid _aid = new Aid();
  private boolean _isConfidential = false;
  private boolean _isDefault = false;
  protected int _keyIndex;
  protected int _keySetVersion;
  protected String _name = ""; //$NON-NLS-1$

  /**
   * Clones this object.
   */
  public Object clone() {
    GpKeySet keySet = null;
    try {
      keySet = (GpKeySet) super.clone();
      // super.clone copies fields shallowly. The Aid is cloned because setAid changes it in place,
      // and a shared instance would pass that change to the original.
      keySet._aid = (Aid) _aid.clone();
      return keySet;
    }
    catch (CloneNotSupportedException e) {
      throw new RuntimeException("internal error while cloning a CommandApdu"); //$NON-NLS-1$
    }
  }

  /**
   * Gets the aid of the key set.
   */
  public Aid getAid() {
    return _aid;
  }

  /**
   * Gets the key index or identifier.
   * 
   * @return The key index or identifier.
   */
  public int getKeyIndex() {
    return _keyIndex;
  }

  /**
   * Gets the key set version number.
   * 
   * @return The key set version number.
   */
  public int getKeySetVersion() {
    return _keySetVersion;
  }

  /**
   * Gets the key set name.
   * 
   * @return The key set name.
   */
  public String getName() {
    return _name;
  }

  /**
   * Gets whether the whole key set is confidential.
   * 
   * @return true, if the whole key set is confidential,
   * false otherwise.
   */
  public boolean isConfidential() {
    return _isConfidential;
  }

  /**
   * Gets whether this key set is assigned by default.
   * 
   * @return Whether this key set is assigned by default.
   */
  public boolean isDefault() {
    return _isDefault;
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
      // Goes through the setters so each value gets the same byte check as a direct call. Any
      // failure, including one from the Aid constructor, is wrapped in XmlLoadException.
      setKeySetVersion(Util.Dom.getAttributeValue(element, Xml.VersionAttributeName, 16, 0));
      setKeyIndex(Util.Dom.getAttributeValue(element, Xml.IdentifierAttributeName, 16, 0));
      // A missing attribute yields an empty string under DOM rules, so _name stays non-null for
      // toString.
      _name = element.getAttribute(Xml.NameAttributeName);
      _aid = new Aid(element.getAttribute(Xml.AidAttributeName));
    }
    catch (Exception e) {
      throw new XmlLoadException(this, e);
    }
  }

  /**
   * Save this object to an XML representation.
   * 
   * @param parentNode XML node to which this object is appended.
   * @return The XML element generated for this object.
   * @exception XmlSaveException Saving the object failed.
   */
  public Element saveXml(Element parentNode) throws XmlSaveException {
    // Passes no namespace, prefix or element name, so the subclass overload uses its default
    // element name.
    return saveXml(parentNode, null, null, null);
  }

  /**
   * Save this object to an XML representation.
   * 
   * @param parentNode XML node to which this object is appended.
   * @param elementName XML tag name.
   * @return The XML element generated for this object.
   * @exception XmlSaveException Saving the object failed.
   */
  public Element saveXml(Element parentNode, String elementName)
    throws XmlSaveException {
    return saveXml(parentNode, null, null, elementName);
  }

  /**
   * Save this object to an XML representation.
   * 
   * @param parentNode XML node to which this object is appended.
   * @param namespaceUri URI of the namespace for the XML object
   * representation.
   * @param prefix Namespace prefix.
   * @param localName XML element name, or <code>null</code> for the default name.
   * @param defaultName Default XML element name for this object.
   * @return The XML element generated for this object.
   * @exception XmlSaveException Saving the object failed.
   */
  protected Element saveXml(Element parentNode, String namespaceUri,
      String prefix, String localName, XmlElementName defaultName) throws XmlSaveException {
    // Only creates and fills the element. Subclasses append it to parentNode themselves.
    try {
      Element element = Util.Dom.createElementNs(parentNode, namespaceUri, prefix,
          localName, defaultName);
      // The setters limit both values to a byte, so one byte holds them.
      element.setAttribute(Xml.VersionAttributeName, new Bytes(1).assign(_keySetVersion).toString());
      element.setAttribute(Xml.IdentifierAttributeName, new Bytes(1).assign(_keyIndex).toString());
      Util.Dom.setAttribute(element, Xml.AidAttributeName, _aid.toString(true));
      Util.Dom.setAttribute(element, Xml.NameAttributeName, _name);

      return element;
    }
    catch (Exception e) {
      throw new XmlSaveException(this, e);
    }
  }

  /**
   * Sets an Aid.
   */
  public void setAid(Aid aid) {
    // Changes the existing Aid instead of keeping the caller's reference; clone depends on this.
    _aid.assign(aid);
  }

  /**
   * Marks the whole key set as confidential.
   * Other key set properties like version,
   * index/identifier, or Aid are not affected.
   */
  public void setConfidential() {
    _isConfidential = true;
  }

  /**
   * Sets the default key set flag.
   * 
   * @param isDefault <code>true</code> to mark this key set
   *       as default, <code>false</code> to unmark it.
   */
  public void setDefault(boolean isDefault) {
    _isDefault = isDefault;
  }

  /**
   * Sets the key index/identifier.
   * 
   * @param index Key index or identifier.
   */
  public void setKeyIndex(int index) {
    // Limits the index to the single byte that saveXml writes.
    Bytes.assertByte(index);

    _keyIndex = index;
  }

  /**
   * Sets the key set version number.
   * 
   * @param version The key set version number.
   */
  public void setKeySetVersion(int version) {
    Bytes.assertByte(version);

    _keySetVersion = version;
  }

  /**
   * Sets the key set name.
   * 
   * @param name The key set name.
   */
  public void setName(String name) {
    _name = Util.assign(name);
  }

  /**
   * Generates source code lines required to create a copy of this object
   * in the given code generation context.
   * 
   * @param context The source code generation context where the created
   * code fragment is added.
   */
  public void toSourceCode(ICodeGenerationContext context) {
    StringBuffer sb = new StringBuffer();

    // Zero values are skipped because a new instance already holds 0 in these fields.
    if (_keySetVersion != 0) {
      sb.append(context.getVariable()).append(".setKeySetVersion(0x").append( //$NON-NLS-1$
          Util.byteToHexString(_keySetVersion)).append(");\r\n"); //$NON-NLS-1$
    }
    if (_keyIndex != 0) {
      sb.append(context.getVariable()).append(".setKeyIndex(0x").append( //$NON-NLS-1$
          Util.byteToHexString(_keyIndex)).append(");\r\n"); //$NON-NLS-1$
    }
    if (_isConfidential) {
      sb.append(context.getVariable()).append(
          ".setConfidential();\r\n"); //$NON-NLS-1$
    }
    if (_isDefault) {
      sb.append(context.getVariable()).append(
          ".setDefault(true);\r\n"); //$NON-NLS-1$
    }
    if (!_aid.isEmpty()) {
      sb.append(context.getVariable()).append(
          ".setAid(").append(_aid.toSourceCode(context)).append( //$NON-NLS-1$
          ");\r\n"); //$NON-NLS-1$
    }
    // Subclasses add their constructor fragment first and then call this method, so these setter
    // lines come after the declaration.
    context.addCodeFragment(sb.toString());
  }

  /**
   * Gets a string representation of this object.
   * @return a string representation of this object.
   */
  public String toString() {
    // A confidential key set shows none of its properties.
    if (_isConfidential) {
      return "Confidential key set\r\n"; //$NON-NLS-1$
    }
    StringBuffer sb = new StringBuffer();

    if (_name.length() > 0) {
      sb.append("Name: ").append(_name).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Version 0 and index 0 are left out of the text.
    if (_keySetVersion > 0) {
      sb.append("Version: ").append( //$NON-NLS-1$
          new Bytes(1).set(0, _keySetVersion).toString()).append(
          "\r\n"); //$NON-NLS-1$
    }
    if (_keyIndex > 0) {
      sb.append("Index/Identifier: ").append( //$NON-NLS-1$
          new Bytes(1).set(0, _keyIndex).toString()).append(
          "\r\n"); //$NON-NLS-1$
    }
    if (!_aid.isEmpty()) {
      sb.append("Security Domain Aid: ").append(_aid.toString(false)).append( //$NON-NLS-1$
          "\r\n"); //$NON-NLS-1$
    }
    return sb.toString();
  }

  public interface Xml {
    String AidAttributeName = "Aid"; //$NON-NLS-1$
    String IdentifierAttributeName = "Identifier"; //$NON-NLS-1$
    String NameAttributeName = "Name"; //$NON-NLS-1$
    String VersionAttributeName = "Version"; //$NON-NLS-1$
  }

  /**
   * Gets the encoding for usage without chaining, which is
   * <code>null</code> unless a sub class provides one.
   * 
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
    // Subclasses that support unchained encoding override this.
    return null;
  }
}
