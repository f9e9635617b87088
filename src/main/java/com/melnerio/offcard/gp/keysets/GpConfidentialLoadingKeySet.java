package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.CryptoProviderException;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * The class implements a GlobalPlatform confidential loading key set.
 * 
 */
public class GpConfidentialLoadingKeySet extends GpKeySet implements IGpConfidentialLoadingKeySet {

	/**
	 * The interface {@link Xml} declares XMl element names needed for loading and saving
	 * this class.
	 */
	public interface Xml {

		/**
		 * The root element name.
		 */
		static final XmlElementName ElementName = new XmlElementName("GpConfidentialLoadingKeySet");

		/**
		 * The confidential loading key element name.
		 */
		static final String ConfidentialLoadingKeyElementName = "ConfidentialLoadingKey";
	}

	/**
	 * Fixed so that serialized instances stay readable while the field layout stays the same.
	 */
	private static final long serialVersionUID = -8105998686759451664L;

	/**
	 * A confidential loading key.
	 * 
	 */
	DesEdeKey _confidentialLoadingKey;

	/**
	 * Creates a key set from an XML element.
	 * 
	 * @param element The XML element.
	 * @throws XmlLoadException Cannot load the key set from the XML element.
	 */
	public GpConfidentialLoadingKeySet(Element element) throws XmlLoadException {
		// Runs the overriding loadXml, so base key set data is read before the DESede key.
		loadXml(element);
	}

	/**
	 * Creates an instance with the given confidential loading key.
	 * 
	 * @param keyValue The confidential loading key.
	 */
	public GpConfidentialLoadingKeySet(Bytes keyValue) {
		_confidentialLoadingKey = new DesEdeKey(keyValue);
	}

	/**
	 * Creates a copy of this {@link GpConfidentialLoadingKeySet} with a cloned key. 
	 * 
	 * @return The copy of the object.
	 */
	public Object clone() {
		GpConfidentialLoadingKeySet keySet = (GpConfidentialLoadingKeySet)super.clone();
		// Without this reassignment, the copy made by super.clone would share the DesEdeKey object
		// with the original.
		keySet._confidentialLoadingKey = (DesEdeKey)_confidentialLoadingKey.clone();

		return keySet;		
	}

	/**
	 * Encrypts a load file data block only.
	 * <p>
	 * If a confidential card content transmission is wanted the load file data block must be
	 * replaced with an encrypted version. For computing the C-MAC the plain data block is
	 * necessary.
	 * <p>
	 * The digest in the load file must be computed by using the plain load file, i.e.
	 * before you can compute the digest you must compute the C-MAC on the plain load
	 * file and then exchange the data block with the encrypted one.
	 * 
	 * @param loadFileDataBlock The plain load file data block.
	 * @return The encrypted load file data block.
	 */
	public Bytes encipherLoadFileDataBlock(Bytes loadFileDataBlock) {			
		// ISO 9797-1 padding method 2 always appends 0x80 and then zeros up to the 8-byte DESede
		// block. For example, 20 bytes become 24, and an already aligned 16 bytes also become 24.
		// No IV value is passed to the provider.
		return Cryptography.getInstance().encipher("DESede/CBC/ISO9797-1M2Padding", _confidentialLoadingKey.getValue(), null, loadFileDataBlock);		
	}

	/**
	 * Encrypts the load file data block contained in the given load file.
	 * <p>
	 * If a confidential card content transmission is wanted the plain data block must be
	 * replaced with the encrypted one. For computing the C-MAC the plain data block is
	 * necessary.
	 * <p>
	 * The digest in the load file must be computed by using the plain load file, i.e.
	 * before you can compute the digest you must compute the C-MAC on the plain load
	 * file and then exchange the data block with the encrypted one.
	 * 
	 * @param loadFile The plain load file.
	 * @return The load file with encrypted data block.
	 */
	public Bytes encipherLoadFile(Bytes loadFile) {
		try {
			ConstructedTlv loadFileTlv = new ConstructedTlv();
			// The load file is taken as a bare sequence of top-level TLVs with no enclosing tag.
			loadFileTlv.setValue(loadFile);
			// replace the load file data block (C4) with its encrypted form (D4)
			Tlv loadFileDataBlockTlv = loadFileTlv.findChild("C4", false);
			// Only the C4 value is encrypted; the D4 element gets a new length matching the padded
			// ciphertext.
			Bytes confidentialLoadFileDataBlock = encipherLoadFileDataBlock(loadFileDataBlockTlv.getValue());
			loadFileTlv.replaceChild(loadFileDataBlockTlv, Tlv.create("D4", confidentialLoadFileDataBlock));			
			// Returning just the value keeps the input's shape, a sequence of TLVs without an
			// outer tag.
			return loadFileTlv.getValue().toBytes();
		}
		catch (CryptoProviderException cpe) {
			// Must precede the generic catch, which would otherwise turn provider errors into
			// IllegalArgumentException.
			throw cpe;
		}
		catch (Exception e) {
			// Parse or replace failures become IllegalArgumentException with only the original
			// message, and the cause is dropped.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Encodes this key set with the given encoder.
	 * 
	 * @param encoder The key encoding.
	 * @return The encoded keys.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
		return encoder.encodeConfidentialLoadingKeySet(this);
	}

	/**
	 * Encodes this key set with the given encoder. No chaining must be considered.
	 * 
	 * @param encoder The key encoding.
	 * @return The encoded keys.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
		// Same call as getEncoded; chaining makes no difference for this key set.
		return encoder.encodeConfidentialLoadingKeySet(this);
	}

	/**
	 * Returns the DES confidential loading key.
	 * 
	 * @return The confidential loading key.
	 */
	public Bytes getKeyValue() {
		return _confidentialLoadingKey.getValue();
	}	

	/**
	 * Loads the key set from its XML representation.
	 * 
	 * @param element The XML element.
	 * @throws XmlLoadException Unable to load the xml element.
	 */
	public void loadXml(Element element) throws XmlLoadException {
		try  {
			// Base key set fields come first, from the same element.
			super.loadXml(element);
			// load the confidential loading key
			Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.ConfidentialLoadingKeyElementName);
			// The key is read by position as the first child element of ConfidentialLoadingKey, as
			// saveXml writes it.
			_confidentialLoadingKey = new DesEdeKey(Util.Dom.getFirstChildElement(keyElement));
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
			Element element = super.saveXml(parent, ns, prefix, name,  Xml.ElementName);
			Element keyElement = Util.Dom.createElementNs(element, ns, prefix, Xml.ConfidentialLoadingKeyElementName);
			// Written without an explicit name, because loadXml locates the key by position.
			_confidentialLoadingKey.saveXml(keyElement, ns, prefix, null);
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
		// The generated source holds the DESede key value as a literal argument to the
		// constructor.
		sb.append(context.getIndent(1)).append(_confidentialLoadingKey.getValue().toSourceCode(context)).append(");\r\n");		
		context.addCodeFragment(sb.toString());
		// Base class fragments follow the constructor statement.
		super.toSourceCode(context);
	}

	/**
	 * Returns an informal string describing the object.
	 * 
	 * @return The object as string.
	 */
	public String toString() {
		// When the key set is confidential, only the base description is returned and the key is
		// never printed.
		if (isConfidential())
			return super.toString();
		else {
			StringBuffer sb = new StringBuffer("GlobalPlatform confidential loading key set\r\n").append(super.toString());
			sb.append("DES confidential loading key:").append(Util.indent(_confidentialLoadingKey.toString(), " "));
			return sb.toString();
		}
	}
}
