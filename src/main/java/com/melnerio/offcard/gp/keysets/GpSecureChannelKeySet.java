/*
 * Holds a GlobalPlatform secure channel key set: two required DES-EDE keys for encryption and MAC,
 * plus an optional data encryption key, on top of the common key set attributes kept by GpKeySet.
 * A key set is built either from raw key values or from an XML element. It can be written back to
 * XML under the same sub-element names, encoded for PUT KEY by handing itself to an
 * IPutKeyDataEncoder, or emitted as Java source that calls the three-argument constructor. Key
 * derivation does nothing, and getDerivedKeySet returns a separate object with the same keys and
 * attributes. A missing data encryption key is kept as null: the getter returns null, XML omits
 * its element, and generated source passes null.
 */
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

public class GpSecureChannelKeySet extends GpKeySet
                                   implements IGpSecureChannelKeySet
{
   /**
    * XML (de)serialization constants.
    */
   public interface Xml
   {
      /**
       * Passed to GpKeySet.saveXml together with the caller's local name when the outer element is
       * created.
       */
      final public static XmlElementName ElementName = new XmlElementName("GpSecureChannelKeySet");
      // Sub-element name strings:
      final public static String DataEncKeyElementName = "DataEncryptionKey";
      final public static String ScEncKeyElementName = "SecureChannelEncKey";
      final public static String ScMacKeyElementName = "SecureChannelMacKey";
   }

   /**
    * The encryption and MAC values become keys directly. A null dataEncKeyValue leaves _dataEncKey
    * null, meaning the key set has no data encryption key.
    */
   public GpSecureChannelKeySet(Bytes scEncKeyValue,
                                Bytes scMacKeyValue,
                                Bytes dataEncKeyValue)
   {
      _scEncKey = new DesEdeKey(scEncKeyValue);
      _scMacKey = new DesEdeKey(scMacKeyValue);
      if (dataEncKeyValue != null)
         _dataEncKey = new DesEdeKey(dataEncKeyValue);
   }


   /**
    * All state comes from loadXml, so a malformed element fails construction with
    * XmlLoadException.
    */
   public GpSecureChannelKeySet(Element element) throws XmlLoadException
   {
      loadXml(element);
   }


   /**
    * {@inheritDoc}
    * @see com.melnerio.offcard.gp.keysets.GpKeySet#clone()
    */
   public Object clone()
   {
      // super.clone copies the object shallowly, so the clone would share the DesEdeKey instances.
      // Replacing each one with its own clone gives the deep copy that IGpKeySet.clone promises. A
      // null data key is already null in the shallow copy.
      GpSecureChannelKeySet clone = (GpSecureChannelKeySet)super.clone();
      clone._scEncKey = (DesEdeKey)_scEncKey.clone();
      clone._scMacKey = (DesEdeKey)_scMacKey.clone();
      if (_dataEncKey != null)
         clone._dataEncKey = (DesEdeKey)_dataEncKey.clone();
      return clone;
   }


   /**
    * {@inheritDoc} Does nothing.
    * @see IGpKeyDerivator#derive(Bytes)
    */
   public void derive(Bytes keyDivData)
   {
   }


   /**
    * {@inheritDoc}
    * @see IGpDataEncryptor#getDataEncKeyValue()
    */
   public Bytes getDataEncKeyValue()
   {
      // Null when the key set was created or loaded without a data encryption key.
      if (_dataEncKey == null)
         return null;
      else
         return _dataEncKey.getValue();
   }


   /**
    * {@inheritDoc}
    */
   public IGpSecureChannelKeySet getDerivedKeySet()
   {
      // Builds a new object through the public constructor from the current key values rather than
      // cloning, then copies the listed attributes one by one.
      GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(getScEncKeyValue(),
                                                               getScMacKeyValue(),
                                                               getDataEncKeyValue());

      keySet.setAid(this.getAid());
      keySet.setKeySetVersion(this.getKeySetVersion());
      keySet.setKeyIndex(this.getKeyIndex());

      // setConfidential takes no argument, and setDefault is only called with true, so both flags
      // are set only when they are set here; otherwise the new object keeps its constructor
      // defaults.
      if (isConfidential())
         keySet.setConfidential();
      if (isDefault())
         keySet.setDefault(true);
      keySet.setName(this.getName());

      return keySet;
   }


   /**
    * {@inheritDoc}
    * @see IGpKeySet#getEncoded(IPutKeyDataEncoder)
    */
   public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
   {
      return encoder.encodeSecureChannelKeySet(this);
   }


   /**
    * {@inheritDoc}
    * @see IGpKeySet#getEncodedNoChaining(IPutKeyDataEncoder)
    */
   public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
   {
      // Returns the same encoding as getEncoded; this key set makes no distinction for chaining.
      return encoder.encodeSecureChannelKeySet(this);
   }


   /**
    * {@inheritDoc}
    * @see IGpSecureChannelKeySet#getScEncKeyValue()
    */
   public Bytes getScEncKeyValue()
   {
      return _scEncKey.getValue();
   }


   /**
    * {@inheritDoc}
    * @see IGpSecureChannelKeySet#getScMacKeyValue()
    */
   public Bytes getScMacKeyValue()
   {
      return _scMacKey.getValue();
   }


   /**
    * {@inheritDoc}
    * @return Returns always {@code null}.
    * @see IGpSecureChannelKeySet#getStaticKeyDivData()
    */
   public @Override Bytes getStaticKeyDivData()
   {
      // No diversification data, which matches derive ignoring its argument.
      return null;
   }


   /**
    * {@inheritDoc}
    * @see IXmlNsSerializable#loadXml(org.w3c.dom.Element)
    */
   public void loadXml(Element element) throws XmlLoadException
   {
      try
      {
         // Common key set attributes are loaded first; the key sub-elements are then looked up
         // inside the same element.
         super.loadXml(element);

         Element subElement;

         // The secure channel encryption key is required:
         subElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.ScEncKeyElementName);
         // Each key is rebuilt from the first child element of its wrapper, which is where saveXml
         // has the DesEdeKey write itself.
         _scEncKey = new DesEdeKey(Util.Dom.getFirstChildElement(subElement));

         // The secure channel MAC key is required:
         subElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.ScMacKeyElementName);
         _scMacKey = new DesEdeKey(Util.Dom.getFirstChildElement(subElement));

         // The data encryption key is optional:
         subElement = Util.Dom.getElementByTagNameNs(element, Xml.DataEncKeyElementName);
         // Assigning null explicitly clears a data key left over if loadXml is called on an object
         // that already has one.
         if (subElement != null)
            _dataEncKey = new DesEdeKey(Util.Dom.getFirstChildElement(subElement));
         else
            _dataEncKey = null;
      }
      catch(XmlLoadException e)
      {
         // Rethrown unchanged so a load error from a nested call is not wrapped twice; any other
         // exception, such as a missing child element, is wrapped at the next catch with this
         // object attached.
         throw e;
      }
      catch(Exception e)
      {
         throw new XmlLoadException(this, e);
      }
   }


   /**
    * {@inheritDoc}
    * @see IXmlNsSerializable#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
    */
   public Element saveXml(Element parent,
                          String namespaceUri,
                          String prefix,
                          String elementLocalName) throws XmlSaveException
   {
      try
      {
         // The base class creates the outer element and writes the common attributes; the key
         // wrappers are then added as its children.
         Element element = super.saveXml(parent,
                                         namespaceUri,
                                         prefix,
                                         elementLocalName,
                                         Xml.ElementName);

         Element subElement;

         subElement = Util.Dom.createElementNs(element,
                                               namespaceUri,
                                               prefix,
                                               Xml.ScEncKeyElementName);
         // The key writes its own content inside the wrapper element, which mirrors what loadXml
         // reads back with getFirstChildElement.
         _scEncKey.saveXml(subElement, namespaceUri, prefix, null);
         element.appendChild(subElement);

         subElement = Util.Dom.createElementNs(element,
                                               namespaceUri,
                                               prefix,
                                               Xml.ScMacKeyElementName);
         _scMacKey.saveXml(subElement, namespaceUri, prefix, null);
         element.appendChild(subElement);

         // The data key wrapper is written only when the key exists, so loading the output yields
         // null again.
         if (_dataEncKey != null)
         {
            subElement = Util.Dom.createElementNs(element,
                                                  namespaceUri,
                                                  prefix,
                                                  Xml.DataEncKeyElementName);
            _dataEncKey.saveXml(subElement, namespaceUri, prefix, null);
            element.appendChild(subElement);
         }

         parent.appendChild(element);

         return element;
      }
      catch(XmlSaveException e)
      {
         throw e;
      }
      catch(Exception e)
      {
         throw new XmlSaveException(this, e);
      }
   }


   /**
    * {@inheritDoc}
    * @see IGpKeySet#toSourceCode(ICodeGenerationContext)
    */
   public void toSourceCode(ICodeGenerationContext context)
   {
      String className = context.addImport(getClass());
      StringBuffer code = new StringBuffer();
      // Produces one statement, for example "GpSecureChannelKeySet v = new GpSecureChannelKeySet("
      // followed by the indented encryption and MAC values and either the data key value or null,
      // each argument on its own line.
      code.append(className).append(" ").append(context.getVariable());
      code.append(" = new ").append(className);
      code.append("(\r\n");
      code.append(context.getIndent(1)).append(_scEncKey.getValue().toSourceCode(context)).append(",\r\n");
      code.append(context.getIndent(1)).append(_scMacKey.getValue().toSourceCode(context)).append(",\r\n");
      if (_dataEncKey != null)
         code.append(context.getIndent(1)).append(_dataEncKey.getValue().toSourceCode(context)).append(");\r\n");
      else
         code.append(context.getIndent(1)).append("null);\r\n");

      context.addCodeFragment(code.toString());

      // Called after this fragment is added, so any fragments the base class adds for the common
      // attributes follow the constructor statement.
      super.toSourceCode(context);
   }


   /**
    * Returns a string representation of this key set. For confidential key
    * sets the key values are not included.
    * @return Returns the string representation of this object.
    * @see Object#toString()
    */
   public @Override String toString()
   {
      // For confidential key sets only the base string is returned, so no key value is included.
      if (isConfidential())
         return super.toString();

      StringBuffer buf = new StringBuffer("GlobalPlatform secure channel key set\r\n").append(super.toString());
      buf.append("Secure channel encryption key:").append(Util.indent(_scEncKey.toString(), " "));
      buf.append("Secure channel MAC key:").append(Util.indent(_scMacKey.toString(), " "));
      if (_dataEncKey != null)
         buf.append("Secure channel data encryption key:").append(Util.indent(_dataEncKey.toString(), " "));

      return buf.toString();
   }


   // PRIVATE:


   private static final long serialVersionUID = 2302573993811797292L;

   private DesEdeKey _scEncKey;
   private DesEdeKey _scMacKey;
   /**
    * Null when there is no data encryption key; every method that uses it checks for null first.
    */
   private DesEdeKey _dataEncKey;
}
