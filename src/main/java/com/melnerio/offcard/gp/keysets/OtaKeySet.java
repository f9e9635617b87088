package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.w3c.dom.Element;

/**
 * <p>
 * Representation of a set of OTA keys. The key set consists of a cipher key, a check key and an optional data
 * encryption key.<br/>
 * Additionally the parameters KIc, KID, SPI, TAR, counter and cryptographic checksum length are included.
 * </p>
 */
public class OtaKeySet extends GpKeySet
{
   private static final long serialVersionUID = 2302573993811797292L;

   /**
    * Schema element and attribute names related to OTA key set definitions.
    */
   public interface Xml
   {
      /**
       * Schema element name.
       */
      public static final XmlElementName ElementName = new XmlElementName("OtaKeySet");

      /**
       * Schema element name of data encryption key.
       */
      public static final String DataEncKeyElementName = "DataEncryptionKey";

      /**
       * Schema element name of cipher key.
       */
      public static final String CipherKeyElementName = "CipherKey";

      /**
       * Schema element name of check key.
       */
      public static final String CheckKeyElementName = "CheckKey";

      /**
       * Schema element name of Key value.
       */
      public static final String KeyValueElementName = "KeyValue";

      /**
       * Schema element name of SPI.
       */
      public static final String SpiElementName = "Spi";

      /**
       * Schema element name of TAR.
       */
      public static final String TarElementName = "Tar";

      /**
       * Schema element name of counter.
       */
      public static final String CounterElementName = "Counter";

      /**
       * Schema element name of cryptographic checksum (CC) length.
       */
      public static final String CcLengthElementName = "CcLength";

      /**
       * Schema attribute name of KIc.
       */
      public static final String KicAttributeName = "Kic";

      /**
       * Schema attribute name of KID.
       */
      public static final String KidAttributeName = "Kid";

      /**
       * Schema attribute name of the card component type.
       */
      public static final String TypeAttributeName = "Type";

      /**
       * Schema attribute name of the key type.
       */
      public static final String keyTypeAttributeName = "KeyType";
   }

   /**
    * In case of provided new key set and active key set and key version mapping, try to determine
    * corresponding replacement keys for cipher, check and data encryption key.
    *
    * @param keySet             new key set.
    * @param activeKeySet       active key set.
    * @param keyVersionMapping  key version mapping.
    * @return replacement keys.
    */
   public static Bytes[] getReplacementKeys(IGpKeySet keySet, OtaKeySet activeKeySet, Bytes keyVersionMapping)
   {
      // Slots 0, 1 and 2 hold the cipher, check and data encryption key replacements; the method
      // returns null instead of this array when neither the cipher nor the check key matches.
      Bytes[] replacementKeys = new Bytes[3];
      if (!(keySet instanceof OtaKeySet) && !(keySet instanceof GpGenericKeySet))
         return null;
      // The upper nibble of KIc selects the entry in the key version mapping, e.g. KIc 0x15 gives
      // index 1, so the mapping entry at index 1 is compared with the new key set version.
      int kicId = activeKeySet.getKic().toInt() >> 4 & 0xF;
      int kidId = activeKeySet.getKid().toInt() >> 4 & 0xF;
      // When the index lies beyond the mapping, -4711 is used as a no-match marker so that this
      // key is not replaced.
      int kvc = kicId < keyVersionMapping.getLength() ? keyVersionMapping.get(kicId) : - 4711;
      int kvd = kidId < keyVersionMapping.getLength() ? keyVersionMapping.get(kidId) : - 4711;
      int kv = keySet.getKeySetVersion();
      // A match here returns at once; without a match the method falls through to the generic
      // branch, which only applies if the key set is also a GpGenericKeySet.
      if (keySet instanceof OtaKeySet)
      {
         OtaKeySet otaKeySet = (OtaKeySet)keySet;
         if (kv == kvc)
            replacementKeys[0] = otaKeySet.getCipherKeyValue();
         if (kv == kvd)
            replacementKeys[1] = otaKeySet.getCheckKeyValue();
         // The data encryption key is only taken along when the cipher or check key matched, and
         // it may still be null.
         if (replacementKeys[0] != null || replacementKeys[1] != null)
         {
            replacementKeys[2] = otaKeySet.getDataEncKeyValue();
            return replacementKeys;
         }
      }
      if (keySet instanceof GpGenericKeySet)
      {
         GpGenericKeySet genericKeySet = (GpGenericKeySet)keySet;
         // Generic key indexes 1, 2 and 3 are read as the cipher, check and data encryption keys.
         if (kv == kvc)
            replacementKeys[0] = getGenericOtaKey(genericKeySet, 1);
         if (kv == kvd)
            replacementKeys[1] = getGenericOtaKey(genericKeySet, 2);
         if (replacementKeys[0] != null || replacementKeys[1] != null)
         {
            replacementKeys[2] = getGenericOtaKey(genericKeySet, 3);
            return replacementKeys;
         }
      }
      return null;
   }

