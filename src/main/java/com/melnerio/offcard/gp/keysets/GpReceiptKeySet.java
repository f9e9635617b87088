package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A GlobalPlatform Receipt key set can be used to verify the 
 * receipt data of a command.
 *
 */
public class GpReceiptKeySet extends GpKeySet implements IGpReceiptKeySet {
  private static final long serialVersionUID = 5257803676745621650L;
  DesEdeKey _receiptKey;

  public interface Xml {
    public static final XmlElementName ElementName = new XmlElementName("GpReceiptKeySet"); //$NON-NLS-1$
    public static final String ReceiptKeyElementName = "ReceiptKey"; //$NON-NLS-1$
  }

  /**
   * Creates an object from an XML representation.
   * @param element XML node modeling the desired object.
   * @exception XmlLoadException Creating the object failed.
   */
  public GpReceiptKeySet(Element element) throws XmlLoadException {
    loadXml(element);
  }

  /**
   * Initializes this key set.
   * @param keyValue The key value.
   */
  public GpReceiptKeySet(Bytes keyValue) {
    // The raw value is wrapped as a triple DES key.
    _receiptKey = new DesEdeKey(keyValue);
  }

  /**
   * Clones this object.
   */
  public Object clone() {
    GpReceiptKeySet keySet = (GpReceiptKeySet) super.clone();
    // Deep copy, so a clone does not share the key with the original.
    keySet._receiptKey = (DesEdeKey) _receiptKey.clone();
    return keySet;
  }

  /**
   * Gets the representation of the key set in a form which is compatible
   * with O/S.
   * @param encoder Contains the rules of formatting key sets of different
   * types according to the O/S specifications.
   * @return Key set encoded according to O/S specifications.
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
    return encoder.encodeReceiptKeySet(this);
  }

  /**
   * Gets the representation of the key set which is compatible with O/S
   * for usage without chaining.
   * @return Key set encoded according to O/S specifications.
   */
  public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder){
    return encoder.encodeReceiptKeySet(this);
  }

  /**
   * Gets the receipt key value.
   */
  public Bytes getKeyValue() {
    return _receiptKey.getValue();
  }

  /**
   * Load this object from an XML representation.
   * @param element XML node at which the loading
   * starts.
   * @exception XmlLoadException Loading an object failed.
   */
  public void loadXml(Element element) throws XmlLoadException {
    try {
      super.loadXml(element);
      // Mirrors saveXml: the key is the first child element inside ReceiptKey.
      Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.ReceiptKeyElementName);

      _receiptKey = new DesEdeKey(Util.Dom.getFirstChildElement(keyElement));
    }
    catch (XmlLoadException e) {
      // Rethrown as is so that failures from the base class or from the key are not wrapped twice.
      throw e;
    }
    catch (Exception e) {
      throw new XmlLoadException(this, e);
    }
  }

  /**
   * Save this object to an XML representation.
   * @param parentNode XML node to which this object is appended.
   * @param namespaceUri URI of the namespace for the XML object
   * representation.
   * @param prefix Namespace prefix.
   * @param localName XML element name, or <code>null</code> for the default name.
   * @return The XML element generated for this object.
   * @exception XmlSaveException Saving the object failed.
   */
  public Element saveXml(Element parentNode, String namespaceUri,
      String prefix, String localName) throws XmlSaveException {
    try {
      // The base method only creates the element. It is appended to parentNode after its content
      // has been added.
      Element element = super.saveXml(parentNode, namespaceUri, prefix, localName, Xml.ElementName);
      Element keyElement = Util.Dom.createElementNs(element, namespaceUri,
        prefix, Xml.ReceiptKeyElementName);

      // Saved under its default name so that loadXml can find it as the first child element.
      _receiptKey.saveXml(keyElement, namespaceUri, prefix,
        (String) null/*default name*/);
      element.appendChild(keyElement);
      parentNode.appendChild(element);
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
   * Generates source code lines required to create a copy of this object
   * in the given code generation context.
   * @param context The source code generation context where the created
   * code fragment is added.
   */
  public void toSourceCode(ICodeGenerationContext context) {
    String keyClassName = context.addImport(getClass());
    StringBuffer sb = new StringBuffer();

    sb.append(keyClassName).append(" ").append(context.getVariable()).append(" = new ").append(keyClassName); //$NON-NLS-1$ //$NON-NLS-2$
    // The key value goes on its own indented line inside the constructor call.
    sb.append("(\r\n"); //$NON-NLS-1$
    sb.append(context.getIndent(1)).append(_receiptKey.getValue().toSourceCode(context)).append(");\r\n"); //$NON-NLS-1$
    context.addCodeFragment(sb.toString());
    // Adds the inherited setter lines after the declaration.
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
    StringBuffer sb = new StringBuffer("GlobalPlatform receipt key set\r\n").append(super.toString()); //$NON-NLS-1$

    sb.append("Receipt key:").append(Util.indent(_receiptKey.toString(), " ")); //$NON-NLS-1$ //$NON-NLS-2$
    return sb.toString();
  }
}
