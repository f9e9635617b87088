package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * <p>
 * Represents a data object which is used as a command data block of a specific command.
 * 
 * <p>
 * It holds the data block together with its optional DGI, the P1 parameter,
 * the name of the encryption algorithm and an optional Le value.
 */
public class DataGrouping implements Cloneable, IXmlNsSerializable, Serializable {
	
	private static final long serialVersionUID = 6012206690538906780L;
	private Bytes _dgi;
	private Bytes _data;
	private int _p1 = 0;
	private String _encAlgo;

	/**
	 * -1 means no Le is set. saveXml and toString only output Le when it is 0 or greater.
	 */
	private int _le = -1;


	/**
	 * Initializes a new instance of <code>DataGrouping</code> using the given parameters
	 *
	 * @param dgi Data object identifier (DGI)
	 * @param data Data block
	 */
	public DataGrouping(Bytes dgi, Bytes data) {
		// DGI is optional. A null or empty DGI is stored as null.
		assignDgi(dgi);
		_data = new Bytes(data);
	}

	/**
	 * Initializes a new instance of <code>DataGrouping</code> using the given parameters
	 *
	 * @param dgi Data object identifier (DGI)
	 * @param data Data block
	 * @param p1 The additional byte information (P1 parameter of the put data command) that qualifies the used algorithm, key and algorithm mode used.
	 * @param encAlgo The name of the algorithm used to encrypt sensitive data if the data is encrypted before storing.
	 */
	public DataGrouping(Bytes dgi, Bytes data, int p1, String encAlgo) {
		assignDgi(dgi);
		_data = new Bytes(data);
		// P1 is checked as a byte value before it is stored, the same as in setP1.
		Bytes.assertByte(p1);
		_p1 = p1;

		_encAlgo = encAlgo;
	}
	/**
	 * Le is stored as given. saveXml writes it as a single byte when it is 0 or greater.
	 */
	public DataGrouping(Bytes dgi, Bytes data, int p1, String encAlgo, int le) {
		assignDgi(dgi);
		_data = new Bytes(data);
		Bytes.assertByte(p1);
		_p1 = p1;

		_encAlgo = encAlgo;
		_le = le;
	}

	/**
	 * Initializes a new instance of the <code>DataGrouping</code> class using the XML-Dom-Element <code>element</code>.
	 *
	 * @param element XML-Dom-Element
	 */
	public DataGrouping(Element element) throws XmlLoadException {
		loadXml(element);
	}

	/**
	 * Every path that sets the DGI goes through here, so _dgi is either null or a two-byte copy of
	 * the caller's value.
	 */
	private void assignDgi(Bytes dgi) {
		if (dgi == null) {
			_dgi = null;
		} else if (dgi.isEmpty()) {
			_dgi = null;
		} else {
			// Any other length is rejected. When this is reached from loadXml, the exception is
			// wrapped in an XmlLoadException.
			if (dgi.getLength() != 2)
				throw new IllegalArgumentException("DGI must be encoded in two bytes");
			_dgi = new Bytes(dgi);
		}
	}	
	
	/**
	 * Creates a copy of the current instance. Overrides <code>Object.Clone</code>.
	 *
	 * @return Cloned <code>DataGrouping</code> instance
	 */
	public Object clone() {
		try {
			// super.clone copies field references only. The Bytes fields are cloned as well, so
			// the copy and the original do not share them.
			final DataGrouping dg = (DataGrouping) super.clone();
			if (_dgi != null)
				dg._dgi = (Bytes)_dgi.clone();
			dg._data = (Bytes) _data.clone();

			return dg;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("internal error while cloning a DataGrouping");
		}
	}
	
	/**
	* @return Returns the data block of the data object as <code>Bytes</code>
	*/
	public Bytes getData()	{
		return _data;
	}

	/**
	* @return Returns the data object identifier as <code>Bytes</code>
	 * <p>If no DGI value was set, <code>null</code> is returned.
	 *
	*/
	public Bytes getDgi() {
		return _dgi;
	}

	/**
	 * @return The name of the encryption algorithm, or <code>null</code> if none was set
	*/
	public String getEncryptionAlgorithm() {
		return _encAlgo;
	}

	public int getLe() {
		return _le;
	}

	/**
	* @return Returns the P1 parameter of the <code>PUT DATA</code> command.
	 * <p>If no parameter value was set  0 is returned.
	 *
	 */
	public int getP1() {
		return _p1;
	}

