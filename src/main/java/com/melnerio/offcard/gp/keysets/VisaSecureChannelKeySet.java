/*
 * Holds a secure channel master key with a diversification scheme and derives three keys from it:
 * an encryption key, a MAC key and a data encryption key. derive builds a 16-byte block from ten
 * bytes of diversification data by the Type's index map, then enciphers it under the master key
 * with the chosen Transformation, once per key. The set can be built directly, loaded from and
 * saved to XML, Java-serialized, cloned or emitted as Java source. Type, derivation key type and
 * Transformation are transient and written by hand. The derived key getters throw until derive has
 * run.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.crypto.SecretKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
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
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class VisaSecureChannelKeySet extends GpKeySet
	implements
		IGpSecureChannelKeySet {

	private static final long serialVersionUID = -3996756454706887906L;

	/**
	 * Each Type carries a nine-entry map. Entries 0 to 5 pick the diversification byte copied into
	 * block bytes 0 to 5 and 8 to 13, and -1 skips that byte. Entries 6 to 8 give bytes 7 and 15
	 * for the encryption, MAC and data encryption keys.
	 */
	public static class Type {
		// must be initialized before the constants below register themselves
		private static Map _nameMap = new HashMap();

		/**
		 * ISK takes only data bytes 2, 3, 8 and 9, and uses 1 for all three keys, so the three
		 * derivation blocks are identical.
		 */
		public final static Type Isk = new Type("ISK", new int[] { -1, -1, 2,
				3, 8, 9, 1, 1, 1 });

		/**
		 * Assigned in the static block below rather than inline, so it can also be registered
		 * under the alias CMK.
		 */
		public final static Type Cmk;

		/**
		 * With data d, KMC fills bytes 0 to 5 with d[0], d[1], d[4], d[5], d[6] and d[7], and ends
		 * each half with 1, 2 and 3 for the three keys.
		 */
		public final static Type Kmc = new Type("KMC", new int[] { 0, 1, 4, 5,
				6, 7, 1, 2, 3 });

		private String _name;

		private int[] _diversificationMap;

		/**
		 * Unknown or null names throw IllegalArgumentException, which loadXml wraps into an
		 * XmlLoadException.
		 */
		public static Type from(String name) {
			Type theType = (Type) _nameMap.get(name);
			if (theType == null)
				throw new IllegalArgumentException("invalid type name");
			return theType;
		}

		private Type(String name, int[] diversificationMap) {
			super();
			_name = name;
			_diversificationMap = diversificationMap;
			// Every constant thus becomes findable by its toString value, which is what
			// writeObject and saveXml store.
			_nameMap.put(name, this);
		}

		int[] getDiversificationMap() {
			return _diversificationMap;
		}

		@Override
		public String toString() {
			return _name;
		}

		static {
			Cmk = new Type("CMK/xMK", new int[] { 4, 5, 6, 7, 8, 9, 1, 2, 3 });
			// Both CMK/xMK and CMK resolve to Cmk, but toString still yields CMK/xMK, so saved
			// data carries the longer name, which from also accepts.
			_nameMap.put("CMK", Cmk);
		}
	}

	/**
	 * Names the cipher transformation string that derive passes to Cryptography.encipher; from
	 * resolves a stored name back to its constant.
	 */
	public static class Transformation {
		// must be initialized before the constants below register themselves
		private static Map _nameMap = new HashMap();

		public final static Transformation DesEdeEcbNoPadding = new Transformation(
				"DESede/ECB/NoPadding");;

		public final static Transformation AesEcbNoPadding = new Transformation(
				"AES/ECB/NoPadding");

		public static Transformation from(String name) {
			Transformation algo = (Transformation) _nameMap.get(name);
			if (algo == null)
				throw new IllegalArgumentException("invalid transformation name");
			return algo;
		}

		private String _name;

		private Transformation(String name) {
			super();
			_name = name;
			_nameMap.put(name, this);
		}

		@Override
		public String toString() {
			return _name;
		}
	}

	/**
	 * Element and attribute names shared by loadXml and saveXml, so both sides use the same names.
	 */
	public interface Xml {
		final static com.melnerio.offcard.util.XmlElementName ElementName = new com.melnerio.offcard.util.XmlElementName(
				"VisaSecureChannelKeySet");

		final static String KeyDivDataAttributeName = "KeyDivData";

		final static String MasterKeyElementName = "MasterKey";

		final static String TypeAttributeName = "Type";

		final static String DerivationKeyTypeAttributeName = "DerivationKeyType";

		final static String TransformationAttributeName = "Transformation";
	}

	/**
	 * A DesEdeKey or, once an AES transformation is set or loaded, an AesKey; it is serialized by
	 * default, unlike the three transient fields below.
	 */
	private SecretKey _masterKey;

	private transient Type _masterKeyType;

	/**
	 * Field initializers do not run on deserialization, so these defaults apply only to
	 * constructed objects; readObject restores the transient values itself.
	 */
	private transient GpKeyInformation.KeyType _derivationKeyType = GpKeyInformation.KeyType.Des;

	private transient Transformation _transformation = Transformation.DesEdeEcbNoPadding;

	/**
	 * The ten bytes last passed to derive, read-only, and replaced by every derive call, including
	 * getDerivedKeySet(Bytes).
	 */
	private Bytes _keyDivData;

	/**
	 * The ten bytes given at construction or loaded from XML; unlike _keyDivData, this is what
	 * saveXml, toSourceCode and toString report.
	 */
	private Bytes _staticKeyDivData;

	/**
	 * The three derived keys stay null until derive runs, and their getters throw
	 * IllegalStateException while null.
	 */
	private DesEdeKey _scEncKey;

	private DesEdeKey _scMacKey;

	private DesEdeKey _dataEncKey;

	/**
	 * Leaves the derived keys null and the transformation at DES; derive or
	 * getDerivedKeySet(Bytes) must be called before the key getters.
	 */
	public VisaSecureChannelKeySet(Bytes keyValue, Type keyType) {
		super();
		if (keyType == null)
			throw new IllegalArgumentException("key type must not be null");
		_masterKeyType = keyType;
		_masterKey = new DesEdeKey(keyValue);
	}

	public VisaSecureChannelKeySet(Bytes keyValue, Type keyType,
			Bytes keyDivData) {
		this(keyValue, keyType, keyDivData, Transformation.DesEdeEcbNoPadding);
	}

	public VisaSecureChannelKeySet(Bytes keyValue, Type keyType,
			Bytes keyDivData, Transformation transformation) {
		super();
		if (keyType == null)
			throw new IllegalArgumentException("key type must not be null");
		// At least ten bytes are needed because map entries index up to byte 9; extra bytes are
		// dropped by getLeft(10).
		if (keyDivData.getLength() < 10)
			throw new IllegalArgumentException("key diversification data too short");
		_masterKeyType = keyType;
		_masterKey = new DesEdeKey(keyValue);
		_staticKeyDivData = keyDivData.getLeft(10).setRestriction(
				BytesReadOnlyRestriction.getInstance(true));
		// _masterKey must already be set, since an AES transformation rewraps its value as an
		// AesKey; derive comes after so it enciphers with the requested transformation.
		setTransformation(transformation);
		derive(_staticKeyDivData);
	}

	public VisaSecureChannelKeySet(Element element) throws XmlLoadException {
		super();
		loadXml(element);
	}

	public Object clone() {
		// super.clone copies references, so each mutable member is cloned again, keeping the
		// master key's actual class.
		VisaSecureChannelKeySet keySet = (VisaSecureChannelKeySet) super.clone();
		if (_masterKey instanceof AesKey)
			keySet._masterKey = (AesKey) _masterKey.clone();
		else
			keySet._masterKey = (DesEdeKey) _masterKey.clone();
		if (_keyDivData != null)
			keySet._keyDivData = (Bytes) _keyDivData.clone();
		if (_staticKeyDivData != null)
			keySet._staticKeyDivData = (Bytes) _staticKeyDivData.clone();
		if (_scEncKey != null)
			keySet._scEncKey = (DesEdeKey) _scEncKey.clone();
		if (_scMacKey != null)
			keySet._scMacKey = (DesEdeKey) _scMacKey.clone();
		if (_dataEncKey != null)
			keySet._dataEncKey = (DesEdeKey) _dataEncKey.clone();
		return keySet;
	}

	public void derive(Bytes keyDivData) {
		// Only the first ten bytes are kept, while the loop below reads the argument directly;
		// with at least ten bytes both see the same values.
		_keyDivData = keyDivData.getLeft(10).setRestriction(
				BytesReadOnlyRestriction.getInstance(true));
		int[] mapping = _masterKeyType.getDiversificationMap();
		// Block layout: bytes 0 to 5 and 8 to 13 carry the mapped data, byte 6 is F0, byte 14 is
		// 0F, and bytes 7 and 15 hold a per-key constant from map entries 6 to 8.
		Bytes derivationData = new Bytes(16);
		for (int i = 0; i < 6; ++i) {
			if (mapping[i] >= 0) {
				// A -1 entry skips the byte, leaving whatever new Bytes(16) holds at positions i
				// and i+8.
				int value = keyDivData.get(mapping[i]);
				derivationData.set(i, value);
				derivationData.set(i + 8, value);
			}
		}
		derivationData.set(6, 0xf0);
		derivationData.set(14, 0x0f);
		derivationData.set(7, mapping[6]);
		derivationData.set(15, mapping[6]);
		// The same block is enciphered three times, only bytes 7 and 15 changing between calls. No
		// IV is passed because both transformations are ECB, and the result is wrapped as a
		// DesEdeKey even under AES.
		_scEncKey = new DesEdeKey(Cryptography.getInstance().encipher(
				_transformation.toString(), _masterKey.getValue(), null,
				derivationData));
		derivationData.set(7, mapping[7]);
		derivationData.set(15, mapping[7]);
		_scMacKey = new DesEdeKey(Cryptography.getInstance().encipher(
				_transformation.toString(), _masterKey.getValue(), null,
				derivationData));
		derivationData.set(7, mapping[8]);
		derivationData.set(15, mapping[8]);
		_dataEncKey = new DesEdeKey(Cryptography.getInstance().encipher(
				_transformation.toString(), _masterKey.getValue(), null,
				derivationData));
	}

	public Bytes getDataEncKeyValue() {
		if (_dataEncKey == null)
			throw new IllegalStateException("key not yet derived");
		return _dataEncKey.getValue();
	}

	/**
	 * Builds a new set from this one's master key, type, current diversification data and
	 * transformation, so its keys are derived anew, then copies the GP attributes. The current
	 * data must be non-null with at least ten bytes.
	 */
	public IGpSecureChannelKeySet getDerivedKeySet() {
		VisaSecureChannelKeySet keySet = new VisaSecureChannelKeySet(
				getKeyValue(), getKeyType(), getKeyDivData(),
				getTransformation());
		keySet.setAid(getAid());
		keySet.setKeySetVersion(getKeySetVersion());
		keySet.setKeyIndex(getKeyIndex());
		keySet.setDerivationKeyType(getDerivationKeyType());
		if (isConfidential())
			keySet.setConfidential();
		if (isDefault())
			keySet.setDefault(true);
		keySet.setName(getName());
		return keySet;
	}

	/**
	 * Derives in place, so this object's key getters and getKeyDivData reflect the new data
	 * afterwards; the returned set holds only the three key values.
	 */
	public GpSecureChannelKeySet getDerivedKeySet(Bytes keyDivData) {
		if (keyDivData.getLength() < 10)
			throw new IllegalArgumentException("key diversification data too short");
		derive(keyDivData);
		return new GpSecureChannelKeySet(_scEncKey.getValue(),
				_scMacKey.getValue(), _dataEncKey.getValue());
	}

	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
		// Des uses the one-argument encoder overload, and any other derivation key type is passed
		// to the two-argument one.
		if (_derivationKeyType == GpKeyInformation.KeyType.Des)
			return encoder.encodeSecureChannelKeySet(this);
		else
			return encoder.encodeSecureChannelKeySet(_derivationKeyType, this);
	}

	/**
	 * Encodes exactly as getEncoded does.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
		if (_derivationKeyType == GpKeyInformation.KeyType.Des)
			return encoder.encodeSecureChannelKeySet(this);
		else
			return encoder.encodeSecureChannelKeySet(_derivationKeyType, this);
	}

	public Bytes getKeyDivData() {
		return _keyDivData;
	}

	public Type getKeyType() {
		return _masterKeyType;
	}

	public Bytes getKeyValue() {
		return _masterKey.getValue();
	}

	public Bytes getScEncKeyValue() {
		if (_scEncKey == null)
			throw new IllegalStateException("key not yet derived");
		return _scEncKey.getValue();
	}

	public Bytes getScMacKeyValue() {
		if (_scMacKey == null)
			throw new IllegalStateException("key not yet derived");
		return _scMacKey.getValue();
	}

	public Bytes getStaticKeyDivData() {
		return _staticKeyDivData;
	}

	public GpKeyInformation.KeyType getAlgorithmKeyType() {
		return _derivationKeyType;
	}

	/**
	 * Writes the same field as setDerivationKeyType, so the two accessor pairs are
	 * interchangeable.
	 */
	public void setAlgorithmKeyType(GpKeyInformation.KeyType keyType) {
		_derivationKeyType = keyType;
	}

	public GpKeyInformation.KeyType getDerivationKeyType() {
		return _derivationKeyType;
	}

	public void setDerivationKeyType(GpKeyInformation.KeyType keyType) {
		_derivationKeyType = keyType;
	}

	public Transformation getTransformation() {
		return _transformation;
	}

	/**
	 * Switching to AES rewraps the master key value as an AesKey; keys already derived change only
	 * on the next derive.
	 */
	public void setTransformation(Transformation transformation) {
		_transformation = transformation;
		if (_transformation == Transformation.AesEcbNoPadding
				&& !(_masterKey instanceof AesKey))
			_masterKey = new AesKey(_masterKey.getValue());
	}
	
	public void loadXml(Element element) throws XmlLoadException {
		// Cleared first, so loading an element without KeyDivData leaves no derived keys from
		// earlier state.
		_keyDivData = null;
		_staticKeyDivData = null;
		_scEncKey = null;
		_scMacKey = null;
		_dataEncKey = null;
		try {
			super.loadXml(element);
			// Read as hexadecimal, matching saveXml, and defaulting to the Des encoding when the
			// attribute is missing.
			int dkt = Util.Dom.getAttributeValue(element,
					Xml.DerivationKeyTypeAttributeName, 16,
					GpKeyInformation.KeyType.Des.getEncoded());
			_derivationKeyType = GpKeyInformation.KeyType.from(dkt);
			String trafoString = Util.Dom.getAttributeValue(element,
					Xml.TransformationAttributeName,
					Transformation.DesEdeEcbNoPadding.toString());
			_transformation = Transformation.from(trafoString);
			Element keyElement = Util.Dom.getElementByTagNameNsAsserted(
					element, Xml.MasterKeyElementName);
			// getAttribute yields an empty string for a missing attribute, which the length check
			// below treats as no diversification data.
			String keyDivData = keyElement
					.getAttribute(Xml.KeyDivDataAttributeName);
			_masterKeyType = Type.from(keyElement
					.getAttribute(Xml.TypeAttributeName));
			// The key class follows the loaded transformation: anything but DES yields an AesKey.
			if (_transformation == Transformation.DesEdeEcbNoPadding)
				_masterKey = new DesEdeKey(Util.Dom
						.getFirstChildElement(keyElement));
			else
				_masterKey = new AesKey(
						Util.Dom.getFirstChildElement(keyElement));
			if (keyDivData.length() > 0) {
				_staticKeyDivData = new Bytes(keyDivData)
						.setRestriction(BytesReadOnlyRestriction
								.getInstance(true));
				derive(_staticKeyDivData);
			}
		} catch (XmlLoadException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, such as an unknown type or transformation name, is wrapped with
			// this object as context.
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Must read the same values in the same order as writeObject: the type name, then the encoded
	 * derivation key type, then the transformation name.
	 */
	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		stream.defaultReadObject();
		// Type.from rejects an unknown name with IllegalArgumentException rather than an
		// IOException.
		_masterKeyType = Type.from((String) stream.readObject());
		_derivationKeyType = GpKeyInformation.KeyType
				.from(((Integer) stream.readObject()).intValue());
		_transformation = Transformation.from((String) stream.readObject());
	}

	public Element saveXml(Element parent, String namespaceUri, String prefix,
			String localName) throws XmlSaveException {
		try {
			Element element = super.saveXml(parent, namespaceUri, prefix,
					localName, Xml.ElementName);
			// Written in hexadecimal, so loadXml's radix-16 read restores it.
			element.setAttribute(Xml.DerivationKeyTypeAttributeName, Integer
					.toString(_derivationKeyType.getEncoded(), 16));
			element.setAttribute(Xml.TransformationAttributeName, _transformation
					.toString());
			Element keyElement = Util.Dom.createElementNs(element,
					namespaceUri, prefix, Xml.MasterKeyElementName);
			keyElement.setAttribute(Xml.TypeAttributeName, _masterKeyType
					.toString());
			// Only the static data is saved; data supplied later through derive is not persisted.
			if (_staticKeyDivData != null)
				keyElement.setAttribute(Xml.KeyDivDataAttributeName,
						_staticKeyDivData.toString());
			// The master key becomes the key element's child, which loadXml reads back as its
			// first child element.
			_masterKey.saveXml(keyElement, namespaceUri, prefix, null);
			element.appendChild(keyElement);
			parent.appendChild(element);
			return element;
		} catch (XmlSaveException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	/**
	 * Emits a Java statement that rebuilds this set: the two-argument constructor without static
	 * diversification data, otherwise the three-argument one, then setters for non-default
	 * settings, followed by the base class fragment.
	 */
	public void toSourceCode(ICodeGenerationContext context) {
		String keyClassName = context.addImport(VisaSecureChannelKeySet.class);
		String typeClassName = context.addImport(Type.class);
		StringBuffer sb = new StringBuffer();
		sb.append(keyClassName).append(" ").append(context.getVariable())
				.append(" = new ").append(keyClassName).append("(\r\n");
		sb.append(context.getIndent(1)).append(
				_masterKey.getValue().toSourceCode(context)).append(",\r\n");
		sb.append(context.getIndent(1)).append(typeClassName).append(".").append(Util.getStaticFieldName(_masterKeyType));
		if (_staticKeyDivData != null) {
			sb.append(",\r\n");
			sb.append(context.getIndent(1)).append(
					_staticKeyDivData.toSourceCode(context));
		}
		sb.append(");\r\n");
		// Only Aes is emitted; any other non-Des derivation key type is not written.
		if (getDerivationKeyType() == GpKeyInformation.KeyType.Aes)
			sb.append(context.getVariable()).append(".setDerivationKeyType(")
					.append(context.addImport(GpKeyInformation.KeyType.class))
					.append(".Aes);\r\n");
		// The three-argument constructor uses DES, so AES is applied afterwards through
		// setTransformation.
		if (getTransformation() == Transformation.AesEcbNoPadding)
			sb.append(context.getVariable()).append(".setTransformation(")
					.append(context.addImport(Transformation.class))
					.append(".AesEcbNoPadding);\r\n");
		context.addCodeFragment(sb.toString());
		super.toSourceCode(context);
	}

	public String toString() {
		// Confidential sets print only the base information, leaving out the master key and
		// diversification data.
		if (isConfidential())
			return super.toString();
		StringBuffer sb = new StringBuffer(
				"Secure channel master key set\r\n").append(super.toString());
		sb.append("Master key type: ").append(_masterKeyType.toString())
				.append("\r\n");
		sb.append("Master key:").append(
				Util.indent(_masterKey.toString(), " "));
		if (_staticKeyDivData != null)
			sb.append("Key div data: ").append(_staticKeyDivData.toString())
					.append("\r\n");
		sb.append("Transformation: ").append(_transformation.toString())
				.append("\r\n");
		sb.append("Derivation key type: ").append(
				_derivationKeyType.toString()).append("\r\n");
		return sb.toString();
	}

	/**
	 * The three transient fields are written by hand as the type name, the encoded key type and
	 * the transformation name; readObject restores them through Type.from, KeyType.from and
	 * Transformation.from.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		stream.writeObject(_masterKeyType.toString());
		// Boxed as Integer because readObject casts the value it reads back to Integer.
		stream.writeObject(new Integer(_derivationKeyType.getEncoded()));
		stream.writeObject(_transformation.toString());
	}
}
