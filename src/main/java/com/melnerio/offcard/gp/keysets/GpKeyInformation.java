package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * A Java class representation of the GP key information (tags 'E0','C0'). E.g.
 * for the output of security domain's GET DATA (key information template)
 * request.
 */
public class GpKeyInformation {

	/**
	 * The interface provides constants for the XML schema representation of
	 * class GpKeyInformation.
	 */
	public interface Xml {

		/**
		 * The name of the element representing the class.
		 */
		String ElementName = "GpKeyInformation";
	}

	/**
	 * Helper class for storing information of a key component.
	 */
	public static class KeyComponentInformation {

		/**
		 * The interface provides constants for the XML schema representation of
		 * class KeyComponentInformation.
		 */
		public interface Xml {

			/**
			 * The name of the element representing the class.
			 */
			String ElementName = "KeyComponent";

			/**
			 * The name of the attribute representing the Type of the key.
			 */
			String TypeAttributeName = "Type";

			/**
			 * The name of the attribute representing the Length of the key.
			 */
			String LengthAttributeName = "Length";
		}

		private KeyType _type;
		private int _length;

		/**
		 * The type code goes through KeyType.from, so an unregistered code still yields a non-null
		 * type and registers a new reserved type as a side effect.
		 */
		public KeyComponentInformation(int type, int length) {
			_type = KeyType.from(type);
			_length = length;
		}

		/**
		 * Returns the length of the key component.
		 * 
		 * @return the length of the key component.
		 */
		public int getLength() {
			return _length;
		}

		/**
		 * Returns the type of the key component.
		 * 
		 * @return the type of the key component.
		 */
		public KeyType getType() {
			return _type;
		}

		/**
		 * Saves relevant attributes to the given xml node.
		 * 
		 * @param parent
		 *            The parent node to add XML functionality.
		 * @param namespaceUri
		 *            An optional namespace Uri.
		 * @param namespacePrefix
		 *            An optional namespace prefix.
		 * @param elementName
		 *            An optional element name.
		 * @return The configured Xml element.
		 * @throws XmlSaveException
		 *             Will be thrown on errors that occurred during
		 *             serialization.
		 */
		public Element saveXml(Element parent, String namespaceUri,
				String namespacePrefix, String elementName)
				throws XmlSaveException {
			Element result = Util.Dom.createElementNs(parent, namespaceUri,
					namespacePrefix, Util.assign(elementName, Xml.ElementName));
			// Written as the type's display name, which KeyType.from(String) maps back to a
			// registered instance; the numeric code is not written.
			result.setAttribute(Xml.TypeAttributeName, _type.toString());
			// Decimal, unlike the hex identifier and version attributes on the Key and KeySet
			// elements.
			result.setAttribute(Xml.LengthAttributeName, String.valueOf(_length));
			parent.appendChild(result);
			return result;
		}
	}

	/**
	 * Helper class for storing information on one key.
	 */
	public static class KeyInformation {

		/**
		 * The interface provides constants for the XML schema representation of
		 * class KeyInformation.
		 */
		public interface Xml {

			/**
			 * The name of the element representing the class.
			 */
			String ElementName = "Key";

			/**
			 * The name of the attribute representing the identifier of the key.
			 */
			String IdentifierAttributeName = "Identifier";
		}

		private int _keyIndex;
		private int _keySetVersion;
		private List _components = new ArrayList(3);

		/**
		 * Only a 'C0' entry is accepted. Byte 0 is the key index, byte 1 the key set version, then
		 * one (type, length) byte pair per component. E.g. 01 20 88 10 gives index 1, version 0x20
		 * and one component with type byte '88' and length 16.
		 */
		public KeyInformation(Tlv keyInfo) {
			if (!KeyInformationTag.equals(keyInfo.getTag()))
				throw new IllegalArgumentException("invalid key information tag");
			Bytes info = keyInfo.getValue();
			_keyIndex = info.get(0);
			_keySetVersion = info.get(1);
			// The bound i < length - 1 requires both bytes of a pair, so a trailing odd byte is
			// ignored; a value of exactly two bytes records no components.
			for (int i = 2; i < info.getLength() - 1; i = i + 2)
				_components.add(new KeyComponentInformation(info.get(i),
						info.get(i + 1)));
		}

		/**
		 * Returns the information of the key-components of the key.
		 * 
		 * @return the information of the key-components of the key.
		 */
		public KeyComponentInformation[] getKeyComponentInformation() {
			return (KeyComponentInformation[]) _components
					.toArray(new KeyComponentInformation[_components.size()]);
		}

