package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Element;

/** A data structure for Global Platform related Mobile Equipment(TE) parameters. */
public class SimTlkParameters implements IXmlNsSerializable, Serializable, Cloneable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -1180658353134855176L;

	/** The XML elements and attributes names. */
	public interface Xml {

		/** The SimTlkParameters element name. */
		XmlElementName ElementName = new XmlElementName("SimTlkParameters");

		/** The Imei parameter element name. */
		String ImeiElementName = "Imei";

		/** The Location Info parameter element name. */
		String LocationInfoElementName = "LocationInfo";

		/** The ESN parameter element name. */
		String EsnElementName = "ESN";

		/** The GsmAppletAid parameter element name. */
		String GsmAppletAidElementName = "GsmAppletAid";
	}

	/** The mobile equipment parameters. */
	private Bytes _imei = new Bytes("14 08 0A 21 43 65 87 09 21 43");
	/**
	 * These defaults apply only to the no-argument constructor. loadXml replaces all four fields.
	 */
	private Bytes _locationInfo = new Bytes("13 07 62 F2 90 44 55 66 77");
	private Bytes _esn = new Bytes("46 04 01 23 45 67");
	private Bytes _GsmAppletAid = new Bytes("D2 76 00 00 05 AA 3F 01");	

	/** Default constructor will setup SIM data storage with default data. */
	public SimTlkParameters() {
	}

	/**
	 * Constructs a mobile equipment parameters instance from the given XML
	 * data.
	 * 
	 * @param element
	 *            The XML element from which the SIM TLK data is constructed.
	 */
	public SimTlkParameters(Element element) throws XmlLoadException {
		// Fields are not kept at their defaults here. Any element missing from the XML leaves its
		// field as empty Bytes.
		loadXml(element);
	}

	/**
	 * Setters write into the existing Bytes objects through assign, so each field is cloned. A
	 * shallow copy would let a setter on the clone change the original.
	 */
	@Override
	public Object clone() {
		SimTlkParameters cloned = null;
		try {
			cloned = (SimTlkParameters) super.clone();

			// clone complex properties
			if (_imei != null) {
				cloned._imei = (Bytes) _imei.clone();
			}
			if (_locationInfo != null) {
				cloned._locationInfo = (Bytes) _locationInfo.clone();
			}
			if (_esn != null) {
				cloned._esn = (Bytes) _esn.clone();
			}
			if (_GsmAppletAid != null) {
				cloned._GsmAppletAid = (Bytes) _GsmAppletAid.clone();
			}
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(
					"internal error while cloning a OtaParameters instance");
		}

		return cloned;
	}

	/**
	 * Returns the IMEI.
	 * @return The IMEI.
	 */
	public Bytes getImei() {
		return _imei;
	}

	/**
	 * Returns the Location Info.
	 * @return The Cell Identity, Location Area Info, Mobile Country Code and Mobile Network Code.
	 */	
	public Bytes getLocationInfo() {
		return _locationInfo;
	}
	
	/**
	 * Returns the ESN.
	 * @return The ESN.
	 */	
	public Bytes getEsn() {
		return _esn;
	}

	/**
	 * Returns the GsmAppletAid.
	 * @return The AID of GSM Applet on terminal side.
	 */	
	public Bytes getGsmAppletAid() {
		return _GsmAppletAid;
	}
	
	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
			Element tpElement = Util.Dom.getElementByTagNameNs(element, Xml.ImeiElementName);
			// An absent element yields empty Bytes, not the default. saveXml then omits it, so the
			// absence survives a save and reload.
			_imei = (tpElement != null) ? new Bytes(tpElement) : new Bytes();

			tpElement = Util.Dom.getElementByTagNameNs(element, Xml.LocationInfoElementName);
			_locationInfo = (tpElement != null) ? new Bytes(tpElement) : new Bytes();

			tpElement = Util.Dom.getElementByTagNameNs(element, Xml.EsnElementName);
			_esn = (tpElement != null) ? new Bytes(tpElement) : new Bytes();

			tpElement = Util.Dom.getElementByTagNameNs(element, Xml.GsmAppletAidElementName);
			_GsmAppletAid = (tpElement != null) ? new Bytes(tpElement) : new Bytes();

		} catch (XmlLoadException e) {
			// Load errors are rethrown unchanged. Any other exception, such as a malformed Bytes
			// element, is wrapped with this instance as its source.
			throw e;
		} catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	@Override
	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, (String) null, (String) null, (String) null);
	}

	@Override
	public Element saveXml(Element parent, String elementName) throws XmlSaveException {
		return saveXml(parent, (String) null, (String) null, elementName);
	}

	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix,
			String localName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
		
			// Empty fields are not written, so only non-empty values appear as child elements.
			if (!_imei.isEmpty()) {
				_imei.saveXml(element, namespaceUri, prefix, Xml.ImeiElementName);
			}

			if (!_locationInfo.isEmpty()) {
				_locationInfo.saveXml(element, namespaceUri, prefix, Xml.LocationInfoElementName);
			}

			if (!_esn.isEmpty()) {
				_esn.saveXml(element, namespaceUri, prefix, Xml.EsnElementName);
			}

			if (!_GsmAppletAid.isEmpty()) {
				_GsmAppletAid.saveXml(element, namespaceUri, prefix, Xml.GsmAppletAidElementName);
			}

			// The element is attached to the parent only after all child elements have been
			// written.
			parent.appendChild(element);
			return element;
		} catch (XmlSaveException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	/**
	 * Configures IMEI.
	 * 
	 * @param imei New IMEI to set for the emulator.
	 */
	public void setImei(Bytes imei) {
		// The Bytes object returned by getImei is updated in place, so references obtained earlier
		// see the new value.
		this._imei.assign(imei);
	}

	/**
	 * Configures current Location Info. Includes Cell Identity, Location Area Info, Mobile Country Code and Mobile Network Code.
	 * 
	 * @param locationInfo New LocationInfo to set for the emulator.
	 */
	public void setLocationInfo(Bytes locationInfo) {
		this._locationInfo.assign(locationInfo);
	}

	/**
	 * Configures ESN.
	 * @param esn New ESN to set for the emulator.
	 */
	public void setEsn(Bytes esn) {
		this._esn.assign(esn);
	}

	/**
	 * Configures GSM application AID parameter.
	 * @param gsmAppletAid New GSMApplet AID to set for the emulator.
	 */
	public void setGsmAppletAid(Bytes gsmAppletAid) {
		this._GsmAppletAid.assign(gsmAppletAid);
	}
	
	
	public void toSourceCode(ICodeGenerationContext context) {
		// The generated code creates an instance with its defaults and then calls all four
		// setters, including for empty fields. Each line ends with CRLF.
		String className = context.addImport(this.getClass());

		StringBuffer sb = new StringBuffer();
		sb.append(className).append(" ").append(context.getVariable())
				.append(" = new ").append(className).append("();\r\n");
		sb.append(context.getVariable()).append(".setImei(")
				.append(_imei.toSourceCode(context)).append(");\r\n");
		sb.append(context.getVariable()).append(".setLocationInfo(")
				.append(_locationInfo.toSourceCode(context)).append(");\r\n");
		sb.append(context.getVariable()).append(".setEsn(").append(_esn.toSourceCode(context))
				.append(");\r\n");
		sb.append(context.getVariable()).append(".setGsmAppletAid(").append(_GsmAppletAid.toSourceCode(context))
				.append(");\r\n");
		context.addCodeFragment(sb.toString());
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("Mobile Equipment parameters");
		sb.append(": Imei = ").append(_imei.toString());
		sb.append("; LocationInfo = ").append(_locationInfo.toString());
		sb.append(": ESN = ").append(_esn.toString());
		sb.append(": GsmAppletAid = ").append(_GsmAppletAid.toString());

		return sb.toString();
	}

}
