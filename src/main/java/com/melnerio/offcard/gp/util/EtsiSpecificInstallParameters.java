package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Abstract base class for all classes implementing the specific installation parameters as defined in
 * the different ETSI specifications. This class simply supports the fields and methods that are ETSI-
 * specific but common for all languages. All fields that have language specific formats are left to
 * be implemented by derived classes.
 */
public abstract class EtsiSpecificInstallParameters implements IXmlNsSerializable, Serializable
{
	/**
	 * Creator of a Access Domain Parameter.
	 */
	public static class AccessDomain implements Serializable
	{
		/**
		 * Keep this value fixed so that previously serialized instances can still be deserialized.
		 */
		private static final long serialVersionUID = -3043111079134876540L;

		/**
		 * Full access to the UICC file system.
		 */
		public final static int FullAccess = 0x00;

		/**
		 * Access to the UICC file system is allowed only using UICC APDUs addressed to a
		 * specific application (ADF).
		 */
		public final static int ApduAccess = 0x01;

		/**
		 * Access to the UICC file system is allowed using UICC APDUs addressed to the
		 * specific logical channel through which it is transmitted.
		 */
		public final static int UiccAccess = 0x02;

		/**
		 * No access to the UICC file system allowed.
		 */
		public final static int NoAccess = 0xFF;

		private int _parameter;
		private Bytes _data;
		
		/**
		 * Creates the Access Domain Parameter with the specified data. The length byte (first byte) must
		 * be omitted from the data.
		 * @param accessDomainData access domain parameter to copy
		 */
		public AccessDomain(Bytes accessDomainData)
		{
			int length = accessDomainData.getLength();
			
			if (length == 0)
				throw new IllegalArgumentException("No access domain parameter");
			// The first byte is the parameter and the rest is data. Passing them through assign
			// applies the same checks as the explicit constructor.
			assign(accessDomainData.get(0), accessDomainData.getRight(length - 1));
		}
		
		/**
		 * Creates the Access Domain Parameter from the specified XML element.
		 * @param element XML source element (<AccessDomain>)
		 */
		public AccessDomain(Element element) throws XmlLoadException
		{
			// Values loaded from XML do not pass through assign, so the parameter and data
			// combinations are not checked here.
			_parameter = new Bytes(Util.Dom.getElementByTagNameNsAsserted(
				element, Xml.ParameterElementName)).toInt();
			_data = new Bytes(Util.Dom.getElementByTagNameNsAsserted(
				element, Xml.DataElementName));
		}
		
		/**
		 * Creates the Access Domain Parameter with the specified information.
		 * @param parameter access domain parameter (UICC file system access rules)
		 * @param data security attributes referencing the security domain of the ARA application
		 */
		public AccessDomain(int parameter, Bytes data)
		{
			assign(parameter, data);
		}

		void appendTo(Bytes parameters)
		{
			// The length byte counts the parameter byte plus the data. UiccAccess with 3 data
			// bytes is written as 04 02 followed by the 3 bytes.
			int accessDomainLength = 1;		// default for parameter without data

			if (_data != null)
				accessDomainLength += _data.getLength();
			parameters.append(accessDomainLength).append(_parameter).append(_data);
		}

		/**
		 * Assigns the specified information to the Access Domain Parameter.
		 * @param parameter access domain parameter (UICC file system access rules)
		 * @param data security attributes referencing the security domain of the ARA application
		 */
		public void assign(int parameter, Bytes data)
		{
			Bytes.assertByte(parameter);

			_parameter = parameter;

			// FullAccess and NoAccess must carry no data, UiccAccess needs exactly 3 data bytes,
			// and any other parameter value is accepted with any data.
			if ((parameter == FullAccess || parameter == NoAccess) &&
				data != null && !data.isEmpty())
			{
				throw new IllegalArgumentException("illegal data for this ADP");
			}

			if (parameter == UiccAccess && (data == null || data.getLength() != 3))
				throw new IllegalArgumentException("illegal data length for this ADP");
			_data = data;
		}

