package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.crypto.CryptoProviderException;
import com.melnerio.offcard.crypto.Cryptography;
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
 * The class implements a GlobalPlatform AES confidential loading key set.
 * 
 */
public class GpAesConfidentialLoadingKeySet extends GpKeySet implements IGpConfidentialLoadingKeySet {

	/**
	 * The interface {@link Xml} declares XML element names needed for loading and saving
	 * this class.
	 */
	public interface Xml {

		/**
		 * The root element name.
		 */
		static final XmlElementName ElementName = new XmlElementName("GpAesConfidentialLoadingKeySet");

		/**
		 * The confidential loading key element name.
		 */
		static final String ConfidentialLoadingKeyElementName = "AesConfidentialLoadingKey";
	}

	/**
	 * Fixed so that serialized instances stay readable while the field layout stays the same.
	 */
	private static final long serialVersionUID = 3130098311145488693L;

	/**
	 * A confidential loading key.
	 * 
	 */
	AesKey _confidentialLoadingKey;

	/**
	 * Creates a key set from an XML element.
	 * 
	 * @param element The XML element.
	 * @throws XmlLoadException Unable to load the key set from the XML element.
	 */
	public GpAesConfidentialLoadingKeySet(Element element) throws XmlLoadException {
		// Runs the overriding loadXml, which reads the base key set data before the AES key; any
		// failure ends the constructor with an XmlLoadException.
		loadXml(element);
	}

	/**
	 * Creates an instance with the given confidential loading key.
	 * 
	 * @param keyValue A confidential loading key value.
	 */
	public GpAesConfidentialLoadingKeySet(Bytes keyValue) {
		_confidentialLoadingKey = new AesKey(keyValue);
	}

	/**
	 * Creates a copy of this {@link GpAesConfidentialLoadingKeySet} with a cloned key. 
	 * 
	 * @return The copy of the object.
	 */
	public Object clone() {
		GpAesConfidentialLoadingKeySet keySet = (GpAesConfidentialLoadingKeySet)super.clone();
		// super.clone alone would leave both objects referring to one AesKey; reassigning gives
		// the copy its own key object.
		keySet._confidentialLoadingKey = (AesKey)_confidentialLoadingKey.clone();

		return keySet;		
	}

	/**
	 * Encrypts a load file data block.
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
		// ISO 9797-1 padding method 2 always appends 0x80 and then zeros up to the 16-byte AES
		// block, so the output is always longer than the input. For example, 20 bytes become 32,
		// and an already aligned 32 bytes become 48. No IV value is passed to the provider.
		return Cryptography.getInstance().encipher("AES/CBC/ISO9797-1M2Padding", _confidentialLoadingKey.getValue(), null, loadFileDataBlock);		
	}

	/**
	 * Encrypts a load file.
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
			// The load file is parsed as a bare sequence of top-level TLVs with no enclosing tag.
			loadFileTlv.setValue(loadFile);
			// replace the load file data block (C4) with its encrypted form (D4)
			Tlv loadFileDataBlockTlv = loadFileTlv.findChild("C4", false);
			// Only the value of C4 is encrypted; Tlv.create builds a fresh tag and length for D4,
			// so the length reflects the padded size.
			Bytes confidentialLoadFileDataBlock = encipherLoadFileDataBlock(loadFileDataBlockTlv.getValue()); 
			loadFileTlv.replaceChild(loadFileDataBlockTlv, Tlv.create("D4", confidentialLoadFileDataBlock));		
			// Only the value is returned, so the result has the same shape as the input, a bare
			// sequence of TLVs.
			return loadFileTlv.getValue().toBytes();
		}
		catch (CryptoProviderException cpe) {
			// Provider errors pass through unchanged; this catch must stay ahead of the generic
			// one, which would otherwise wrap them.
			throw cpe;
		}
		catch (Exception e) {
			// Any other failure, such as input that does not parse as TLV, is reported as
			// IllegalArgumentException carrying only the original message.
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
		return encoder.encodeAesConfidentialLoadingKeySet(this);
	}

	/**
	 * Encodes this key set with the given encoder. No chaining must be considered.
	 * 
	 * @param encoder The key encoding.
	 * @return The encoded keys.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
		// Same call as getEncoded; this class encodes identically with or without chaining.
		return encoder.encodeAesConfidentialLoadingKeySet(this);
	}

	/**
	 * Returns the AES confidential loading key.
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
			// Base key set fields are read first, from the same element.
			super.loadXml(element);
			// load the confidential loading key
			Element keyElement = Util.Dom.getElementByTagNameNsAsserted(element, Xml.ConfidentialLoadingKeyElementName);
			// The key is the first child element inside AesConfidentialLoadingKey, which is the
			// layout saveXml writes.
			_confidentialLoadingKey = new AesKey(Util.Dom.getFirstChildElement(keyElement));
		}
		catch (XmlLoadException xle) {
			// XmlLoadException passes through unwrapped; anything else is wrapped with this object
			// as context.
			throw xle;
		}
		catch (Exception e) {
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

		try  {
			Element element = super.saveXml(parent, ns, prefix, name,  Xml.ElementName);
			Element keyElement = Util.Dom.createElementNs(element, ns, prefix, Xml.ConfidentialLoadingKeyElementName);
			// The key is written without an explicit name; loadXml finds it by position as the
			// first child element, not by name.
			_confidentialLoadingKey.saveXml(keyElement, ns, prefix, null);
			element.appendChild(keyElement);
			parent.appendChild(element);
			return element;
		}
		catch (XmlSaveException xse) {
			throw xse;
		}
		catch (Exception e) {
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
		// The emitted statement has the form "Type var = new Type(<key bytes>);", so the generated
		// source contains the key value itself.
		sb.append(context.getIndent(1)).append(_confidentialLoadingKey.getValue().toSourceCode(context)).append(");\r\n");		
		context.addCodeFragment(sb.toString());		
		// Base class fragments are emitted after the constructor statement that declares the
		// variable.
		super.toSourceCode(context);
	}

	/**
	 * Returns an informal string describing the object.
	 * 
	 * @return The object as string.
	 */
	public String toString() {
		// A confidential key set returns only the base description and never prints the key value.
		if (isConfidential())
			return super.toString();
		else {
			StringBuffer sb = new StringBuffer("GlobalPlatform confidential loading key set\r\n").append(super.toString());
			sb.append("AES confidential loading key:").append(Util.indent(_confidentialLoadingKey.toString(), " "));
			return sb.toString();
		}
	}
}