	/**
	 * Loads this instance from the XML-Dom-Element <code>element</code>. 
	 * @param element The XML-Dom-Element  
	 */
	public void loadXml(Element element) throws XmlLoadException {
		try	{
			assignDgi(new Bytes(element.getAttribute(Xml.DgiAttributeName)));
			// saveXml writes P1 with byteToHexString. The 16 here reads it back in that base.
			_p1 = Util.Dom.getAttributeValue(element, Xml.P1AttributeName, 16, 0);

			String encAlgo = element.getAttribute(Xml.EncryptionAttributeName);
			// DOM getAttribute returns an empty string for a missing attribute, so an absent
			// Encryption attribute becomes null again.
			_encAlgo = encAlgo.length() > 0 ? encAlgo : null;

			_data = new Bytes(Util.Dom.getFirstChildElement(element));	
			String leStr = element.getAttribute(Xml.LeAttributeName);
			// A missing Le attribute restores the -1 "no Le" marker.
			if (leStr.length() <= 0)
				_le = -1;
			else
				_le = new Bytes(leStr).toInt();
			
		} catch (XmlLoadException exception) {
			// Rethrown as is so an XmlLoadException is not wrapped a second time. Any other
			// failure, such as a bad DGI length, is wrapped below.
			throw exception;
		} catch (Exception exception) {
			throw new XmlLoadException(this, exception);
		}
	}
	
	
	/**
	 * Represents the name constants of the XML attribute and tag names.
	 */
	public interface Xml {
		public static XmlElementName ElementName = new XmlElementName("DataGrouping");
		public static String DataElementName = "Data";
		public static String DgiAttributeName = "Dgi";
		public static String P1AttributeName = "P1";
		public static String EncryptionAttributeName = "Encryption";
		public static String LeAttributeName = "Le";
	}

	/**
	 * Creates an XML-Dom-Element related to this instance. 
	 * @param parent Root XML-Dom-Element
	 * @return XML-Dom-Element
	 */
	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, null, null, null);
	}

	/**
	 * Creates the specified XML-Dom-Element related to this instance. 
	 * @param parent Root XML-Dom-Element
	 * @param elementName Element name
	 * @return XML-Dom-Element
	 */
	public Element saveXml(Element parent, String elementName) throws XmlSaveException {
		return saveXml(parent, null, null, elementName);
	}

	/**
	 * Creates the specified XML-Dom-Element related to this instance. 
	 * @param parent Root XML-Dom-Element
	 * @param namespaceUri Namespace uri
	 * @param prefix Namespace prefix
	 * @param elementName Element name
	 * @return XML-Dom-Element
	 */
	public Element saveXml(Element parent, String namespaceUri, String prefix, String elementName) throws XmlSaveException {
		try	{
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, elementName, Xml.ElementName);
			if (_dgi != null)
				element.setAttribute(Xml.DgiAttributeName, _dgi.toString());
			// P1 is always written, even when it is 0. The DGI, encryption name and Le are written
			// only when they are set.
			element.setAttribute(Xml.P1AttributeName, Util.byteToHexString(_p1));
			if (_encAlgo != null)
				element.setAttribute(Xml.EncryptionAttributeName, _encAlgo);
			_data.saveXml(element, namespaceUri, prefix, Xml.DataElementName);
			if (_le >= 0)
				element.setAttribute(Xml.LeAttributeName, new Bytes((long) _le, 1).toString());
			
			parent.appendChild(element);
			return element;
		} catch (XmlSaveException exception) {
			throw exception;
		} catch (Exception exception) {
			throw new XmlSaveException(this, exception);
		}
	}

	/**
	 * @param data Data block of the data object. The parameter is copied before being assigned. 
	 */
	public void setData(Bytes data)	{
		_data = new Bytes(data);
	}

	/**
	 * @param dgi Data object identifier of data object
	 */
	public void setDgi(Bytes dgi)	{
		assignDgi(dgi);
	}


	/**
	 * @param encAlgo The name of the algorithm used to encrypt sensitive data e.g. "TDES/CBC/NOPAD" if the data is encrypted before storing.
	 */
	public void setEncryptionAlgorithm(String encAlgo) {
		_encAlgo = encAlgo;
	}

	public void setLe(int le) {
		_le = le;
	}

	/**
	 * @param p1 The additional byte information (P1 parameter of the put data command) that qualifies the used algorithm, key and algorithm mode used.
	 */
	public void setP1(int p1) {
		Bytes.assertByte(p1);
		_p1 = p1;
	}
	
	/**
	 * Creates the source code representation of the current instance. 
	 * @param context Code generation context
	 * @return Source code
	 */
	public String toSourceCode(ICodeGenerationContext context) {
		final String className = context.addImport(getClass());
		StringBuffer sb = new StringBuffer();

		// Emits a call to the four-argument constructor (dgi, data, p1, encAlgo). The Le value is
		// not part of the output.
		sb.append("new ").append(className).append("(");

		sb.append(_dgi	!= null ? _dgi.toSourceCode(context) : "null").append(", ");

		// The "0x" prefix turns the hex P1 string into a Java int literal.
		sb.append(_data.toSourceCode(context)).append(", 0x");
		sb.append(Util.byteToHexString(_p1)).append(", ");

		if (_encAlgo != null)
			sb.append('\"').append(_encAlgo).append('\"');
		else 
			sb.append("null");
		sb.append(")");

		return(sb.toString());
	}

	/**
	 * @return Returns the complete instance formatted as a <code>String</code>
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (_dgi != null)
		{
			sb.append("DGI: ");
			sb.append(_dgi.toString()).append(" ");
		}

		sb.append("Data: ");
		if (!_data.isEmpty())
			sb.append(_data.toString());
		else
			sb.append("None");
		
		if (_encAlgo != null)
			sb.append(" Encryption: ").append(_encAlgo);
		
		if (_le >= 0)
			sb.append(" Le: ").append(new Bytes((long) _le, 1).toString());

		return sb.toString();
	}
}