   /**
    * Returns null rather than throwing when the index is outside the set, the key has more than
    * one component, or the length is not 8, 16 or 24 bytes. A 32 byte key is rejected here,
    * although assertOtaKeyValue accepts it.
    */
   private static Bytes getGenericOtaKey(GpGenericKeySet keySet, int keyIndex)
   {
      // Key indexes are relative to the first index of the generic set, e.g. a set starting at
      // index 1 puts key index 3 at array offset 2.
      int offset = keyIndex - keySet.getKeyIndex();
      GpGenericKey[] keys = keySet.getKeys();
      if (offset < 0 || offset >= keys.length)
         return null;
      GpGenericKey key = keys[offset];
      GpGenericKeyComponent[] components = key.getComponents();
      if (components.length != 1)
         return null;
      Bytes retValue = components[0].getValue();
      int keyLength = retValue.getLength();
      if (keyLength != 8 && keyLength != 16 && keyLength != 24)
         return null;
      return retValue;
   }

   private Bytes _checkKeyValue;
   private Bytes _cipherKeyValue;
   private int _ccLength;
   private Bytes _counter;
   private Bytes _dataEncKeyValue;
   private GpKeyInformation.KeyType _keyType = null;
   private Bytes _kic;
   private Bytes _kid;
   private Bytes _spi;
   private Bytes _tar;
   private transient ICardComponent.Type _type;

   /**
    * Construct a zero initialized OTA key set.
    */
   public OtaKeySet()
   {
      // The defaults are all-zero values of the fixed field sizes: 1 byte KIc and KID, 16 byte
      // keys, 2 byte SPI, 3 byte TAR and 5 byte counter, with a 4 byte checksum and DES.
      _kic = new Bytes(1).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _cipherKeyValue = new Bytes(16);
      _kid = new Bytes(1).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _checkKeyValue = new Bytes(16);
      _dataEncKeyValue = null;
      _spi = new Bytes(2).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _tar = new Bytes(3).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _counter = new Bytes(5).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _ccLength = 4;
      _keyType = GpKeyInformation.KeyType.Des;
   }

   /**
    * Construct a OTA key set with initial values.
    *
    * @param kic            KIc byte value.
    * @param cipherKeyValue cipher key with valid length 8/16/24/32.
    * @param kid            KID byte value.
    * @param checkKeyValue  check key with valid length 8/16/24/32.
    * @param dataEncKeyValue  data encryption key with valid length 8/16/24/32.
    * @param spi            SPI byte value pair.
    */
   public OtaKeySet(Bytes kic, Bytes cipherKeyValue, Bytes kid, Bytes checkKeyValue, Bytes dataEncKeyValue, Bytes spi)
   {
      if (kic.getLength() != 1)
         throw new IllegalArgumentException("Illegal KIc");
      if (kid.getLength() != 1)
         throw new IllegalArgumentException("Illegal KID");
      if (spi.getLength() != 2)
         throw new IllegalArgumentException("Illegal SPI");
      // Stored values are marked read-only, so callers must use the setters to change them.
      _kic = new Bytes(kic).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _cipherKeyValue = assertOtaKeyValue(cipherKeyValue);
      _kid = new Bytes(kid).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _checkKeyValue = assertOtaKeyValue(checkKeyValue);
      if (dataEncKeyValue != null)
      {
         _dataEncKeyValue = assertOtaKeyValue(dataEncKeyValue);
      }
      _spi = new Bytes(spi).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _tar = new Bytes(3).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _counter = new Bytes(5).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      _ccLength = 4; // 4 bytes
      _keyType = GpKeyInformation.KeyType.Des;
   }