		/**
		 * Clears all information from the Access Domain Parameter. Subsequent calls to
		 * <code>getParameter</code> will return 0; subsequent calls to <code>getData</code>
		 * will return <code>null</code>.
		 */
		public void clear()
		{
			_parameter = 0;
			_data = null;
		}

		/**
		 * Retrieves all information from the specified code and assigns it to the Access Domain
		 * Parameter. If the specified information is not in the correct format, an exception is
		 * thrown.
		 * @param data data source
		 * @param index offset within the data source to start with
		 * @return offset of next element
		 */
		public int from(Bytes data, int index)
		{
			int length;

			try
			{
				length = data.get(index);
				// Zero is rejected because the parameter byte is mandatory.
				if (length == 0)
					throw new IllegalArgumentException("Illegal access domain length");
				// The length includes the parameter byte, so the data is length - 1 bytes. A
				// length of 1 yields empty data.
				assign(data.get(index + 1), data.getMid(index + 2, length - 1));
			}
			catch (IllegalArgumentException e)
			{
				throw e;
			}
			catch (Exception e)
			{
				// Read failures inside the source bytes surface as IllegalArgumentException, just
				// like format errors.
				throw new IllegalArgumentException(e.getMessage());
			}
			// Skips the length byte plus length bytes of content. A length of 4 (parameter plus 3
			// data bytes) puts the next element at index + 5.
			return index + length + 1;
		}

		/**
		 * Returns the data of the Access Domain Parameter. The data has no meaning without the
		 * parameter; see <code>getParameter</code>.
		 * @return security attributes referencing the security domain of the ARA application
		 */
		public Bytes getData()
		{
			return _data;
		}

		/**
		 * Sets the data of the Access Domain Parameter. The data has no meaning without the
		 * parameter; see <code>getParameter</code>.
		 */
		public void setData(Bytes data)
		{
			_data = data;
		}

		/**
		 * Retrieves the parameter of the Access Domain Parameter.
		 * @return access domain parameter, e.g. <code>FullAccess</code>, <code>ApduAccess</code>,
		 * <code>UiccAccess</code> or <code>NoAccess</code>
		 */
		public int getParameter()
		{
			return _parameter;
		}
		