		/**
		 * Returns the key index.
		 * 
		 * @return the key index.
		 */
		public int getKeyIndex() {
			return _keyIndex;
		}

		/**
		 * Returns the key set version.
		 * 
		 * @return the key set version.
		 */
		public int getKeySetVersion() {
			return _keySetVersion;
		}

		/**
		 * Saves relevant attributes to the given xml node.
		 * 
		 * @param parent
		 *            The parent node to add XML functionality.
		 * @param namespaceUri
		 *            An optional namespace Uri.
		 * @param namespacePrefix
		 *            An optional namespace prefix.
		 * @param elementName
		 *            An optional element name.
		 * @return The configured Xml element.
		 * @throws XmlSaveException
		 *             Will be thrown on errors that occurred during
		 *             serialization.
		 */
		public Element saveXml(Element parent, String namespaceUri,
				String namespacePrefix, String elementName)
				throws XmlSaveException {
			Element result = Util.Dom.createElementNs(parent, namespaceUri,
					namespacePrefix, Util
							.assign(elementName, Xml.ElementName));
			// The key set version is not written here; the enclosing KeySet element carries it.
			result.setAttribute(Xml.IdentifierAttributeName, Util
					.byteToHexString(_keyIndex));
			KeyComponentInformation[] keyComponents = getKeyComponentInformation();
			for (int i = 0; i < keyComponents.length; i++)
				keyComponents[i].saveXml(result, namespaceUri, namespacePrefix,
						null);
			parent.appendChild(result);
			return result;
		}
	}

	/**
	 * Helper class for key set information.
	 */
	public static class KeySetInformation {

		/**
		 * The interface provides constants for the XML schema representation of
		 * class KeySetInformation.
		 */
		public interface Xml {

			/**
			 * The name of the element representing the class.
			 */
			String ElementName = "KeySet";

			/**
			 * The name of the attribute representing the version of the key
			 * set.
			 */
			String VersionAttributeName = "Version";
		}

		private int _keySetVersion;
		/**
		 * Keyed by key index, so getKeyInformation() and the XML output list keys in ascending
		 * index order.
		 */
		private Map _keys = new TreeMap();

		public KeySetInformation(int keySetVersion) {
			_keySetVersion = keySetVersion;
		}

		/**
		 * Adds information of a desired "KeyInformation" object.
		 * 
		 * @param keyInformation
		 *            Information of a desired "KeyInformation" object.
		 */
		public void addKeyInformation(KeyInformation keyInformation) {
			// A later key with the same index replaces the earlier one.
			_keys.put(new Integer(keyInformation.getKeyIndex()), keyInformation);
		}

		/**
		 * Returns all key information objects in the key set.
		 * 
		 * @return All key information objects in the key set.
		 */
		public KeyInformation[] getKeyInformation() {
			Collection c = _keys.values();
			return (KeyInformation[]) c.toArray(new KeyInformation[c.size()]);
		}

		/**
		 * Returns the key information for a specified key index.
		 * 
		 * @param keyIndex
		 *            The wanted key index, used for information lookup.
		 * @return The information found for the specified key index.
		 */
		public KeyInformation getKeyInformation(int keyIndex) {
			// null when no key with this index was added.
			return (KeyInformation) _keys.get(new Integer(keyIndex));
		}

		/**
		 * Returns the key set version the object refers to.
		 * 
		 * @return The key set version the object refers to.
		 */
		public int getKeySetVersion() {
			return _keySetVersion;
		}

		/**
		 * Saves relevant attributes to the given xml node.
		 * 
		 * @param parent
		 *            The parent node to add XML functionality.
		 * @param namespaceUri
		 *            An optional namespace Uri.
		 * @param namespacePrefix
		 *            An optional namespace prefix.
		 * @param elementName
		 *            An optional element name.
		 * @return The configured Xml element.
		 * @throws XmlSaveException
		 *             Will be thrown on errors that occurred during
		 *             serialization.
		 */
		public Element saveXml(Element parent, String namespaceUri,
				String namespacePrefix, String elementName)
				throws XmlSaveException {
			Element result = Util.Dom.createElementNs(parent, namespaceUri,
					namespacePrefix, Util
							.assign(elementName, Xml.ElementName));
			result.setAttribute(Xml.VersionAttributeName, Util
					.byteToHexString(_keySetVersion));
			KeyInformation[] keyInformation = getKeyInformation();
			for (int i = 0; i < keyInformation.length; i++)
				keyInformation[i].saveXml(result, namespaceUri, namespacePrefix,
						null);
			parent.appendChild(result);
			return result;
		}
	}

