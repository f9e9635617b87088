package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Implements the DAP verification block (DAP block tag E2).
 * 
 */
public class GpDapVerificationBlock implements IGpDapBlockParameter {

	/**
	 * The interface {@link Xml} defines xml element names needed for loading/saving
	 * the object from/to xml.
	 *
	 */
	public interface Xml {
		static final XmlElementName ElementName = new XmlElementName("DapVerificationBlock");
		static final String SecurityDomainAidElementName = "SecurityDomainAid";
		static final String SignatureElementName = "Signature";
	}

	/**
	 * Fixed so that serialized instances stay readable while the field layout stays the same.
	 */
	private static final long serialVersionUID = -5721159351668183431L;
	private Aid _securityDomainAid;
	private Bytes _signature;

	/**
	 * Creates an instance with the given paramter.
	 * 
	 * @param securityDomainAid The security domain aid.  
	 * @param signature The signature.
	 * @throws IllegalArgumentException If one of the given arguments is null or empty.
	 */
	public GpDapVerificationBlock(Bytes securityDomainAid, Bytes signature) {
		// Only this constructor rejects null or empty values; loadXml does not repeat these
		// checks.
		if (securityDomainAid == null || securityDomainAid.isEmpty())
			throw new IllegalArgumentException("invalid security domain AID");
		if (signature == null || signature.isEmpty())
			throw new IllegalArgumentException("invalid signature");
		_securityDomainAid = new Aid(securityDomainAid);
		// Keeps a clone of the argument rather than the caller's object.
		_signature = (Bytes)signature.clone();
	}

	/**
	 * Creates an intance from an XML element.
	 * 
	 * @param element The XML element.
	 * @throws XmlLoadException Unable to load the xml element.
	 */
	public GpDapVerificationBlock(Element element) throws XmlLoadException {
		loadXml(element);
	}

	/**
	 * Returns the security domain AID.
	 * 
	 * @return The security domain AID.
	 */
	public Aid getSecurityDomainAid() {
		return _securityDomainAid;
	}

	/**
	 * Returns the signature of the DAP block.
	 * 
	 * @return The signature of the DAP block.
	 */
	public Bytes getSignature() {
		return _signature;
	}

	/**
	 * Loads the encoded block from its xml representation.
	 * 
	 * @param element The xml-element.
	 * @throws XmlLoadException The object cannot be loaded from the given xml element.
	 */
	public void loadXml(Element element) throws XmlLoadException {
		try {
			// Reads the two child elements that saveXml writes under the names SecurityDomainAid
			// and Signature.
			_securityDomainAid = new Aid(Util.Dom.getElementByTagNameNsAsserted(element, Xml.SecurityDomainAidElementName));
			_signature = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.SignatureElementName));
		}
		catch (XmlLoadException xle) {
			// XmlLoadException passes through; other exceptions are wrapped with this object as
			// context.
			throw xle;
		}
		catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Saves the encoded block as xml representation as child of the parameterized element.
	 * 
	 * @param parent The parent element.
	 * @return The created xml-element.
	 * @throws XmlSaveException Unable to save this object in xml format.
	 */
	public Element saveXml(Element parent) throws XmlSaveException {
		// Saves without namespace, prefix or local name.
		return saveXml(parent, null, null, null);
	}

	/**
	 * Saves the encoded block as xml representation as child of the parameterized element.
	 * The name of the root element is the parameterized element name.
	 * 
	 * @param parent The parent element.
	 * @param localName The local name.
	 * @return The created xml-element.
	 * @throws XmlSaveException Unable to save this object als xml format.
	 */
	public Element saveXml(Element parent, String localName) throws XmlSaveException {
		return saveXml(parent, null, null, localName);
	}

	/**
	 * Saves the encoded block as xml representation as child of the parameterized element.
	 * The name of the root element is the parameterized element name.
	 * 
	 * @param parent The parent element.
	 * @param ns The xml namespace.
	 * @param prefix The prefix of the parameterized xml namespace.
	 * @param localName The local name.
	 * @return The created xml-element.
	 * @throws XmlSaveException Unable to save this object als xml format.
	 */
	public Element saveXml(Element parent, String ns, String prefix, String localName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, ns, prefix, localName, Xml.ElementName);
			// The child element names must match the ones loadXml looks up.
			_securityDomainAid.saveXml(element, ns, prefix,  Xml.SecurityDomainAidElementName);
			_signature.saveXml(element, ns, prefix,  Xml.SignatureElementName);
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
	 * Returns the encoded DAP block (E2 tag).
	 * 
	 * @return The encoded DAP block.
	 */
	public Bytes toBytes() {
		// E2 holds 4F with the AID followed by C3 with the signature, in that fixed order. For
		// example, a 5-byte AID and an 8-byte signature give 4F 05 plus 5 bytes and C3 08 plus 8
		// bytes, wrapped as E2 11, for 19 bytes in total.
		return new ConstructedTlv (
			new Tag("E2"), 
				new Tlv[] {new PrimitiveTlv("4F", _securityDomainAid), 
				new PrimitiveTlv("C3", _signature)	}
		).toBytes();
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
		sb.append(context.getIndent(1)).append(_securityDomainAid.toSourceCode(context)).append(",\r\n");		
		// Arguments are emitted in constructor order, AID first and then signature.
		sb.append(context.getIndent(1)).append(_signature.toSourceCode(context)).append(");\r\n");		
		// Unlike the key sets, no base class fragment is added.
		context.addCodeFragment(sb.toString());				
	}

	/**
	 * Returns a string describing the object.
	 * 
	 * @return The object as string. 
	 */
	public String toString() {
		// This is the string form of the whole encoded E2 block, so it includes the signature.
		return toBytes().toString();
	}
}
