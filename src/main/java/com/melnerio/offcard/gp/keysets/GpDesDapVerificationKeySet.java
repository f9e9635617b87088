/*
 * Keeps a key value (DesEdeKey) and a DES DAP algorithm, and uses them to sign CAP-file load data
 * into a GpDapVerificationBlock tagged with the key set's AID. The CAP-file overload picks the
 * message (raw load data or its SHA-1 hash) from the GP version and passes it to the message
 * overload, which computes the MAC. loadXml and saveXml mirror each other around a
 * DapVerificationKey child element, and toSourceCode emits the matching constructor call. The
 * algorithm field is transient, so writeObject and readObject carry it as its string form and must
 * write and read in the same order.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.w3c.dom.Element;

public class GpDesDapVerificationKeySet extends GpKeySet implements IGpDapVerificationKeySet {

  private static final long serialVersionUID = 3887902793894776904L;

	/**
	 * Element and attribute names shared by loadXml and saveXml, so a saved set loads back into
	 * the same fields.
	 */
	public interface Xml {
	    public static final XmlElementName ElementName = new XmlElementName("GpDesDapVerificationKeySet");
	    public static final String DapVerificationKeyElementName = "DapVerificationKey";
	    public static final String AlgorithmAttributeName = "Algorithm";
	  }

	/**
	 * MAC key used by createDapBlock; clone gives each copy its own instance.
	 */
	DesEdeKey _dapKey;
	/**
	 * Transient because it is serialized separately as a string in writeObject and rebuilt in
	 * readObject.
	 */
	transient IGpDapVerificationKeySet.DesDapAlgorithm _dapAlgorithm;

	public GpDesDapVerificationKeySet(Element element) throws XmlLoadException {
		loadXml(element);
	}

	public GpDesDapVerificationKeySet(IGpDapVerificationKeySet.DesDapAlgorithm dapAlgorithm, Bytes keyValue) {
	    // Checked here because every later use (MAC transformation name, XML, toString, source
	    // code) calls methods on it.
	    if (dapAlgorithm == null) throw new IllegalArgumentException("algorithm must not be null");

	    _dapAlgorithm = dapAlgorithm;
		_dapKey = new DesEdeKey(keyValue);
	}

	public Object clone() {
		// The base clone is shallow, so the key is cloned to avoid sharing it; the algorithm
		// reference is shared.
		GpDesDapVerificationKeySet result = (GpDesDapVerificationKeySet)super.clone();
		result._dapKey = (DesEdeKey)_dapKey.clone();
		return result;
	}

	public GpDapVerificationBlock createDapBlock(Bytes message) {

	    // The block carries the AID from GpKeySet, so an empty AID is rejected before any MAC work
	    // is done.
	    if (_aid.isEmpty()) {
	      throw new InvalidDataException("security domain AID not specified");
	    } else {
	    	// The transformation name is built from the algorithm's string form plus CBC mode and
	    	// ISO 9797-1 method 2 padding.
	    	Bytes signature = Cryptography.getInstance().mac(
	    			_dapAlgorithm.toString() + "/CBC/ISO9797-1M2Padding", _dapKey.getValue(), null, message);
	    	return new GpDapVerificationBlock(_aid, signature);
	    }
	}

	public GpDapVerificationBlock createDapBlock(ICapFile capFile, GpVersion version) {

	    // Only the version is checked here; capFile is dereferenced on the next line without a
	    // check.
	    if (version == null) throw new NullPointerException("version must not be null");

	    Bytes message = capFile.getLoadData().getValue();

	    // newer install command versions sign the SHA-1 hash of the load data instead of the data itself
	    int versionEncoding = version.getProperties().getIntProperty("Cmd.Install.Version", GpVersionProperty.GP_V211);
	    if (versionEncoding >= GpVersionProperty.GP_V21) {
	    	message = Cryptography.getInstance().hash("SHA1", message);
	    }

	    return createDapBlock(message);
	}

	public IGpDapVerificationKeySet.DapAlgorithm getDapAlgorithm() {
		return _dapAlgorithm;
	}

	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
		return encoder.encodeDesDapVerificationKeySet(this);
	}

	/**
	 * Uses the same encoder call as getEncoded, so both paths give the same encoded data for this
	 * key set.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
		return encoder.encodeDesDapVerificationKeySet(this);
	}

	public Bytes getKeyValue() {
		return _dapKey.getValue();
	}

	public void loadXml(Element element) throws XmlLoadException {

		try {
			super.loadXml(element);

			// Rebinds element to the DapVerificationKey child, so the reads below take place
			// inside it.
			element = Util.Dom.getElementByTagNameNsAsserted(element, Xml.DapVerificationKeyElementName);

			// If the attribute names a non-DES algorithm the cast throws ClassCastException, which
			// the generic catch below wraps in an XmlLoadException.
			_dapAlgorithm =
			(IGpDapVerificationKeySet.DesDapAlgorithm)IGpDapVerificationKeySet.DapAlgorithm.from(
				element.getAttribute(Xml.AlgorithmAttributeName));

			// The key is read from the first child element, the same place where saveXml writes
			// it.
			_dapKey = new DesEdeKey(Util.Dom.getFirstChildElement(element));

		} catch (XmlLoadException ex) {
			// Rethrown as-is so that load errors are not wrapped twice; any other exception is
			// wrapped with this object as context.
			throw ex;
		} catch (Exception ex) {
			throw new XmlLoadException(this, ex);
		}
	}

	public Element saveXml(Element parent, String namespace, String prefix, String name) throws XmlSaveException {

		try {

			Element element = super.saveXml(parent, namespace, prefix, name, Xml.ElementName);

			Element dapKeyElement = Util.Dom.createElementNs(element,  namespace, prefix, Xml.DapVerificationKeyElementName);
			dapKeyElement.setAttribute(Xml.AlgorithmAttributeName, _dapAlgorithm.toString());
			// The key is written inside dapKeyElement, the element whose first child loadXml reads
			// back.
			_dapKey.saveXml(dapKeyElement, namespace, prefix, null);
			element.appendChild(dapKeyElement);

			parent.appendChild(element);
			return element;

		} catch (XmlSaveException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new XmlSaveException(this, ex);
		}
	}

	public void toSourceCode(ICodeGenerationContext context) {

		String className = context.addImport(getClass());
		// DapAlgorithm is imported so the generated code can name the algorithm constant.
		String daPalgorithmClassName = context.addImport(IGpDapVerificationKeySet.DapAlgorithm.class);

		StringBuffer sb = new StringBuffer();

		sb.append(className).append(" ");
		sb.append(context.getVariable()).append(" = ");
		sb.append("new ").append(className).append("(\r\n");

		sb.append(context.getIndent(1)).append(daPalgorithmClassName).append(".");
		// Emits the static field name of the current algorithm, so the generated code refers to
		// the constant rather than rebuilding it from a string.
		sb.append(Util.getStaticFieldName(_dapAlgorithm)).append(",\r\n");
		sb.append(context.getIndent(1)).append(_dapKey.getValue().toSourceCode(context)).append(");");

		context.addCodeFragment(sb.toString());

		// Runs after the constructor fragment so the base class can add its settings to the
		// variable that is already declared.
		super.toSourceCode(context);
	}

	public String toString() {

		// Confidential sets show only the base description, which keeps the key value out of the
		// output.
		if (isConfidential()) {

			return super.toString();

		} else {

			StringBuffer sb = new StringBuffer("GlobalPlatform DAP verification key set\r\n");

			sb.append(super.toString());

			sb.append("Algorithm: ").append(getDapAlgorithm().toString()).append("\r\n");
			sb.append("DAP verification key:").append(Util.indent(_dapKey.toString(), " "));

			return sb.toString();
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		// Default fields first, then the algorithm string; readObject reads them back in this
		// order.
		s.defaultWriteObject();
		s.writeObject(_dapAlgorithm.toString());
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		// Rebuilds the transient algorithm from its string, using the same lookup and cast as
		// loadXml.
		_dapAlgorithm = (IGpDapVerificationKeySet.DesDapAlgorithm)IGpDapVerificationKeySet.DapAlgorithm.from((String)s.readObject());
	}
}