	/**
	 * Key type code with its display name and, where set, the cipher names for encryption and
	 * check values. Every instance registers itself in _types under its code.
	 */
	public static class KeyType implements Serializable {

		private static final long serialVersionUID = 5081713315546297068L;

		// Registry of all known key types; must be initialized before the
		// constants below register themselves.
		private static Map _types = new TreeMap();
		
		/**
		 * The algorithm names are declared further down. The qualified form avoids the illegal
		 * forward reference by simple name, and the values are non-null here only because they are
		 * compile-time constant strings, which are inlined; computed values would still be null at
		 * this point.
		 */
		public static final KeyType Des = new KeyType(
				0x80,
				"DES (ECB/CBC) implicitly known '80'",
				GpKeyInformation.KeyType.DesEcbIso1,
				GpKeyInformation.KeyType.DesEcbIso1);
		public static final KeyType TripleDes = new KeyType(
				0x81,
				"Triple DES '81'",
				GpKeyInformation.KeyType.DesEcbIso1,
				GpKeyInformation.KeyType.DesEcbIso1);
		public static final KeyType TripleDesCbc = new KeyType(
				0x82,
				"Triple DES in CBC mode '82'",
				GpKeyInformation.KeyType.DesEcbIso1,
				GpKeyInformation.KeyType.DesEcbIso1);
		public static final KeyType DesEcb = new KeyType(
				0x83,
				"DES in ECB mode '83'",
				GpKeyInformation.KeyType.DesEcbIso1,
				GpKeyInformation.KeyType.DesEcbIso1);
		public static final KeyType DesCbc = new KeyType(
				0x84,
				"DES in CBC mode '84'",
				GpKeyInformation.KeyType.DesEcbIso1,
				GpKeyInformation.KeyType.DesEcbIso1);
		public static final KeyType PskTls = new KeyType(
				0x85,
				"Pre-Shared Key for Transport Layer Security '85'",
				GpKeyInformation.KeyType.DesEcbIso1,
				GpKeyInformation.KeyType.DesEcbIso1);
		public static final KeyType Aes = new KeyType(
				0x88,
				"AES (16, 24, or 32 long keys) '88'",
				GpKeyInformation.KeyType.DesEcbIso1,
				GpKeyInformation.KeyType.AesEcbIso1);
		/**
		 * From here on several types have no encryption or check algorithm, and their getters
		 * return null.
		 */
		public static final KeyType HmacSha1 = new KeyType(
				0x90,
				"HMAC-SHA1 – length of HMAC is implicitly known '90'", null,
				null);
		public static final KeyType HmacSha1_160 = new KeyType(
				0x91,
				"HMAC-SHA1-160 – length of HMAC is 160 bits '91'",
				null, null);
		public static final KeyType RsaPublicExponent = new KeyType(
				0xA0,
				"RSA Public Key - public exponent e component (clear text) 'A0'",
				null, null);
		public static final KeyType RsaPublicModulus = new KeyType(
				0xA1,
				"RSA Public Key - modulus N component (clear text) 'A1'",
				null, null);
		public static final KeyType RsaPrivateModulus = new KeyType(
				0xA2,
				"RSA Private Key - modulus N component 'A2'",
				GpKeyInformation.KeyType.DesEcbIso2, null);
		public static final KeyType RsaPrivateExponent = new KeyType(
				0xA3,
				"RSA Private Key - private exponent d component 'A3'",
				GpKeyInformation.KeyType.DesEcbIso2, null);
		public static final KeyType RsaPrivatePrimeP = new KeyType(
				0xA4,
				"RSA Private Key - Chinese Remainder P component 'A4'",
				GpKeyInformation.KeyType.DesEcbIso2, null);
		public static final KeyType RsaPrivatePrimeQ = new KeyType(
				0xA5,
				"RSA Private Key - Chinese Remainder Q component 'A5'",
				GpKeyInformation.KeyType.DesEcbIso2, null);
		public static final KeyType RsaPrivateInverseQ = new KeyType(
				0xA6,
				"RSA Private Key - Chinese Remainder PQ component ( q-1 mod p ) 'A6'",
				GpKeyInformation.KeyType.DesEcbIso2, null);
		public static final KeyType RsaPrivatePrimeExponentDP = new KeyType(
				0xA7,
				"RSA Private Key - Chinese Remainder DP1 component ( d mod (p-1) ) 'A7'",
				GpKeyInformation.KeyType.DesEcbIso2, null);
		public static final KeyType RsaPrivatePrimeExponentDQ = new KeyType(
				0xA8,
				"RSA Private Key - Chinese Remainder DQ1 component ( d mod (q-1) ) 'A8'",
				GpKeyInformation.KeyType.DesEcbIso2, null);
		public static final KeyType EccPublicKey = new KeyType(0xB0,
				"ECC public key 'B0'", null, null);
		public static final KeyType EccPrivateKey = new KeyType(0xB1,
				"ECC private key 'B1'",
				GpKeyInformation.KeyType.DesEcbIso1, null);
		public static final KeyType EccFieldParameterP = new KeyType(
				0xB2,
				"ECC field parameter P (field specification) 'B2'",
				null, null);
		public static final KeyType EccFieldParameterA = new KeyType(
				0xB3,
				"ECC field parameter A (first coefficient) 'B3'",
				null, null);
		public static final KeyType EccFieldParameterB = new KeyType(
				0xB4,
				"ECC field parameter B (second coefficient) 'B4'",
				null, null);
		public static final KeyType EccFieldParameterG = new KeyType(
				0xB5,
				"ECC field parameter G (generator) 'B5'",
				null, null);
		public static final KeyType EccFieldParameterN = new KeyType(
				0xB6,
				"ECC field parameter N (order of generator) 'B6'",
				null, null);
		public static final KeyType EccFieldParameterK = new KeyType(
				0xB7,
				"ECC field parameter k (cofactor of order of generator) 'B7'",
				null, null);
		public static final KeyType KeyParameterReference = new KeyType(
				0xF0, "Key parameter reference 'F0'", null,
				null);

