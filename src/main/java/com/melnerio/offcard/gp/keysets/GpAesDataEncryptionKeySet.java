package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * The class implements a GlobalPlatform AES data encyption key set.
 * 
 */
public class GpAesDataEncryptionKeySet extends GpKeySet implements IGpDataEncryptionKeySet {

	/**
	 * The interface {@link Xml} declares XML element names needed for loading and saving
	 * this class.
	 */
	public interface Xml {

		/**
		 * The root element name.
		 */
		static final XmlElementName ElementName = new XmlElementName("GpAesDataEncryptionKeySet");
		
		/**
		 * The data encryption key element name.
		 */
		static final String DataEncryptionKeyElementName = "DataEncryptionKey";
	}

	/**
	 * Fixed so that serialized instances stay readable while the field layout stays the same.
	 */
	private static final long serialVersionUID = 2305539159132528717L;

	/**
	 * The data encryption key.
	 *
	 */
	AesKey _dataEncryptionKey;

	/**
	 * Creates a key set from an XML element.
	 * 
	 * @param element The XML element.
	 * @throws XmlLoadException The key set cannot be loaded form the xml element.
	 */
	public GpAesDataEncryptionKeySet(Element element) throws XmlLoadException {
		loadXml(element);
	}

	/**
	 * Creates an instance with the given keys.
	 * 
	 * @param keyValue A data encryption key value.
	 */
	public GpAesDataEncryptionKeySet(Bytes keyValue) {
		_dataEncryptionKey = new AesKey(keyValue);
	}
	
	/**
	 * Creates a copy of this {@link GpAesDataEncryptionKeySet} with a cloned key. 
	 * 
	 * @return The copy of the object.
	 */
	public Object clone() {
		GpAesDataEncryptionKeySet keySet = (GpAesDataEncryptionKeySet)super.clone();
		// Gives the copy its own AesKey; super.clone alone would leave both objects sharing one
		// key object.
		keySet._dataEncryptionKey = (AesKey)_dataEncryptionKey.clone();
		return keySet;		
	}

	/**
	 * Encrypts data to be stored in a secure domain.
	 * <p>
	 * The data encryption algorithm is "AES/CBC/ISO9797-1M1Padding".
	 * 
	 * @param data The plain data.
	 * @return The encrypted data.
	 */
	public Bytes encryptData(Bytes data) {
		// The algorithm comes from an overridable method, so overriding
		// getDefaultDataEncryptionAlgorithm changes this overload too.
		String algorithm = getDefaultDataEncryptionAlgorithm();
		return Cryptography.getInstance().encipher(algorithm, _dataEncryptionKey.getValue(), null, data);
	}
	
	/**
	 * Encrypts data to be stored in a secure domain. 
	 * <p>
	 * The default data encryption algorithm is "AES/CBC/ISO9797-1M1Padding". 
	 * 
	 * @param algorithm The data encryption algorithm.
	 * @param data A block of data. 
	 * @return The encrypted data.
	 */
	public Bytes encryptData(String algorithm, Bytes data) {
		// The algorithm name is passed to the provider as given, with the same key and no IV
		// value.
		return Cryptography.getInstance().encipher(algorithm, _dataEncryptionKey.getValue(), null, data);
	}	

	/**
	 * Encodes this key set with the given encoder.
	 * 
	 * @param encoder The key encoding.
	 * @return The encoded keys.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
		return encoder.encodeAesDataEncryptionKeySet(this);
	}

	/**
	 * Encodes this key set with the given encoder. No chaining must be considered.
	 * 
	 * @param encoder The key encoding.
	 * @return The encoded keys.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
		// Same call as getEncoded; this class has a single encoding.
		return encoder.encodeAesDataEncryptionKeySet(this);
	}
	
	/**
	 * Returns the data encryption algorithm.
	 * 
	 * @return The data encryption algorithm.
	 */
	public String getDefaultDataEncryptionAlgorithm() {
		// ISO 9797-1 padding method 1 adds zeros only up to the next 16-byte AES block and nothing
		// when the data is already aligned. A 16-byte key therefore encrypts to 16 bytes, and 20
		// bytes of data to 32. Trailing zero bytes in the plain data cannot be told apart from
		// padding.
		return "AES/CBC/ISO9797-1M1Padding";
	}

	/**
	 * Returns the AES data encryption key.
	 * 
	 * @return The data encryption key.
	 */
	public Bytes getKeyValue() {
		return _dataEncryptionKey.getValue();
	}	

	/**
	 * Loads the key set from its XML representation.
	 * 
	 * @param element The XML element.
	 * @throws XmlLoadException Cannot load the xml element.
	 */
	public void loadXml(Element element) throws XmlLoadException {
		try {
			// Base key set fields are read first, from the same element.
			super.loadXml(element);
			// load the data encrytion key
			Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.DataEncryptionKeyElementName);
			// The key is the first child element inside DataEncryptionKey, matching what saveXml
			// writes with a null name.
			Element child = Util.Dom.getFirstChildElement(keyElement);
			_dataEncryptionKey = new AesKey(child);
		}
		catch (XmlLoadException xle) {
			// XmlLoadException passes through; other exceptions are wrapped with this object as
			// context.
			throw xle;
		}
		catch (Exception e)  {
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Saves this object as child of the given wrapper element.
	 * 
	 * @param parent The wrapper element.
	 * @param ns The xml namespace.
	 * @param prefix The namespace prefix.
	 * @param name The local element name.
	 * @return The created xml element.
	 * @throws XmlSaveException Unable to save the element.
	 */
	public Element saveXml(
		Element parent,
		String ns,
		String prefix, 
		String name) throws XmlSaveException {

		try {
			Element element = super.saveXml(parent, ns, prefix, name, Xml.ElementName);
			// data encryption key
			Element keyElement = Util.Dom.createElementNs(element, ns, prefix, Xml.DataEncryptionKeyElementName);
			_dataEncryptionKey.saveXml(keyElement, ns, prefix, null);
			element.appendChild(keyElement);
			parent.appendChild(element);
			return element;
		}
		catch(XmlSaveException xse) {
			throw xse;
		}
		catch(Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	/**
	 * Generates source code.
	 * 
	 * @param context contains context information used to generate source code.
	 */
	public void toSourceCode(ICodeGenerationContext context) {
		String typeName = context.addImport(this.getClass());
		StringBuffer sb = new StringBuffer();
		sb.append(typeName).append(" ").append(context.getVariable()).append(" = new ").append(typeName);
		sb.append("(\r\n");		
		// The generated source contains the data encryption key value as a literal.
		sb.append(context.getIndent(1)).append(_dataEncryptionKey.getValue().toSourceCode(context)).append(");\r\n");		
		context.addCodeFragment(sb.toString());		
		super.toSourceCode(context);
	}

	/**
	 * Returns a string describing the object.
	 * 
	 * @return The object as string.
	 */
	public String toString() {
		// A confidential key set prints only the base description, never the key.
		if (isConfidential())
			return super.toString();
		else {
			StringBuffer sb = new StringBuffer("GlobalPlatform AES data encryption key set\r\n").append(super.toString());
			sb.append("Data encryption key:").append(Util.indent(_dataEncryptionKey.toString(), " "));
			return sb.toString();
		}
	}
}