		/**
		 * Stores the access domain to a DOM element.
		 * @param parent parent node of <AccessDomain>
		 * @param namespaceUri namespace uri to add schema source (or <code>null</code>)
		 * @param prefix prefix for namespace (or empty string or <code>null</code>)
		 * @param localName element name (or <code>null</code> for <AccessDomain>)
		 * @return created <AccessDomain> element
		 * @throws XmlSaveException error creating <AccessDomain> element
		 */
		public Element saveXml(Element parent, String namespaceUri, String prefix,
			String localName) throws XmlSaveException
		{
			try
			{
				Element accessDomainElement = Util.Dom.createElementNs(parent, namespaceUri, prefix,
					Util.assign(localName, Xml.ElementName));

				// The parameter is stored as a one-byte hex element, so it must stay within 0x00
				// to 0xFF to round-trip through the XML constructor.
				new Bytes(1).set(0, _parameter).saveXml(accessDomainElement, namespaceUri,
					prefix, Xml.ParameterElementName);
				new Bytes(_data).saveXml(accessDomainElement, namespaceUri,
					prefix, Xml.DataElementName);
				parent.appendChild(accessDomainElement);
				return accessDomainElement;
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
		 * Retrieves all the information from the Access Domain Parameter without the length byte:
		 * <ul>
		 *   <li>parameter (always 1 byte)</li>
		 *   <li>optional data</li>
		 * </ul>
		 * @return parameter followed by the data of the Access Domain Parameter
		 */
		public Bytes toBytes()
		{
			Bytes adpd = new Bytes(0, 4);

			adpd.append(_parameter).append(_data);
			return adpd;
		}

		/**
		 * Constants (tags) used in XML definitions (elements) of the Access Domain Parameter.
		 */
		public interface Xml
		{
			static final String ElementName = "AccessDomain";
			static final String ParameterElementName = "Parameter";
			static final String DataElementName = "Data";
		}
	}

	/**
	 * Creator of a Menu Entry.
	 */
	public static class MenuEntry implements Serializable
	{
		private static final long serialVersionUID = -6867658352485318967L;

		private int _identifier;
		private int _position;

		/**
		 * Creates the Menu Entry instance from the specified XML element.
		 * @param element XML source element (<MenuEntry>)
		 */
		public MenuEntry(Element element) throws XmlLoadException
		{
			_position =
				new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.PositionElementName)).toInt();
			_identifier =
				new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.IdentifierElementName)).toInt();
		}
		
		/**
		 * Creates the Menu Entry with the specified information.
		 * @param position relative ordering position of the menu entry with respect to other entries
		 * @param identifier identifier used in proactive commands
		 */
		public MenuEntry(int position, int identifier)
		{
			// Both values occupy one byte each in the byte code.
			Bytes.assertByte(position);
			Bytes.assertByte(identifier);
			_position = position;
			_identifier = identifier;
		}

		void appendTo(Bytes parameters)
		{
			// Position comes before identifier, the order that from reads back.
			parameters.append(_position).append(_identifier);
		}
		
		/**
		 * Retrieves the identifier used for proactive commands associated with the Menu Entry. This member
		 * provides a facility for reusing the same value in the setup menu and other contexts such as the
		 * <i>select item</i> proactive command.
		 * @return identifier used in proactive commands
		 */
		public int getIdentifier()
		{
			return _identifier;
		}

		/**
		 * Retrieves the relative ordering position of the Menu Entry with respect to other entries.
		 * @return relative ordering position
		 */
		public int getPosition()
		{
			return _position;
		}
		
		/**
		 * Stores the Menu Entry to a DOM element.
		 * @param parent parent node of <MenuEntry>
		 * @param namespaceUri namespace uri to add schema source (or <code>null</code>)
		 * @param prefix prefix for namespace (or empty string or <code>null</code>)
		 * @param localName element name (or <code>null</code> for <MenuEntry>)
		 * @return created <MenuEntry> element
		 * @throws XmlSaveException error creating <MenuEntry> element
		 */
		public Element saveXml(Element parent, String namespaceUri, String prefix, String localName)
			throws XmlSaveException
		{
			try
			{
				Element menuEntryElement = Util.Dom.createElementNs(parent, namespaceUri, prefix,
					Util.assign(localName, Xml.ElementName));

				// Position and identifier are each saved as a one-byte element and read back with
				// toInt by the XML constructor.
				new Bytes(1).set(0, _position).saveXml(menuEntryElement, namespaceUri,
					prefix, Xml.PositionElementName);
				new Bytes(1).set(0, _identifier).saveXml(menuEntryElement, namespaceUri,
					prefix, Xml.IdentifierElementName);
				parent.appendChild(menuEntryElement);
				return menuEntryElement;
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
		 * Retrieves the position followed by the identifier of the Menu Entry. Does not contain a length.
		 * @return byte code representation of the Menu Entry (2 bytes)
		 */
		public Bytes toBytes()
		{
			// Same 2-byte layout as appendTo, without a count or length byte.
			Bytes data = new Bytes(2);

			data.set(0, _position).set(1, _identifier);
			return data;
		}

		/**
		 * Constants (tags) used in XML definitions (elements) of the Menu Entry of the specific
		 * installation parameters.
		 */
		public interface Xml
		{
			static final String ElementName = "MenuEntry";
			static final String PositionElementName = "Position";
			static final String IdentifierElementName = "Identifier";
		}
	}

	/**
	 * Creator of a Minimum Security Level Parameter.
	 */
	public static class MinimumSecurityLevel implements Serializable
	{
		private static final long serialVersionUID = -1447885311111506963L;
		
		/**
		 * Minimum security level SPI1.
		 */
		public static final int MinimumSpi1 = 0x01;
		
		private int _parameter;
		private Bytes _data;

		/**
		 * Creates the Minimum Security Level Parameter with the specified data. The length byte (first byte)
		 * must not be specified.
		 * @param minSecurityLevelData minimum security level parameter to copy
		 */
		public MinimumSecurityLevel(Bytes minSecurityLevelData)
		{
			int length = minSecurityLevelData.getLength();
			
			if (length == 0)
				throw new IllegalArgumentException("No minimum security level parameter");

			_parameter = minSecurityLevelData.get(0);
			// SPI1 needs exactly one data byte after the parameter, so the whole input must be 2
			// bytes.
			if (_parameter == MinimumSpi1 && length != 2)
				throw new IllegalArgumentException("illegal data length for this MSL parameter");
			_data = minSecurityLevelData.getRight(length - 1);
		}

		/**
		 * Creates the Minimum Security Level Parameter from the specified XML element.
		 * @param element XML source element (<MinimumSecurityLevel>)
		 */
		public MinimumSecurityLevel(Element element) throws XmlLoadException
		{
			// Loaded without the length checks applied by the other constructors.
			_parameter = new Bytes(Util.Dom.getElementByTagNameNsAsserted(
				element, Xml.ParameterElementName)).toInt();
			_data = new Bytes(Util.Dom.getElementByTagNameNsAsserted(
				element, Xml.DataElementName));
		}
		
		/**
		 * Creates the Minimum Security Level Parameter with the specified information.
		 * @param parameter minimum security level parameter
		 * @param data minimum security level information
		 */
		public MinimumSecurityLevel(int parameter, Bytes data)
		{
			Bytes.assertByte(parameter);

			_parameter = parameter;
			// SPI1 requires exactly one data byte. Other parameters accept any data, including
			// null.
			if (parameter == MinimumSpi1 && (data == null || data.getLength() != 1))
				throw new IllegalArgumentException("illegal data length for this MSL parameter");
			_data = data;
		}
		
		void appendTo(Bytes parameters)
		{
			// The length byte counts the parameter byte plus the data. SPI1 with one data byte is
			// written as 02 01 followed by that byte.
			int mslLength = 1;		// default for parameter without data

			if (_data != null)
				mslLength += _data.getLength();
			parameters.append(mslLength).append(_parameter).append(_data);
		}

		/**
		 * Retrieves the minimum security level data.
		 * @return minimum security level
		 */
		public Bytes getData()
		{
			return _data;
		}

		/**
		 * Retrieves the minimum security level parameter.
		 * @return minimum security level parameter (e.g. <code>MinimumSpi1</code>)
		 */
		public int getParameter()
		{
			return _parameter;
		}
		
		/**
		 * Stores the minimum security level to a DOM element.
		 * @param parent parent node of <MinimumSecurityLevel>
		 * @param namespaceUri namespace uri to add schema source (or <code>null</code>)
		 * @param prefix prefix for namespace (or empty string or <code>null</code>)
		 * @param localName element name (or <code>null</code> for <MinimumSecurityLevel>)
		 * @return created <MinimumSecurityLevel> element
		 * @throws XmlSaveException error creating <MinimumSecurityLevel> element
		 */
		public Element saveXml(Element parent, String namespaceUri, String prefix,
			String localName) throws XmlSaveException
		{
			try
			{
				Element minimumSecurityLevelElement =
					Util.Dom.createElementNs(parent, namespaceUri, prefix,
						Util.assign(localName, Xml.ElementName));

				new Bytes(1).set(0, _parameter).saveXml(minimumSecurityLevelElement, namespaceUri,
					prefix, Xml.ParameterElementName);
				new Bytes(_data).saveXml(minimumSecurityLevelElement, namespaceUri,
					prefix, Xml.DataElementName);
				parent.appendChild(minimumSecurityLevelElement);
				return minimumSecurityLevelElement;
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
		 * Retrieves all the information from the Minimum Security Level Parameter, without the
		 * length byte.
		 * @return all information from the minimum security level object
		 */
		public Bytes toBytes()
		{
			Bytes data = new Bytes();

			data.append(_parameter);		// parameter
			data.append(_data);			// minimum security level data
			return data;
		}

		/**
		 * Constants (tags) used in XML definitions (elements) of the Minimum Security Level specific
		 * installation parameter.
		 */
		public interface Xml
		{
			static final String ElementName = "MinimumSecurityLevel";
			static final String ParameterElementName = "Parameter";
			static final String DataElementName = "Data";
		}
	}
	
	/**
	 * Defines a TAR value parameter.
	 */
	public static class TarValue implements Serializable
	{
		private static final long serialVersionUID = -92609411023884705L;
		
		private Bytes _tarValue;

		/**
		 * Creates the TAR value parameter with the specified 3 byte code. Use this constructor to
		 * restore the TAR value from a previously saved or transmitted byte code.
		 * @param tarValue TAR value
		 */
		public TarValue(Bytes tarValue)
		{
			// TAR values are fixed at 3 bytes, which the byte code layout relies on when it
			// derives the count from a length byte.
			if (tarValue.getLength() != 3)
				throw new IllegalArgumentException("illegal TAR value length");
			_tarValue = tarValue;
		}

		/**
		 * Creates the TAR value parameter from the specified XML element.
		 * @param element XML source element (<TarValue>)
		 */
		public TarValue(Element element) throws XmlLoadException
		{
			// The 3-byte length is not checked here, but appendToBytes and from both assume it.
			_tarValue = new Bytes(element);
		}
		
		/**
		 * Stores the TAR value parameter to a DOM element.
		 * @param parent parent node of <TarValue>
		 * @param namespaceUri namespace uri to add schema source (or <code>null</code>)
		 * @param prefix prefix for namespace (or empty string or <code>null</code>)
		 * @param localName element name (or <code>null</code> for <TarValue>)
		 * @return created <TarValue> element
		 * @throws XmlSaveException error creating <TarValue> element
		 */
		public Element saveXml(Element parent, String namespaceUri, String prefix,
			String localName) throws XmlSaveException
		{
			return new Bytes(_tarValue).saveXml(parent, namespaceUri, prefix,
				Util.assign(localName, Xml.ElementName));
		}
		
		/**
		 * Retrieves the TAR value in byte code format.
		 * @return original TAR value in byte code format
		 */
		public Bytes toBytes()
		{
			return _tarValue;
		}

		/**
		 * Constants (tags) used in XML definitions (elements) of the TAR value parameter.
		 */
		public interface Xml
		{
			static final String ElementName = "TarValue";
		}
	}
	
	/**
	 * Maximum length of a menu text (including the reserved icon byte).
	 */
	protected int _maxMenuTextLength;

	/**
	 * Maximum value supported for the number of channels in a Open Channel proactive command.
	 */
	protected int _maxNumberOfChannels;

	/**
	 * Maximum number of timers supported.
	 */
	protected int _maxNumberOfTimers;

	/**
	 * Collection of menu entries supported.
	 */
	protected ArrayList _menuEntries;

	/**
	 * SPI (minimum security level) of all messages transferred over the TSM control channel.
	 */
	protected MinimumSecurityLevel _msl;

	/**
	 * Collection of TAR values.
	 */
	protected ArrayList _tarValues;

	/**
	 * Priority level to deal with client application menu entry (0x00-0xFF). 0x00 is
	 * highest priority level.
	 */
	protected int _toolkitPriorityLevel;

	/**
	 * Defaults: 16 for the menu text length, -1 to mark the channel count as absent so the
	 * optional tail is omitted, and 0xFF for no toolkit priority.
	 */
	public EtsiSpecificInstallParameters()
	{
		_maxMenuTextLength = 16;
		_maxNumberOfChannels = -1;
		_maxNumberOfTimers = 0;
		_menuEntries = new ArrayList();
		_msl = null;
		_tarValues = new ArrayList();
		_toolkitPriorityLevel = 0xFF;				// no priority
	}

	/**
	 * Adds an entry to the set of Menu Entries.
	 * @param menuEntry menu entry supported
	 */
	public void addMenuEntry(MenuEntry menuEntry)
	{
		Util.assertParameter(menuEntry);
		_menuEntries.add(menuEntry);
	}
	
	/**
	 * Adds a TAR value to the collection of TAR values of this class. Use this method to
	 * restore the application's TAR values from a previously saved or transmitted byte code.
	 * @param tarValue TAR value
	 */
	public void addTarValue(TarValue tarValue)
	{
		Util.assertParameter(tarValue);
		_tarValues.add(tarValue);
	}
	
	/**
	 * Appends the specific Install Parameters data to the specified object.
	 * @param etsiSpecificInstallParameters object referencing the <i>specific parameters</i>
	 * @param includeTarValues include TAR value parameters even if empty
	 */
	protected void appendToBytes(Bytes etsiSpecificInstallParameters,
		boolean includeTarValues)
	{
		etsiSpecificInstallParameters.append(_toolkitPriorityLevel);
		etsiSpecificInstallParameters.append(_maxNumberOfTimers);
		etsiSpecificInstallParameters.append(_maxMenuTextLength);
		// A count byte follows, then 2 bytes per entry (position, identifier). Two entries give 02
		// p1 i1 p2 i2.
		etsiSpecificInstallParameters.append(_menuEntries.size());
		for (int i = 0; i < _menuEntries.size(); i++)
			((MenuEntry)_menuEntries.get(i)).appendTo(etsiSpecificInstallParameters);

		// The trailing fields are optional but positional. Each later field forces every earlier
		// one to be written, so a TAR list also emits a channel byte and an MSL length byte. With
		// no channels, no MSL and one TAR value the tail is 00 00 03 followed by the 3 TAR bytes.
		if (_maxNumberOfChannels >= 0 || _msl != null || _tarValues.size() > 0 ||
			includeTarValues)
		{
			// -1 marks the channel count as absent. It is written as 0 only because a later field
			// needs the position filled, so from reads it back as 0 rather than -1.
			etsiSpecificInstallParameters.append(_maxNumberOfChannels >= 0 ?
				_maxNumberOfChannels : 0);
			if (_msl != null || _tarValues.size() > 0 || includeTarValues)
			{
				if (_msl == null)
					etsiSpecificInstallParameters.append(0);
				else
					_msl.appendTo(etsiSpecificInstallParameters);

				if (_tarValues.size() > 0 || includeTarValues)
				{
					// The length byte counts TAR bytes, not entries. It assumes every TAR value is
					// exactly 3 bytes, so two values give 0x06.
					etsiSpecificInstallParameters.append(_tarValues.size() * 3);
					for (int i = 0; i < _tarValues.size(); i++)
						etsiSpecificInstallParameters.append(((TarValue)_tarValues.get(i)).toBytes());
				}
			}
		}
	}

	/**
	 * Clears the parameters for ETSI_SPECIFIC_INSTALL_PARAMETERS.
	 */
	protected void clear()
	{
		// Resets to zeros, not to the constructor defaults. The priority becomes 0x00, the highest
		// level, and the menu text length becomes 0. Only the channel count returns to its absent
		// marker -1.
		_toolkitPriorityLevel = 0;
		_maxNumberOfTimers = 0;
		_maxMenuTextLength = 0;
		_menuEntries.clear();
		_maxNumberOfChannels = -1;
		_msl = null;
		_tarValues.clear();
	}
	
	/**
	 * Retrieves the specific Install Parameters data from the input. The specified input source
	 * must be in the same format as written by the method <code>appendToBytes</code>.
	 * @param etsiSpecificInstallParameters byte code with the specific Install Parameters
	 * @param index offset within the Bytes object to start with
	 * @param tarValuesIncluded TAR value parameters guaranteed in byte code (but possibly empty)
	 * @return offset of next parameter after ETSI specific install parameters
	 * @throws IllegalArgumentException if the specified data is not in the correct format
	 */
	protected int from(Bytes etsiSpecificInstallParameters, int index, boolean tarValuesIncluded)
	{
		try
		{
			// Parsing adds to the existing menu entries and TAR values instead of replacing them.
			// Call clear first to fill a fresh object from byte code.
			int offset = index;

			_toolkitPriorityLevel = etsiSpecificInstallParameters.get(offset++);
			_maxNumberOfTimers = etsiSpecificInstallParameters.get(offset++);
			_maxMenuTextLength = etsiSpecificInstallParameters.get(offset++);
			int numberOfMenuEntries = etsiSpecificInstallParameters.get(offset++);
			for (int i = 0; i < numberOfMenuEntries; i++)
			{
				// Each entry is read as position then identifier, the same order that
				// MenuEntry.appendTo writes.
				_menuEntries.add(new MenuEntry(etsiSpecificInstallParameters.get(offset),
					etsiSpecificInstallParameters.get(offset + 1)));
				offset += 2;
			}

			// An optional field is read only while bytes remain or when tarValuesIncluded is set.
			// The test uses the length of the whole buffer, so a caller whose buffer continues
			// past this block must pass tarValuesIncluded, or the following bytes are read as
			// channels, MSL and TAR fields.
			if (etsiSpecificInstallParameters.getLength() > offset || tarValuesIncluded)
			{
				_maxNumberOfChannels = etsiSpecificInstallParameters.get(offset++);
				if (etsiSpecificInstallParameters.getLength() > offset || tarValuesIncluded)
				{
					int mslLength = etsiSpecificInstallParameters.get(offset++);
					// A zero MSL length means no MSL, matching the single 0 byte written by
					// appendToBytes. In that case _msl keeps whatever it held before.
					if (mslLength > 0)
					{
						_msl = new MinimumSecurityLevel(etsiSpecificInstallParameters.get(offset),
							etsiSpecificInstallParameters.getMid(offset + 1, mslLength - 1));
						// mslLength counts the parameter byte plus its data, so the next field
						// starts mslLength bytes further on.
						offset += mslLength;
					}
					if (etsiSpecificInstallParameters.getLength() > offset || tarValuesIncluded)
					{
						int tarValuesLength = etsiSpecificInstallParameters.get(offset++);
						int numberOfTarValues = tarValuesLength / 3;

						// Rejects a TAR length that is not a multiple of 3. For example, 7 gives 2
						// * 3 = 6, which does not match 7.
						if (numberOfTarValues * 3 != tarValuesLength)
							throw new IllegalArgumentException("Illegal TAR values");
						for (int i = 0; i < numberOfTarValues; i++)
						{
							_tarValues.add(new TarValue(
								etsiSpecificInstallParameters.getMid(offset, 3)));
							offset += 3;
						}
					}
				}
			}
			return offset;
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure while reading is reported as IllegalArgumentException, so callers
			// handle a single exception type for malformed input.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Retrieves the maximum length of a menu text (including the reserved icon byte). 
	 * @return maximum length of menu text
	 */
	public int getMaxMenuTextLength()
	{
		return _maxMenuTextLength;
	}

	/**
	 * Retrieves the maximum number of timers supported.
	 * @return maximum number of timers supported
	 */
	public int getMaxNumberOfTimers()
	{
		return _maxNumberOfTimers;
	}

	/**
	 * Retrieves all entries to the menu. All items of the returned array are of type
	 * <code>MenuEntry</code>.
	 * @return menu entries supported
	 */
	public MenuEntry[] getMenuEntries()
	{
		// The returned array is separate from the internal list, so changing its slots does not
		// change the stored entries.
		return (MenuEntry[])_menuEntries.toArray(new MenuEntry[_menuEntries.size()]);
	}

	/**
	 * Returns the object specifying the minimum security level required for any command
	 * send via the control channel.
	 * @return minimum security level
	 */
	public MinimumSecurityLevel getMinimumSecurityLevel()
	{
		return _msl;
	}

	/**
	 * Returns the TAR values associated with the Java Card applet.
	 * @return TAR values
	 */
	public TarValue[] getTarValues()
	{
		return (TarValue[])_tarValues.toArray(new TarValue[_tarValues.size()]);
	}

	/**
	 * Retrieves the priority level to deal with client application menu entry (0x00-0xFF).
	 * 0x00 is highest priority level.
	 * @return priority level
	 */
	public int getToolkitPrioryLevel()
	{
		return _toolkitPriorityLevel;
	}

	@Override
	public Element saveXml(Element parent) throws XmlSaveException
	{
		return saveXml(parent, null, null, null);
	}

	@Override
	public Element saveXml(Element parent, String elementName) throws XmlSaveException
	{
		return saveXml(parent, null, null, elementName);
	}

	/**
	 * Sets the maximum length of a menu text (including the reserved icon byte). 
	 * @param maxMenuTextLength maximum length of a menu text
	 */
	public void setMaxMenuTextLength(int maxMenuTextLength)
	{
		// Each of these values is written into a single byte and read back as one byte by from, so
		// values above 0xFF are refused.
		if (maxMenuTextLength > 0xFF)
			throw new IllegalArgumentException("specified value out of range");
		_maxMenuTextLength = maxMenuTextLength;
	}

	/**
	 * Sets the maximum number of timers supported.
	 * @param maxNumberOfTimers maximum number of timers supported
	 */
	public void setMaxNumberOfTimers(int maxNumberOfTimers)
	{
		if (maxNumberOfTimers > 0xFF)
			throw new IllegalArgumentException("specified value out of range");
		_maxNumberOfTimers = maxNumberOfTimers;
	}

	/**
	 * Sets the entries to be added to the menu. The items of the array must be of type
	 * <code>MenuEntry</code>.
	 * @param menuEntries menu entries supported
	 */
	public void setMenuEntries(MenuEntry[] menuEntries)
	{
		// Replaces the current entries rather than adding to them.
		_menuEntries.clear();
		Util.append(_menuEntries, menuEntries);
	}

	/**
	 * Sets the object to specify the minimum security level required for any command
	 * send via the control channel.
	 * @param minimumSecurityLevel minimum security level
	 */
	public void setMinimumSecurityLevel(MinimumSecurityLevel minimumSecurityLevel)
	{
		_msl = minimumSecurityLevel;
	}

	/**
	 * Replaces the current TAR values rather than adding to them. Each value is expected to be 3
	 * bytes for appendToBytes.
	 */
	public void setTarValues(TarValue[] tarValues)
	{
		_tarValues.clear();
		Util.append(_tarValues, tarValues);
	}

	/**
	 * Sets the priority level to deal with client application menu entry (0x00-0xFF).
	 * 0x00 is highest priority level.
	 * @param toolkitPriorityLevel priority level
	 */
	public void setToolkitPriorityLevel(int toolkitPriorityLevel)
	{
		// Priority 0xFF is the constructor's "no priority" value.
		if (toolkitPriorityLevel > 0xFF)
			throw new IllegalArgumentException("specified value out of range");
		_toolkitPriorityLevel = toolkitPriorityLevel;
	}
}