   /**
    * Construct a OTA key set with initial values.
    *
    * @param kic            KIc byte value.
    * @param cipherKeyValue cipher key with valid length 8/16/24/32.
    * @param kid            KID byte value.
    * @param checkKeyValue  check key with valid length 8/16/24/32.
    * @param dataEncKeyValue data encryption key with valid length 8/16/24/32.
    * @param spi            SPI byte value pair.
    * @param keyType        KeyType value, DES if <code>null</code>.
    */
   public OtaKeySet(Bytes kic, Bytes cipherKeyValue, Bytes kid, Bytes checkKeyValue, Bytes dataEncKeyValue, Bytes spi, GpKeyInformation.KeyType keyType)
   {
      // The delegated constructor sets DES first; this only overrides it for a non-null key type.
      this(kic, cipherKeyValue, kid, checkKeyValue, dataEncKeyValue, spi);
      if (keyType == null)
         _keyType = GpKeyInformation.KeyType.Des;
      else
         _keyType = keyType;
   }

   /**
    * Construct a OTA key set from XML.
    *
    * @param element element to load from.
    * @throws XmlLoadException if the element cannot be loaded.
    */
   public OtaKeySet(Element element) throws XmlLoadException
   {
      loadXml(element);
   }

   /**
    * Accepts only 8, 16, 24 or 32 byte keys and throws IllegalArgumentException for any other
    * length; the returned value is marked read-only.
    */
   private Bytes assertOtaKeyValue(Bytes keyValue)
   {
      int keyLength = keyValue.getLength();
      if (keyLength != 8 && keyLength != 16 && keyLength != 24 && keyLength != 32)
         throw new IllegalArgumentException("Illegal OTA key length");
      return new Bytes(keyValue).setRestriction(BytesReadOnlyRestriction.getInstance(true));
   }

