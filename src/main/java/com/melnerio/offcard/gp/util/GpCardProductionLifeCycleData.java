/*
 * Wraps one 42-byte record held in a single buffer and reads or writes each of its fields at fixed
 * offsets: as raw bytes, as numbers through the buffer's integer accessors, or, for the 2-byte
 * date fields, as a Calendar through a static decoder and encoder for a one-digit-year,
 * day-of-year BCD format. Every accessor works on that same buffer, so a setter changes what later
 * getters, mask matching and saving see. Masks with 'X' wildcards test the buffer digit by digit.
 * The XML form stores the whole buffer as one hex Value attribute, which is all that loading
 * reads, and adds a nested breakdown of the ROM and EEPROM parts with decoded dates.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesLengthRestriction;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Element;

public class GpCardProductionLifeCycleData implements IXmlNsSerializable {
	/**
	 * Element and attribute names shared by saveXml, loadXml and the Element constructor; the root
	 * element name also carries the default namespace and prefix that the shorter saveXml
	 * overloads pass on.
	 */
	public interface Xml {
		XmlElementName ElementName = new XmlElementName("Cplc");
		String ValueAttributeName = "Value";
		String NameAttributeName = "Name";
		String DateAttributeName = "Date";
		String GroupElementName = "CplcGroup";
		String ElementElementName = "CplcElement";
	}

	/**
	 * Attached to the buffer in its field initializer; one static instance is shared by every
	 * object.
	 */
	private static final BytesLengthRestriction Restriction = new BytesLengthRestriction(42, 42, true);

	/**
	 * Decodes two BCD bytes into year digit, hundreds, tens and ones of the day of the year. The
	 * result keeps the current time of day, and its year depends on the clock at the moment of the
	 * call, so the same bytes can decode to different years over time.
	 */
	public static Calendar getCalendar(Bytes encodedDate) {
		if (encodedDate.getLength() != 2)
			throw new IllegalArgumentException("illegal encoded date length");

		// Masking the low byte value with shifts and 0x0f splits each byte into its high and low
		// nibble; a hundreds nibble above 3 is rejected below, since no day of the year exceeds
		// 366.
		int modYear = encodedDate.get(0) >>> 4;
		int days3 = encodedDate.get(0) & 0x0f;
		int days2 = encodedDate.get(1) >>> 4;
		int days1 = encodedDate.get(1) & 0x0f;

		if (modYear > 9 || days3 > 3 || days2 > 9 || days1 > 9)
			throw new IllegalArgumentException("illegal date digit");

		// Example: bytes 0x72 0x56 give year digit 7 and day 256.
		int days = days3 * 100 + days2 * 10 + days1;
		if (days < 1 || days > 366)
			throw new IllegalArgumentException("illegal day of the year");

		Calendar date = Calendar.getInstance();
		int currentYear = date.get(Calendar.YEAR);
		int currentDays = date.get(Calendar.DAY_OF_YEAR);

		// the year digit refers to the most recent year, not in the future, ending with it
		int year = currentYear / 10 * 10 + modYear;
		if (year == currentYear) {
			if (days > currentDays)
				year -= 10;
		} else if (year > currentYear)
			year -= 10;

		// move to the requested day of the year within that year
		date.set(Calendar.YEAR, year);
		// Changing only YEAR leaves the day of the year roughly where it was, so its actual value
		// is read back and the difference is added to land exactly on the encoded day.
		currentDays = date.get(Calendar.DAY_OF_YEAR);
		date.add(Calendar.DAY_OF_YEAR, days - currentDays);
		// Day 366 in a year without one rolls into the following year, which this check turns into
		// an exception.
		if (year != date.get(Calendar.YEAR))
			throw new IllegalArgumentException("illegal day of the year");

		return date;
	}

	/**
	 * Inverse of getCalendar but lossy: only the last year digit survives, so decoding the result
	 * may yield a different decade. Example: day 256 of a year ending in 7 encodes as 0x72 0x56.
	 */
	public static Bytes getEncodedDate(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		/*
		 * Day of year, 1-366.
		 */
		int days = calendar.get(Calendar.DAY_OF_YEAR);

		Bytes encodedDate = new Bytes(2);
		encodedDate.set(0, ((year % 10) << 4) | ((days / 100) % 10));
		encodedDate.set(1, (((days / 10) % 10) << 4) | (days % 10));

		return encodedDate;
	}

	/**
	 * The one buffer behind every getter and setter; setData writes into it rather than replacing
	 * it, so the restriction attached here stays in place.
	 */
	private Bytes _cplc = new Bytes(42).setRestriction(Restriction);

	public GpCardProductionLifeCycleData() {
	}

	/**
	 * Throws IllegalArgumentException unless the data is exactly 42 bytes long.
	 */
	public GpCardProductionLifeCycleData(Bytes data) {
		setData(data);
	}

	/**
	 * Same parsing as loadXml: only the Value attribute is read, and any failure, including a
	 * wrong length, is rethrown as XmlLoadException with the original as cause.
	 */
	public GpCardProductionLifeCycleData(Element element) throws XmlLoadException {
		try {
			setData(new Bytes(element.getAttribute(Xml.ValueAttributeName)));
		} catch (Exception exception) {
			throw new XmlLoadException(exception.getMessage(), exception);
		}
	}

	/**
	 * Returns the live buffer itself, so changes made to it alter this object; use toBytes for a
	 * separate copy.
	 */
	public Bytes getData() {
		return _cplc;
	}

	/**
	 * The EEPROM part spans bytes 10 to 41 and contains every field from the IC fabrication date
	 * onward, including both 8-byte personalizer blocks.
	 */
	public Bytes getEpromData() {
		return _cplc.getMid(10, 32);
	}

	public Bytes getEpromPersonalizerData() {
		return _cplc.getMid(34, 8);
	}

	public Bytes getEpromPrePersonalizerData() {
		return _cplc.getMid(26, 8);
	}

	/**
	 * Numeric getters read the same bytes as the matching Data getter; 2-byte fields come back as
	 * int and 4-byte fields as long.
	 */
	public int getIcBatchIdentifier() {
		return _cplc.getInt(16, 2);
	}

	public Bytes getIcBatchIdentifierData() {
		return _cplc.getMid(16, 2);
	}

	public int getIccManufacturer() {
		return _cplc.getInt(22, 2);
	}

	public Bytes getIccManufacturerData() {
		return _cplc.getMid(22, 2);
	}

	/**
	 * Each Calendar getter decodes its 2-byte field through getCalendar and so throws
	 * IllegalArgumentException for bytes that are not a valid date.
	 */
	public Calendar getIcEmbeddingDate() {
		return GpCardProductionLifeCycleData.getCalendar(getIcEmbeddingDateData());
	}

	public Bytes getIcEmbeddingDateData() {
		return _cplc.getMid(24, 2);
	}

	public Calendar getIcFabricationDate() {
		return GpCardProductionLifeCycleData.getCalendar(getIcFabricationDateData());
	}

	public Bytes getIcFabricationDateData() {
		return _cplc.getMid(10, 2);
	}

	public int getIcFabricator() {
		return _cplc.getInt(0, 2);
	}

	public Bytes getIcFabricatorData() {
		return _cplc.getMid(0, 2);
	}

	public int getIcModuleFabricator() {
		return _cplc.getInt(18, 2);
	}

	public Bytes getIcModuleFabricatorData() {
		return _cplc.getMid(18, 2);
	}

	public Calendar getIcModulePackagingDate() {
		return GpCardProductionLifeCycleData.getCalendar(getIcModulePackagingDateData());
	}

	public Bytes getIcModulePackagingDateData() {
		return _cplc.getMid(20, 2);
	}

	public Calendar getIcPersonalizationDate() {
		return GpCardProductionLifeCycleData.getCalendar(getIcPersonalizationDateData());
	}

	public Bytes getIcPersonalizationDateData() {
		return _cplc.getMid(36, 2);
	}

	public long getIcPersonalizationEquipmentIdentifier() {
		return _cplc.getLong(38, 4);
	}

	public Bytes getIcPersonalizationEquipmentIdentifierData() {
		return _cplc.getMid(38, 4);
	}

	public int getIcPersonalizer() {
		return _cplc.getInt(34, 2);
	}

	public Bytes getIcPersonalizerData() {
		return _cplc.getMid(34, 2);
	}

	public Calendar getIcPrePersonalizationDate() {
		return GpCardProductionLifeCycleData.getCalendar(getIcPrePersonalizationDateData());
	}

	public Bytes getIcPrePersonalizationDateData() {
		return _cplc.getMid(28, 2);
	}

	public long getIcPrePersonalizationEquipmentIdentifier() {
		return _cplc.getLong(30, 4);
	}

	public Bytes getIcPrePersonalizationEquipmentIdentifierData() {
		return _cplc.getMid(30, 4);
	}

	public int getIcPrePersonalizer() {
		return _cplc.getInt(26, 2);
	}

	public Bytes getIcPrePersonalizerData() {
		return _cplc.getMid(26, 2);
	}

	public long getIcSerialNumber() {
		return _cplc.getLong(12, 4);
	}

	public Bytes getIcSerialNumberData() {
		return _cplc.getMid(12, 4);
	}

	public int getIcType() {
		return _cplc.getInt(2, 2);
	}

	public Bytes getIcTypeData() {
		return _cplc.getMid(2, 2);
	}

	public int getOperatingSystemIdentifier() {
		return _cplc.getInt(4, 2);
	}

	public Bytes getOperatingSystemIdentifierData() {
		return _cplc.getMid(4, 2);
	}

	public Calendar getOperatingSystemReleaseDate() {
		return GpCardProductionLifeCycleData.getCalendar(getOperatingSystemReleaseDateData());
	}

	public Bytes getOperatingSystemReleaseDateData() {
		return _cplc.getMid(6, 2);
	}

	public int getOperatingSystemReleaseLevel() {
		return _cplc.getInt(8, 2);
	}

	public Bytes getOperatingSystemReleaseLevelData() {
		return _cplc.getMid(8, 2);
	}

	/**
	 * The ROM part covers bytes 0 to 9: fabricator, type, operating system identifier, release
	 * date and release level.
	 */
	public Bytes getRomData() {
		return _cplc.getMid(0, 10);
	}

	/**
	 * @param mask
	 *            Hexadecimal mask string, lower or upper case. Character 'X'
	 *            stands for a digit that is not compared.
	 * @return True, if the masked card production and life cycle data match the
	 *         masked parameter; else false.
	 */
	public boolean match(String mask) {
		// Two copies of the mask are built: one becomes the AND mask and the other the expected
		// value.
		char[] maskChars = mask.toCharArray();
		char[] targetChars = mask.toCharArray();

		for (int i = 0; i < maskChars.length; i++) {
			// Any hex digit becomes F in the AND mask, so that nibble of the buffer is kept for
			// comparison; 'X' is not a hex digit, so it passes this step unchanged.
			if (Character.digit(maskChars[i], 16) >= 0)
				maskChars[i] = 'F';

			// A wildcard becomes 0 in both copies, so the masked nibble is always 0 and always
			// equals the expected 0.
			if (Character.toUpperCase(maskChars[i]) == 'X') {
				maskChars[i] = '0';
				targetChars[i] = '0';
			}
		}

		// Both strings are parsed as hex and sized to the buffer length with setLength before the
		// comparison.
		Bytes maskData = new Bytes(new String(maskChars)).setLength(_cplc.getLength());
		Bytes targetData = new Bytes(new String(targetChars)).setLength(_cplc.getLength());
		// Example: mask "4X90" yields AND mask F0FF and expected 4090; a buffer starting 47 90
		// masks to 40 90 and matches.
		if (maskData.and(_cplc).compareTo(targetData) == 0)
			return true;
		return false;
	}

	/**
	 * @param masks
	 *            Mask strings; 'X' stands for a digit that is not compared.
	 * @param and
	 *            If true, the method returns only true, if the card production
	 *            and life cycle data match all of the masks. Else it returns
	 *            true, if they match one of the masks.
	 * @return True, if the masked card production and life cycle data match the
	 *         masks as requested.
	 */
	public boolean match(String[] masks, boolean and) {
		// Stops at the first failure when all masks must match, or at the first success when any
		// mask suffices.
		for (int i = 0; i < masks.length; i++) {
			boolean matched = match(masks[i]);
			if (and) {
				if (!matched)
					return false;
			} else if (matched)
				return true;
		}
		// An empty mask array falls through to here, giving true for the all-masks mode and false
		// for the any-mask mode.
		if (and)
			return true;
		return false;
	}

	/**
	 * Rejects any length other than 42 before touching the buffer, so a failed call leaves the old
	 * content intact; null data fails on getLength.
	 */
	public void setData(Bytes data) {
		if (data.getLength() != 42)
			throw new IllegalArgumentException("illegal CPLC data length");

		_cplc.assign(data);
	}

	/**
	 * Raw setters copy a fixed count of bytes from the start of the given data into the field's
	 * offset; the block setters overwrite every field inside their range.
	 */
	public void setEpromData(Bytes data) {
		_cplc.set(10, data, 0, 32);
	}

	public void setEpromPersonalizerData(Bytes data) {
		_cplc.set(34, data, 0, 8);
	}

	public void setEpromPrePersonalizerData(Bytes data) {
		_cplc.set(26, data, 0, 8);
	}

	/**
	 * Numeric setters write the value into the field's byte count through setLong; int arguments
	 * are widened to long first.
	 */
	public void setIcBatchIdentifier(int data) {
		_cplc.setLong(16, data, 2);
	}

	public void setIcBatchIdentifierData(Bytes data) {
		_cplc.set(16, data, 0, 2);
	}

	public void setIccManufacturer(int data) {
		_cplc.setLong(22, data, 2);
	}

	public void setIccManufacturerData(Bytes data) {
		_cplc.set(22, data, 0, 2);
	}

	/**
	 * Date setters encode through getEncodedDate, so only the last digit of the year is stored.
	 */
	public void setIcEmbeddingDate(Calendar calendar) {
		setIcEmbeddingDateData(GpCardProductionLifeCycleData.getEncodedDate(calendar));
	}

	public void setIcEmbeddingDateData(Bytes data) {
		_cplc.set(24, data, 0, 2);
	}

	public void setIcFabricationDate(Calendar calendar) {
		setIcFabricationDateData(GpCardProductionLifeCycleData.getEncodedDate(calendar));
	}

	public void setIcFabricationDateData(Bytes data) {
		_cplc.set(10, data, 0, 2);
	}

	public void setIcFabricator(int data) {
		_cplc.setLong(0, data, 2);
	}

	public void setIcFabricatorData(Bytes data) {
		_cplc.set(0, data, 0, 2);
	}

	public void setIcModuleFabricator(int data) {
		_cplc.setLong(18, data, 2);
	}

	public void setIcModuleFabricatorData(Bytes data) {
		_cplc.set(18, data, 0, 2);
	}

	public void setIcModulePackagingDate(Calendar calendar) {
		setIcModulePackagingDateData(GpCardProductionLifeCycleData.getEncodedDate(calendar));
	}

	public void setIcModulePackagingDateData(Bytes data) {
		_cplc.set(20, data, 0, 2);
	}

	public void setIcPersonalizationDate(Calendar calendar) {
		setIcPersonalizationDateData(GpCardProductionLifeCycleData.getEncodedDate(calendar));
	}

	public void setIcPersonalizationDateData(Bytes data) {
		_cplc.set(36, data, 0, 2);
	}

	public void setIcPersonalizationEquipmentIdentifier(long data) {
		_cplc.setLong(38, data, 4);
	}

	public void setIcPersonalizationEquipmentIdentifierData(Bytes data) {
		_cplc.set(38, data, 0, 4);
	}

	public void setIcPersonalizer(int data) {
		_cplc.setLong(34, data, 2);
	}

	public void setIcPersonalizerData(Bytes data) {
		_cplc.set(34, data, 0, 2);
	}

	public void setIcPrePersonalizationDate(Calendar calendar) {
		setIcPrePersonalizationDateData(GpCardProductionLifeCycleData.getEncodedDate(calendar));
	}

	public void setIcPrePersonalizationDateData(Bytes data) {
		_cplc.set(28, data, 0, 2);
	}

	public void setIcPrePersonalizationEquipmentIdentifier(long data) {
		_cplc.setLong(30, data, 4);
	}

	public void setIcPrePersonalizationEquipmentIdentifierData(Bytes data) {
		_cplc.set(30, data, 0, 4);
	}

	public void setIcPrePersonalizer(int data) {
		_cplc.setLong(26, data, 2);
	}

	public void setIcPrePersonalizerData(Bytes data) {
		_cplc.set(26, data, 0, 2);
	}

	public void setIcSerialNumber(long data) {
		_cplc.setLong(12, data, 4);
	}

	public void setIcSerialNumberData(Bytes data) {
		_cplc.set(12, data, 0, 4);
	}

	public void setIcType(int data) {
		_cplc.setLong(2, data, 2);
	}

	public void setIcTypeData(Bytes data) {
		_cplc.set(2, data, 0, 2);
	}

	public void setOperatingSystemIdentifier(int data) {
		_cplc.setLong(4, data, 2);
	}

	public void setOperatingSystemIdentifierData(Bytes data) {
		_cplc.set(4, data, 0, 2);
	}

	public void setOperatingSystemReleaseDate(Calendar calendar) {
		setOperatingSystemReleaseDateData(GpCardProductionLifeCycleData.getEncodedDate(calendar));
	}

	public void setOperatingSystemReleaseDateData(Bytes data) {
		_cplc.set(6, data, 0, 2);
	}

	public void setOperatingSystemReleaseLevel(int data) {
		_cplc.setLong(8, data, 2);
	}

	public void setOperatingSystemReleaseLevelData(Bytes data) {
		_cplc.set(8, data, 0, 2);
	}

	public void setRomData(Bytes data) {
		_cplc.set(0, data, 0, 10);
	}

	/**
	 * Unlike getData, returns a clone, so the caller can change it without affecting this object.
	 */
	public Bytes toBytes() {
		return (Bytes) _cplc.clone();
	}

	@Override
	public String toString() {
		// Produces the same string that saveXml stores as the Value attribute and that loading
		// parses back.
		return _cplc.toString();
	}

	/**
	 * Same parsing and wrapping as the Element constructor; the group and element children written
	 * by saveXml are ignored.
	 */
	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
			setData(new Bytes(element.getAttribute(Xml.ValueAttributeName)));
		} catch (Exception exception) {
			throw new XmlLoadException(exception.getMessage(), exception);
		}
	}

	/**
	 * Uses the namespace and prefix of Xml.ElementName with a null local name.
	 */
	@Override
	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, Xml.ElementName.getNamespaceUri(),
				Xml.ElementName.getPrefix(), null);
	}

	@Override
	public Element saveXml(Element parent, String elementName) throws XmlSaveException {
		return saveXml(parent, Xml.ElementName.getNamespaceUri(),
				Xml.ElementName.getPrefix(), elementName);
	}

	/**
	 * The root element is appended to the parent before its children are built; children are
	 * created through the root or group element they belong to.
	 */
	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix, String localName) throws XmlSaveException {
		Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, localName, Xml.ElementName);
		// This full hex value is the only part that loading reads back; the groups below only
		// describe it.
		element.setAttribute(Xml.ValueAttributeName, _cplc.toString());
		parent.appendChild(element);

		// The ROM group lists its five fields in byte order, from offset 0 to 9.
		Element group = Util.Dom.createElementNs(element, Xml.GroupElementName);
		group.setAttribute(Xml.NameAttributeName, "ROM Part");
		group.setAttribute(Xml.ValueAttributeName, getRomData().toString());
		element.appendChild(group);

		GpCardProductionLifeCycleData.saveElement(group, "IC Fabricator", getIcFabricatorData());
		GpCardProductionLifeCycleData.saveElement(group, "IC Type", getIcTypeData());
		GpCardProductionLifeCycleData.saveElement(group, "Operating System Identifier", getOperatingSystemIdentifierData());

		GpCardProductionLifeCycleData.saveElementDate(group, "Operating System Release Date", getOperatingSystemReleaseDateData());

		GpCardProductionLifeCycleData.saveElement(group, "Operating System Release Level", getOperatingSystemReleaseLevelData());

		// The EEPROM group repeats the layout from offset 10 onward and nests the two 8-byte
		// personalizer blocks as sub-groups.
		group = Util.Dom.createElementNs(element, Xml.GroupElementName);
		group.setAttribute(Xml.NameAttributeName, "EEPROM Part");
		group.setAttribute(Xml.ValueAttributeName, getEpromData().toString());
		element.appendChild(group);

		GpCardProductionLifeCycleData.saveElementDate(group, "IC Fabrication Date", getIcFabricationDateData());
		GpCardProductionLifeCycleData.saveElement(group, "IC Serial Number", getIcSerialNumberData());
		GpCardProductionLifeCycleData.saveElement(group, "IC Batch Identifier", getIcBatchIdentifierData());
		GpCardProductionLifeCycleData.saveElement(group, "IC Module Fabricator", getIcModuleFabricatorData());
		GpCardProductionLifeCycleData.saveElementDate(group, "IC Module Packaging Date", getIcModulePackagingDateData());
		GpCardProductionLifeCycleData.saveElement(group, "ICC Manufacturer", getIccManufacturerData());
		GpCardProductionLifeCycleData.saveElementDate(group, "IC Embedding Date", getIcEmbeddingDateData());

		// Pre-personalization sub-group: personalizer, date and equipment identifier from bytes 26
		// to 33.
		Element subGroup = Util.Dom.createElementNs(group, Xml.GroupElementName);
		subGroup.setAttribute(Xml.NameAttributeName, "Pre-Personalization Data");
		subGroup.setAttribute(Xml.ValueAttributeName, getEpromPrePersonalizerData().toString());
		group.appendChild(subGroup);

		GpCardProductionLifeCycleData.saveElement(subGroup, "IC Pre-Personalizer", getIcPrePersonalizerData());
		GpCardProductionLifeCycleData.saveElementDate(subGroup, "IC Pre-Personalization Date", getIcPrePersonalizationDateData());
		GpCardProductionLifeCycleData.saveElement(subGroup, "IC Pre-Personalization Equipment Identifier", getIcPrePersonalizationEquipmentIdentifierData());

		// Personalization sub-group: the same three fields from bytes 34 to 41.
		subGroup = Util.Dom.createElementNs(group, Xml.GroupElementName);
		subGroup.setAttribute(Xml.NameAttributeName, "Personalization Data");
		subGroup.setAttribute(Xml.ValueAttributeName, getEpromPersonalizerData().toString());
		group.appendChild(subGroup);

		GpCardProductionLifeCycleData.saveElement(subGroup, "IC Personalizer", getIcPersonalizerData());
		GpCardProductionLifeCycleData.saveElementDate(subGroup, "IC Personalization Date", getIcPersonalizationDateData());
		GpCardProductionLifeCycleData.saveElement(subGroup, "IC Personalization Equipment Identifier", getIcPersonalizationEquipmentIdentifierData());

		return element;
	}

	/**
	 * Writes one field as a child element with optional Name and Value attributes and returns it
	 * after appending.
	 */
	private static Element saveElement(Element parent, String name, Bytes value) {
		Element element = Util.Dom.createElementNs(parent, Xml.ElementElementName);
		if (name != null)
			element.setAttribute(Xml.NameAttributeName, name);
		if (value != null)
			element.setAttribute(Xml.ValueAttributeName, value.toString());
		parent.appendChild(element);

		return element;
	}

	/**
	 * Like saveElement, but also adds a Date attribute formatted as yyyy-MM-dd when the bytes
	 * decode; its year depends on the clock at save time.
	 */
	private static Element saveElementDate(Element parent, String name, Bytes value) {
		Element element = Util.Dom.createElementNs(parent, Xml.ElementElementName);
		if (name != null)
			element.setAttribute(Xml.NameAttributeName, name);
		if (value != null) {
			element.setAttribute(Xml.ValueAttributeName, value.toString());

			// getCalendar throws for undecodable bytes, for example a day field of 000 or a nibble
			// above 9; the exception is swallowed so the save continues.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				element.setAttribute(Xml.DateAttributeName, sdf.format(getCalendar(value).getTime()));
			} catch (Exception exception) {
				// the date attribute is left out for undecodable dates
			}
		}
		parent.appendChild(element);

		return element;
	}
}