		/**
		 * Returns the registered instance for a code. An unknown code gets a new reserved-name
		 * instance, which its constructor registers, so later calls and getKeyTypes() include it.
		 */
		public static KeyType from(int type) {
			KeyType result = (KeyType) _types.get(new Integer(type));
			if (result != null)
				return result;
			return new KeyType(type);
		}

		/**
		 * Linear search by exact display name; null on no match. A reserved type is found only
		 * after it has been created through from(int) or a constructor.
		 */
		public static KeyType from(String typeName) {
			KeyType result = null;
			Collection values = _types.values();
			Iterator iterator = values.iterator();
			while (iterator.hasNext()) {
				result = (KeyType) iterator.next();
				if (result.toString().equals(typeName))
					return result;
			}
			return null;
		}

		/**
		 * Ascending by code, because _types is a TreeMap keyed by Integer.
		 */
		public static KeyType[] getKeyTypes() {
			Collection types = _types.values();
			return (KeyType[]) types.toArray(new KeyType[types.size()]);
		}

		/**
		 * These must stay compile-time constants: the key type constants above read them before
		 * this point in static initialization.
		 */
		private static final String DesEcbIso1 = "DESede/ECB/ISO9797-1M1Padding";
		private static final String DesEcbIso2 = "DESede/ECB/ISO9797-1M2Padding";
		private static final String AesEcbIso1 = "AES/ECB/ISO9797-1M1Padding";

		private String _name;

		private int _type;

		private String _encAlgo;

		private String _checkAlgo;

		/**
		 * Picks the reserved name from the code range: below 0x80 private use, 0x80 to 0x9F
		 * symmetric, 0xA0 and above asymmetric. E.g. 0x99 falls in the symmetric range. The
		 * encryption and check algorithms stay null.
		 */
		public KeyType(int type) {
			_type = type;
			StringBuffer name = new StringBuffer();
			if (type < 0x80)
				name.append("RFU private use type '");
			else if (type < 0xA0)
				name.append("RFU symmetric algorithm type '");
			else
				name.append("RFU asymmetric algorithm type '");
			name.append(new Bytes(1).assign(type).toString()).append("'");
			_name = name.toString();
			_types.put(new Integer(type), this);
		}

		public KeyType(int type, String name, String encAlgo, String checkAlgo) {
			_name = name;
			_type = type;
			_encAlgo = encAlgo;
			_checkAlgo = checkAlgo;
			// Registering under an existing code replaces that entry, so building a type with a
			// constant's code makes from(int) return the new instance from then on.
			_types.put(new Integer(type), this);
		}

		public String getCheckAlgorithm() {
			return _checkAlgo;
		}

		public int getEncoded() {
			return _type;
		}

		public String getEncrytionAlgorithm() {
			return _encAlgo;
		}

		public String toString() {
			return _name;
		}