   /*
    * @see com.melnerio.offcard.gp.keysets.GpKeySet#clone()
    */
   @Override
   public Object clone()
   {
      // Fields taken over by super.clone() would be shared with this instance, so each Bytes field
      // is replaced by its own read-only clone. _type is carried over from super.clone() as is.
      OtaKeySet clone = (OtaKeySet)super.clone();
      clone._kic = ((Bytes)_kic.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      clone._cipherKeyValue = ((Bytes)_cipherKeyValue.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      clone._kid = ((Bytes)_kid.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      clone._checkKeyValue = ((Bytes)_checkKeyValue.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      clone._keyType = _keyType;
      if (_dataEncKeyValue != null)
      {
         clone._dataEncKeyValue = ((Bytes)_dataEncKeyValue.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      }
      clone._spi = ((Bytes)_spi.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      clone._tar = ((Bytes)_tar.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      clone._counter = ((Bytes)_counter.clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
      return clone;
   }

   /**
    * Get the check key value.
    *
    * @return check key value.
    */
   public Bytes getCheckKeyValue()
   {
      return _checkKeyValue;
   }

   /**
    * Get the cipher key value.
    *
    * @return cipher key value.
    */
   public Bytes getCipherKeyValue()
   {
      return _cipherKeyValue;
   }

   public int getCcLength()
   {
      return _ccLength;
   }

   public Bytes getCounter()
   {
      return _counter;
   }

   public Bytes getDataEncKeyValue()
   {
      return _dataEncKeyValue;
   }

   /**
    * Get key type.
    *
    * @return key type.
    */
   public GpKeyInformation.KeyType getKeyType()
   {
      return _keyType;
   }

   /*
    * @see com.melnerio.offcard.gp.keysets.GpKeySet#getEncoded(com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder)
    */
   @Override
   public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
   {
      // Both encoding methods call the same encoder method, so this key set is encoded the same
      // way with or without chaining.
      return encoder.encodeOtaKeySet(this);
   }

   /**
    * Get the encoded OTA key set without chaining.
    *
    * @return encoded key data.
    * @param encoder encoder used to encode the key set.
    */
   @Override
   public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
   {
      return encoder.encodeOtaKeySet(this);
   }

   /**
    * Get the KIc value of the key set.
    *
    * @return KIc value.
    */
   public Bytes getKic()
   {
      return _kic;
   }

   /**
    * Get the KID value of the key set.
    *
    * @return KID value.
    */
   public Bytes getKid()
   {
      return _kid;
   }

   /**
    * Get the SPI value of the key set.
    *
    * @return SPI value.
    */
   public Bytes getSpi()
   {
      return _spi;
   }

   public Bytes getTar()
   {
      return _tar;
   }

   public ICardComponent.Type getType()
   {
      return _type;
   }

   /*
    * @see com.melnerio.offcard.gp.keysets.GpKeySet#loadXml(org.w3c.dom.Element)
    */
   @Override
   public void loadXml(Element element) throws XmlLoadException
   {
      try
      {
         super.loadXml(element);
         // The KeyType attribute is read as a hex byte string and only its first byte is used; a
         // missing or empty attribute means DES.
         String kt = element.getAttribute(Xml.keyTypeAttributeName);
         if (kt != null && kt.length() > 0)
         {
            Bytes keyType = new Bytes(kt);
            _keyType = GpKeyInformation.KeyType.from(keyType.get(0));
         }
         else
         {
            _keyType = GpKeyInformation.KeyType.Des;
         }
         String typeName = (element.getAttribute(Xml.TypeAttributeName));
         // An empty Type attribute leaves the card component type null, which matches what saveXml
         // writes when no type is set.
         _type = typeName.length() > 0 ? ICardComponent.Type.from(typeName) : null;
         // The cipher key, check key and SPI elements are mandatory; the data encryption key, TAR,
         // counter and CC length elements are optional.
         Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.CipherKeyElementName);
         _kic = new Bytes().assign(Util.Dom.getAttributeValue(keyElement, Xml.KicAttributeName, 16, 0))
               .setRestriction(BytesReadOnlyRestriction.getInstance(true));
         _cipherKeyValue = assertOtaKeyValue(new Bytes(Util.Dom.getFirstChildElement(keyElement)));
         keyElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.CheckKeyElementName);
         _kid = new Bytes().assign(Util.Dom.getAttributeValue(keyElement, Xml.KidAttributeName, 16, 0))
               .setRestriction(BytesReadOnlyRestriction.getInstance(true));
         _checkKeyValue = assertOtaKeyValue(new Bytes(Util.Dom.getFirstChildElement(keyElement)));
         keyElement = Util.Dom.getElementByTagNameNs(element, Xml.DataEncKeyElementName);
         if (keyElement != null){
            _dataEncKeyValue = assertOtaKeyValue(new Bytes(Util.Dom.getFirstChildElement(keyElement)));
         }
         else{
            _dataEncKeyValue = null;
         }
         _spi = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.SpiElementName))
               .setRestriction(BytesReadOnlyRestriction.getInstance(true));
         keyElement = Util.Dom.getElementByTagNameNs(element, Xml.TarElementName);
         if (keyElement != null)
            _tar = new Bytes(keyElement).setRestriction(BytesReadOnlyRestriction.getInstance(true));
         else
            _tar = new Bytes(3).setRestriction(BytesReadOnlyRestriction.getInstance(true));
         keyElement = Util.Dom.getElementByTagNameNs(element, Xml.CounterElementName);
         if (keyElement != null)
            _counter = new Bytes(keyElement).setRestriction(BytesReadOnlyRestriction.getInstance(true));
         else
            _counter = new Bytes(5).setRestriction(BytesReadOnlyRestriction.getInstance(true));
         keyElement = Util.Dom.getElementByTagNameNs(element, Xml.CcLengthElementName);
         if (keyElement != null)
            _ccLength = new Bytes(keyElement).toInt();
         else
            _ccLength = 8;
      }
      catch (XmlLoadException e)
      {
         // An XmlLoadException is rethrown unchanged; any other failure is wrapped so callers only
         // have to handle XmlLoadException.
         throw e;
      }
      catch (Exception e)
      {
         throw new XmlLoadException(this, e);
      }
   }

   /**
    * The stream must be read in the order writeObject wrote it: first the type name, with an empty
    * string for null, then the encoded key type as an Integer.
    */
   private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
   {
      stream.defaultReadObject();
      String typeName = (String)stream.readObject();
      _type = typeName.length() > 0 ? ICardComponent.Type.from(typeName) : null;
      // The key type is rebuilt from its encoded value, replacing the value restored by
      // defaultReadObject.
      _keyType = GpKeyInformation.KeyType.from(((Integer)stream.readObject()).intValue());
   }

   /*
    * @see com.melnerio.offcard.gp.keysets.GpKeySet#saveXml(org.w3c.dom.Element, java.lang.String,
    *      java.lang.String, java.lang.String)
    */
   @Override
   public Element saveXml(Element parent, String namespaceUri, String nsPrefix, String elementName)
         throws XmlSaveException
   {
      try
      {
         Element element = super.saveXml(parent, namespaceUri, nsPrefix, elementName, Xml.ElementName);
         
         // The key type is written as upper case hex, which loadXml reads back as the first byte
         // of the attribute.
         Util.Dom.setAttribute(element, Xml.keyTypeAttributeName, Integer.toHexString(_keyType.getEncoded()).toUpperCase());
         
         if (_type != null)
            element.setAttribute(Xml.TypeAttributeName, _type.toString());
         Element keyElement = Util.Dom.createElementNs(element, namespaceUri, nsPrefix, Xml.CipherKeyElementName);
         _cipherKeyValue.saveXml(keyElement, namespaceUri, nsPrefix, Xml.KeyValueElementName);
         keyElement.setAttribute(Xml.KicAttributeName, _kic.toString());
         element.appendChild(keyElement);
         keyElement = Util.Dom.createElementNs(element, namespaceUri, nsPrefix, Xml.CheckKeyElementName);
         _checkKeyValue.saveXml(keyElement, namespaceUri, nsPrefix, Xml.KeyValueElementName);
         keyElement.setAttribute(Xml.KidAttributeName, _kid.toString());
         element.appendChild(keyElement);
         if (_dataEncKeyValue != null)
         {
            keyElement = Util.Dom.createElementNs(element, namespaceUri, nsPrefix, Xml.DataEncKeyElementName);
            _dataEncKeyValue.saveXml(keyElement, namespaceUri, nsPrefix, Xml.KeyValueElementName);
            element.appendChild(keyElement);
         }
         _spi.saveXml(element, namespaceUri, nsPrefix, Xml.SpiElementName);
         _tar.saveXml(element, namespaceUri, nsPrefix, Xml.TarElementName);
         _counter.saveXml(element, namespaceUri, nsPrefix, Xml.CounterElementName);
         // The checksum length is saved as one byte, which is why setCcLength only accepts values
         // that fit in a byte.
         new Bytes(1).set(0, _ccLength).saveXml(element, namespaceUri, nsPrefix, Xml.CcLengthElementName);
         parent.appendChild(element);
         return element;
      }
      catch (XmlSaveException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new XmlSaveException(this, e);
      }
   }

   /**
    * Set the check key value.
    *
    * @param checkKeyValue key value. A valid length is 8, 16, 24 or 32 bytes.
    */
   public void setCheckKeyValue(Bytes checkKeyValue)
   {
      _checkKeyValue = assertOtaKeyValue(checkKeyValue);
   }

   /**
    * Set the cipher key value.
    *
    * @param cipherKeyValue key value.
    */
   public void setCipherKeyValue(Bytes cipherKeyValue)
   {
      _cipherKeyValue = assertOtaKeyValue(cipherKeyValue);
   }

   /**
    * Set the data encryption key value.
    *
    * @param dataEncKeyValue key value.
    */
   public void setDataEncKeyValue(Bytes dataEncKeyValue)
   {
      if (dataEncKeyValue != null)
         _dataEncKeyValue = assertOtaKeyValue(dataEncKeyValue);
      else
         _dataEncKeyValue = null;
   }

   /**
    * Set the KIc byte value.
    *
    * @param kic KIc value.
    */
   public void setKic(Bytes kic)
   {
      if (kic.getLength() != 1)
         throw new IllegalArgumentException("Illegal KIc");
      _kic = kic;
   }

   /**
    * Set the KID byte value.
    *
    * @param kid KID value.
    */
   public void setKid(Bytes kid)
   {
      if (kid.getLength() != 1)
         throw new IllegalArgumentException("Illegal KID");
      _kid = kid;
   }

   /**
    * Set key type.
    *
    * @param keyType Key type.
    */
   public void setKeyType(GpKeyInformation.KeyType keyType)
   {
      _keyType = keyType;
   }

   /**
    * Set the SPI byte value pair.
    *
    * @param spi SPI value
    */
   public void setSpi(Bytes spi)
   {
      if (spi.getLength() != 2)
         throw new IllegalArgumentException("Illegal SPI");
      _spi = new Bytes(spi).setRestriction(BytesReadOnlyRestriction.getInstance(true));
   }

   public void setTar(Bytes tar)
   {
      if (tar.getLength() != 3)
         throw new IllegalArgumentException("Illegal TAR");
      _tar = new Bytes(tar).setRestriction(BytesReadOnlyRestriction.getInstance(true));
   }

   public void setCounter(Bytes counter)
   {
      if (counter.getLength() != 5)
         throw new IllegalArgumentException("Illegal counter");
      _counter = new Bytes(counter).setRestriction(BytesReadOnlyRestriction.getInstance(true));
   }

   public void setCcLength(int length)
   {
      // The value must fit the single byte that saveXml writes.
      Bytes.assertByte(length);
      _ccLength = length;
   }

   public void setType(ICardComponent.Type type)
   {
      _type = type;
   }

   /*
    * @see com.melnerio.offcard.gp.keysets.GpKeySet#toSourceCode(com.melnerio.offcard.util.ICodeGenerationContext)
    */
   @Override
   public void toSourceCode(ICodeGenerationContext context)
   {
      String keyClassName = context.addImport(getClass());
      StringBuffer sb = new StringBuffer();
      // The generated code calls the seven argument constructor, which resets the counter, CC
      // length and TAR to their defaults. The setter calls that follow must therefore come after
      // it.
      sb.append(keyClassName).append(" ").append(context.getVariable()).append(" = new ").append(keyClassName);
      sb.append("(\r\n");
      sb.append(context.getIndent(1)).append(_kic.toSourceCode(context)).append(",\r\n");
      sb.append(context.getIndent(1)).append(_cipherKeyValue.toSourceCode(context)).append(",\r\n");
      sb.append(context.getIndent(1)).append(_kid.toSourceCode(context)).append(",\r\n");
      sb.append(context.getIndent(1)).append(_checkKeyValue.toSourceCode(context)).append(",\r\n");
      if (_dataEncKeyValue != null)
      {
         sb.append(context.getIndent(1)).append(_dataEncKeyValue.toSourceCode(context)).append(",\r\n");
      }
      else
         sb.append(context.getIndent(1)).append("null,\r\n");
      sb.append(context.getIndent(1)).append(_spi.toSourceCode(context)).append(",\r\n");
      sb.append(context.getIndent(1)).append(_keyType.toSourceCode(context));
      sb.append(");\r\n");
      sb.append(context.getVariable()).append(".setCounter(").append(_counter.toSourceCode(context)).append(");\r\n");
      sb.append(context.getVariable()).append(".setCcLength(").append(_ccLength).append(");\r\n");
      sb.append(context.getVariable()).append(".setTar(").append(_tar.toSourceCode(context)).append(");\r\n");
      if (_type != null)
      {
         String typeClassName = context.addImport(ICardComponent.Type.class);
         sb.append(context.getVariable()).append(".setType(").append(typeClassName);
         sb.append(".").append(_type.toString()).append(");\r\n");
      }
      context.addCodeFragment(sb.toString());
      super.toSourceCode(context);
   }

   /*
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // For confidential key sets only the base class text is returned, so key values are never
      // printed here.
      if (isConfidential())
         return super.toString();
      StringBuffer sb = new StringBuffer("OTA key set\r\n");
      sb.append(super.toString());
      sb.append("Cipher key: ").append(_cipherKeyValue.toString()).append("\r\n");
      sb.append("Check key: ").append(_checkKeyValue.toString()).append("\r\n");
      if (_dataEncKeyValue != null)
         sb.append("Data encryption key: ").append(_dataEncKeyValue.toString()).append("\r\n");
      sb.append("KeyType: ").append(_keyType.toString()).append("\r\n");
      sb.append("KIc: ").append(_kic.toString()).append("\r\n");
      sb.append("KID: ").append(_kid.toString()).append("\r\n");
      sb.append("SPI: ").append(_spi.toString()).append("\r\n");
      sb.append("Counter: ").append(_counter.toString()).append("\r\n");;
      sb.append("CC length: ").append(_ccLength).append("\r\n");
      sb.append("TAR: ").append(_tar.toString()).append("\r\n");;
      if (_type != null)
         sb.append("Type: ").append(_type.toString()).append("\r\n");
      return sb.toString();
   }

   private void writeObject(ObjectOutputStream stream) throws IOException
   {
      stream.defaultWriteObject();
      // _type is transient and is written by name, with an empty string for null; readObject
      // expects this value first.
      stream.writeObject(_type != null ? _type.toString() : "");
      stream.writeObject(new Integer(_keyType.getEncoded()));
   }
}