		/**
		 * Emits a call to the four-argument constructor in its parameter order: code (in decimal),
		 * name, encryption algorithm, check algorithm. The class name is the one the context
		 * returns for the import.
		 */
		public String toSourceCode(ICodeGenerationContext context) {
			String className = context.addImport(getClass());
			StringBuffer sb = new StringBuffer();
			sb.append("new ").append(className).append("(");
			sb.append(getEncoded()).append(", ");
			// The name and the algorithm names are emitted as string literals; a missing algorithm as
			// null.
			sb.append('"').append(toString()).append("\", ");
			sb.append(getEncrytionAlgorithm() != null ? '"' + getEncrytionAlgorithm() + '"' : "null").append(", ");
			sb.append(getCheckAlgorithm() != null ? '"' + getCheckAlgorithm() + '"' : "null");
			sb.append(")");
			return sb.toString();
		}
	}

	private static final Tag KeyInformationTemplateTag = new Tag("E0");

	private static final Tag KeyInformationTag = new Tag("C0");

	private Bytes _data = null;

	private Map _keySetInfos = new TreeMap();

	/**
	 * Takes the template's value, i.e. the sequence of 'C0' entries without the outer 'E0' tag and
	 * length.
	 */
	public GpKeyInformation(Bytes data) {
		this.assign(data);
	}

	/**
	 * Parses the passed TLV, and extracts necessary key information.
	 */
	public GpKeyInformation(Tlv data) {
		// Only an 'E0' template is accepted; its value is then parsed exactly like the Bytes
		// constructor's argument.
		if (!KeyInformationTemplateTag.equals(data.getTag()))
			throw new IllegalArgumentException(
					"invalid key information template tag");
		this.assign(data.getValue());
	}

	/**
	 * Every TLV must be a 'C0' entry, or KeyInformation throws IllegalArgumentException. Keys are
	 * grouped into one KeySetInformation per key set version, created the first time that version
	 * appears. Because _keySetInfos is a TreeMap, key sets come out in ascending version order.
	 */
	private void assign(Bytes data) {
		_data = data;
		Tlv[] tlvs = Tlv.createTlvs(data);
		for (int i = 0; i < tlvs.length; i++) {
			KeyInformation keyInfo = new KeyInformation(tlvs[i]);
			Integer ksv = new Integer(keyInfo.getKeySetVersion());
			KeySetInformation keySetInfo = (KeySetInformation) _keySetInfos
					.get(ksv);
			if (keySetInfo == null) {
				keySetInfo = new KeySetInformation(keyInfo.getKeySetVersion());
				_keySetInfos.put(ksv, keySetInfo);
			}
			keySetInfo.addKeyInformation(keyInfo);
		}
	}

	/**
	 * Returns informations on the key sets of the GpKeyInformation.
	 * 
	 * @return Informations on the key sets of the GpKeyInformation.
	 */
	public KeySetInformation[] getKeySetInformation() {
		Collection c = _keySetInfos.values();
		return (KeySetInformation[]) c
				.toArray(new KeySetInformation[c.size()]);
	}

	/**
	 * Returns information for a particular key set of the GpKeyInformation.
	 * 
	 * @param keySetVersion
	 *            The wanted key set versions, of which the key infos will be
	 *            returned.
	 * @return Information for the key set of the GpKeyInformation, specified
	 *         with keySetVersion.
	 */
	public KeySetInformation getKeySetInformation(int keySetVersion) {
		// null for a version that had no keys.
		return (KeySetInformation) _keySetInfos
				.get(new Integer(keySetVersion));
	}

	/**
	 * Saves relevant attributes to the given xml node.
	 * 
	 * @param parent
	 *            The parent node to add XML functionality.
	 * @param namespaceUri
	 *            An optional namespace Uri.
	 * @param namespacePrefix
	 *            An optional namespace prefix.
	 * @param elementName
	 *            An optional element name.
	 * @return The configured Xml element.
	 * @throws XmlSaveException
	 *             Will be thrown on errors that occurred during serialization.
	 */
	public Element saveXml(Element parent, String namespaceUri,
			String namespacePrefix, String elementName)
			throws XmlSaveException {
		Element result = Util.Dom.createElementNs(parent, namespaceUri,
				namespacePrefix, Util.assign(elementName, Xml.ElementName));
		KeySetInformation[] keyInformation = getKeySetInformation();
		for (int i = 0; i < keyInformation.length; i++)
			keyInformation[i].saveXml(result, namespaceUri, namespacePrefix,
					null);
		parent.appendChild(result);
		return result;
	}

	/**
	 * Renders the stored value bytes, which lack the 'E0' tag and length when built from a Tlv.
	 */
	public String toString() {
		return _data.toString();
	}
}
