/*
 * Builds and parses a TLV-encoded block of NFC install parameters. assign(Bytes) clears every
 * field, splits the input into TLVs for the seven tags in Tags and sends each one to a setter; tag
 * 91 is further split by its first byte into five protocol data fields. toBytes writes each
 * non-null field back as a TLV in a fixed order. Setters store their input as a new read-only
 * Bytes, or null, and null fields are left out of the output. Three nested classes wrap single
 * values: a one-byte priority, a one-byte property bitmask and a protocol pattern with its own
 * type-prefixed layout.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.BytesReadOnlyRestriction;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.tlv.BerTag;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

import java.io.Serializable;

public class NfcSpecificInstallParameters implements IBytesSerializable, Serializable
{

	/**
	 * Holds one byte that is compared against the three constants below; any other byte value
	 * makes all three is-methods return false.
	 */
	public static class NfcApplicationPriority implements IBytesSerializable
	{
		private final static int PRIORITY_UNCHANGED = 0x00;

		private final static int NO_PRIORITY_REQUIRED = 0x01;

		private final static int PRIORITY_REQUIRED = 0x02;

		private Bytes _encoding = null;

		public NfcApplicationPriority()
		{
			_encoding = new Bytes(1);
		}

		public NfcApplicationPriority(Bytes encoding)
		{
			// Only a one-byte encoding is accepted, so the index 0 that every accessor reads or
			// writes exists.
			if (encoding.getLength() != 1)
			{
				throw new IllegalArgumentException("Illegal application priority encoding");
			}
			_encoding = new Bytes(encoding);
		}

		public boolean isPriorityNotRequired()
		{
			return _encoding.get(0) == NO_PRIORITY_REQUIRED;
		}

		public boolean isPriorityRequired()
		{
			return _encoding.get(0) == PRIORITY_REQUIRED;
		}

		public boolean isPriorityUnchanged()
		{
			return _encoding.get(0) == PRIORITY_UNCHANGED;
		}

		public void setPriorityNotRequired()
		{
			_encoding.set(0, NO_PRIORITY_REQUIRED);
		}

		public void setPriorityRequired()
		{
			_encoding.set(0, PRIORITY_REQUIRED);
		}

		public void setPriorityUnchanged()
		{
			_encoding.set(0, PRIORITY_UNCHANGED);
		}

		@Override
		public Bytes toBytes()
		{
			return (Bytes) _encoding.clone();
		}
	}

	/**
	 * Wrapper class for the application specific NFC protocol pattern
	 */
	public static class NfcProtocolPattern implements IBytesSerializable
	{

		private final static int NO_RECOGNITION = 0x00;

		private final static int STRING_RECOGNITION = 0x01;

		private final static int BITMAP_RECOGNITION = 0x02;

		private int _type = NO_RECOGNITION;

		private int _stringOffset = 0;

		private Bytes _stringPattern = new Bytes();

		private Bytes _bitmapData = new Bytes();

		private Bytes _bitmapMask = new Bytes();

		/**
		 * Default constructor creating a protocol pattern of type
		 * <i>NO_RECOGNITION</i>
		 */
		public NfcProtocolPattern()
		{
			_type = NO_RECOGNITION;
		}

		/**
		 * Decodes a type byte followed by a body that depends on the type: nothing for no
		 * recognition, a two-byte offset plus pattern for string recognition, or data and mask
		 * halves of equal length for bitmap recognition. Empty input and unknown type bytes throw
		 * IllegalArgumentException.
		 */
		public NfcProtocolPattern(Bytes encoding)
		{
			if (encoding.getLength() == 0)
			{
				throw new IllegalArgumentException("Illegal protocol pattern encoding");
			}
			_type = encoding.get(0);
			switch (_type)
			{
			case NO_RECOGNITION:
				if (encoding.getLength() != 1)
				{
					throw new IllegalArgumentException("Illegal protocol pattern encoding");
				}
				break;
			case STRING_RECOGNITION:
				try
				{
					// Bytes 1 and 2 hold the offset and the pattern starts at byte 3; any
					// exception while reading them is rethrown as IllegalArgumentException.
					_stringOffset = encoding.getInt(1, 2);
					_stringPattern.assign(encoding.getMid(3, -1));
				}
				catch (Exception cause)
				{
					throw new IllegalArgumentException("Illegal string protocol pattern parameter");
				}
				break;
			case BITMAP_RECOGNITION:
				// The total length must be odd: one type byte plus two halves of equal length. For
				// a 7-byte encoding, len is (7 - 1) / 2 = 3, so the data is bytes 1 to 3 and the
				// mask is bytes 4 to 6.
				if ((encoding.getLength() & 0x00000001) == 0)
				{
					throw new IllegalArgumentException("Illegal bitmap protocol pattern parameter");
				}
				try
				{
					int len = (encoding.getLength() - 1) / 2;
					_bitmapData.assign(encoding.getMid(1, len));
					_bitmapMask.assign(encoding.getMid(len + 1, len));
				}
				catch (Exception cause)
				{
					throw new IllegalArgumentException("Illegal string protocol pattern parameter");
				}
				break;
			default:
				throw new IllegalArgumentException("Illegal protocol pattern algorithm");
			}
		}

		public Bytes getBitmapData()
		{
			return _bitmapData;
		}

		public Bytes getBitmapMask()
		{
			return _bitmapMask;
		}

		public int getStringOffset()
		{
			return _stringOffset;
		}

		public Bytes getStringPattern()
		{
			return _stringPattern;
		}

		public boolean isBitmapRecognition()
		{
			return _type == BITMAP_RECOGNITION;
		}

		public boolean isNoRecognition()
		{
			return _type == NO_RECOGNITION;
		}

		public boolean isStringRecognition()
		{
			return _type == STRING_RECOGNITION;
		}

		public void setBitmapData(Bytes data)
		{
			_bitmapData.assign(data);
		}

		public void setBitmapMask(Bytes mask)
		{
			_bitmapMask.assign(mask);
		}

		/**
		 * Changing the type leaves the data stored for other types in place; toBytes writes only
		 * the fields that belong to the current type.
		 */
		public void setBitmapRecognition()
		{
			_type = BITMAP_RECOGNITION;
		}

		public void setNoRecognition()
		{
			_type = NO_RECOGNITION;
		}

		public void setStringOffset(int offset)
		{
			_stringOffset = offset;
		}

		public void setStringPattern(Bytes pattern)
		{
			_stringPattern.assign(pattern);
		}

		public void setStringRecognition()
		{
			_type = STRING_RECOGNITION;
		}

		@Override
		public Bytes toBytes()
		{
			// Writes the type byte first, then the body in the same layout that the decoding
			// constructor reads for that type.
			Bytes encoding = new Bytes(1).set(0, _type);
			switch (_type)
			{
			case NO_RECOGNITION:
				break;
			case STRING_RECOGNITION:
				// Grows the buffer to three bytes so setLong can write the offset into bytes 1 and
				// 2 before the pattern is appended.
				encoding.setLength(3);
				encoding.setLong(1, _stringOffset, 2);
				encoding.append(_stringPattern);
				break;
			case BITMAP_RECOGNITION:
				// With unequal lengths the constructor would split the result at the wrong point,
				// since it takes two equal halves. So the mismatch is rejected here.
				if (_bitmapData.getLength() != _bitmapMask.getLength())
				{
					throw new InvalidDataException("Incompatible bitmap protocol pattern parameter lengths");
				}
				encoding.append(_bitmapData);
				encoding.append(_bitmapMask);
				break;
			default:
				throw new InvalidDataException("Illegal protocol pattern algorithm");
			}
			return encoding;
		}
	}

	/**
	 * One-byte bitmask in which the accessors read and write bits 0, 2, 3 and 4; bit 1 and the
	 * higher bits keep whatever the encoding brought in.
	 */
	public static class NfcSdProperties implements IBytesSerializable
	{

		private Bytes _encoding = null;

		public NfcSdProperties()
		{
			_encoding = new Bytes(1);
		}

		public NfcSdProperties(Bytes encoding)
		{
			if (encoding.getLength() != 1)
			{
				throw new IllegalArgumentException("Illegal SD properties encoding");
			}
			_encoding = new Bytes(encoding);
		}

		public boolean isConfidentialLoadingRequired()
		{
			return _encoding.getBit(2, false);
		}

		public boolean isCumulativeContentDeletionEnabled()
		{
			return _encoding.getBit(0, false);
		}

		public boolean isExternalAccessOnlyByOta()
		{
			return _encoding.getBit(4, false);
		}

		public boolean isUseOfOtaKeysForbidden()
		{
			return _encoding.getBit(3, false);
		}

		public void setConfidentialLoading(boolean required)
		{
			_encoding.setBit(2, false, required);
		}

		public void setCumulativeContentDeletion(boolean enabled)
		{
			_encoding.setBit(0, false, enabled);
		}

		public void setExternalAccess(boolean onlyByOta)
		{
			_encoding.setBit(4, false, onlyByOta);
		}

		public void setUseOfOtaKeys(boolean forbidden)
		{
			_encoding.setBit(3, false, forbidden);
		}

		@Override
		public Bytes toBytes()
		{
			return (Bytes) _encoding.clone();
		}
	}

	private static final long serialVersionUID = -8255112887354231371L;

	/**
	 * GlobalPlatform Tags
	 */
	public static final ITag SdPropertiesTag = new BerTag("80").setLengthCodec(ByteLengthCodec.getInstance());

	public static final ITag MemoryQuotaTag = new BerTag("81").setLengthCodec(ByteLengthCodec.getInstance());

	public static final ITag AdfCreationControlTag = new BerTag("83").setLengthCodec(ByteLengthCodec.getInstance());

	public static final ITag ApplicationPriorityTag = new BerTag("90").setLengthCodec(ByteLengthCodec.getInstance());

	public static final ITag ProtocolDataTag = new BerTag("91").setLengthCodec(ByteLengthCodec.getInstance());

	public static final ITag ProtocolPatternTag = new BerTag("92").setLengthCodec(ByteLengthCodec.getInstance());

	public static final ITag ApplicationInformationTag = new BerTag("93").setLengthCodec(ByteLengthCodec.getInstance());

	/**
	 * Lists the tags that the parser in assign is built from; toBytes does not use this array and
	 * sets its own output order.
	 */
	private static final ITag[] Tags = new ITag[]
	{ SdPropertiesTag, MemoryQuotaTag, AdfCreationControlTag, ApplicationPriorityTag, ProtocolDataTag, ProtocolPatternTag, ApplicationInformationTag };

	private Bytes _sdProperties = null;

	private Bytes _memoryQuota = null;

	private Bytes _adfCreationControl = null;

	private Bytes _applicationPriority = null;

	/**
	 * These five fields each match the type byte that starts a tag 91 value. The suffix is that
	 * byte in hex ('#' is 0x23, '!' is 0x21, '"' is 0x22), and the stored value does not include
	 * the type byte.
	 */
	private Bytes _protocolData23 = null;

	private Bytes _protocolData21 = null;

	private Bytes _protocolData22 = null;

	private Bytes _protocolData13 = null;

	private Bytes _protocolData11 = null;

	private Bytes _protocolPattern = null;

	private Bytes _applicationInformation = null;

	/**
	 * All fields start null, so toBytes on a new instance returns empty Bytes.
	 */
	public NfcSpecificInstallParameters()
	{
		// empty
	}

	public NfcSpecificInstallParameters(Bytes data)
	{
		assign(data);
	}

	public void assign(Bytes data)
	{
		// Clearing first means fields that are absent from data end up null instead of keeping
		// their old values. If a later TLV fails, fields set from earlier TLVs stay set.
		clear();
		try
		{
			IGenericTlvParser parser = new PrototypeGenericTlvParser(Tags);
			// Each TLV is handled in input order. A repeated tag replaces the earlier value,
			// except tag 91, whose type byte picks one of five fields.
			GenericTlv[] tlvs = parser.createTlvs(data);
			for (int i = 0; i < tlvs.length; i++)
			{
				assign(tlvs[i]);
			}
		}
		catch (IllegalArgumentException iae)
		{
			// IllegalArgumentException from the setters passes through unchanged; any other
			// exception is rewrapped with only its message, so callers see a single exception
			// type.
			throw iae;
		}
		catch (Exception pie)
		{
			throw new IllegalArgumentException(pie.getMessage());
		}
	}

	private void assign(GenericTlv subSet)
	{
		Bytes data = subSet.getValue();
		if (SdPropertiesTag.equals(subSet.getTag()))
		{
			setSdProperties(data);
		}
		else if (MemoryQuotaTag.equals(subSet.getTag()))
		{
			setMemoryQuota(data);
		}
		else if (AdfCreationControlTag.equals(subSet.getTag()))
		{
			setAdfCreationControl(data);
		}
		else if (ApplicationPriorityTag.equals(subSet.getTag()))
		{
			setApplicationPriority(data);
		}
		else if (ProtocolDataTag.equals(subSet.getTag()))
		{
			// An empty tag 91 value has no type byte to dispatch on.
			if (data.isEmpty())
			{
				throw new IllegalArgumentException("emtpy protocol pattern");
			}
			// The first byte selects the field and is stripped before storing; toBytes puts it
			// back. Example: the value 23 AA BB stores AA BB as card mode A data, because 0x23 is
			// '#'.
			int protocolType = data.get(0);
			if (protocolType == '#')
			{
				setProtocolDataCardModeA(data.getMid(1, -1));
			}
			else if (protocolType == '!')
			{
				setProtocolDataCardModeB(data.getMid(1, -1));
			}
			else if (protocolType == '"')
			{
				setProtocolDataCardModeBs(data.getMid(1, -1));
			}
			else if (protocolType == 0x13)
			{
				setProtocolDataReaderModeA(data.getMid(1, -1));
			}
			else if (protocolType == 0x11)
			{
				setProtocolDataReaderModeB(data.getMid(1, -1));
			}
			else
			{
				throw new IllegalArgumentException("unknown protocol type");
			}
		}
		else if (ProtocolPatternTag.equals(subSet.getTag()))
		{
			setProtocolPattern(data);
		}
		else if (ApplicationInformationTag.equals(subSet.getTag()))
		{
			setApplicationInformation(data);
		}
		else
		{
			throw new IllegalArgumentException("unknown data");
		}
	}

	/**
	 * Resets the NFC specific application parameters to default.
	 */
	public void clear()
	{
		_sdProperties = null;

		_memoryQuota = null;

		_adfCreationControl = null;

		_applicationPriority = null;

		_protocolData23 = null;
		_protocolData21 = null;
		_protocolData22 = null;
		_protocolData13 = null;
		_protocolData11 = null;

		_protocolPattern = null;

		_applicationInformation = null;
	}

	public Bytes getAdfCreationControl()
	{
		return _adfCreationControl;
	}

	public Bytes getApplicationInformation()
	{
		return _applicationInformation;
	}

	public Bytes getApplicationPriority()
	{
		return _applicationPriority;
	}

	public Bytes getMemoryQuota()
	{
		return _memoryQuota;
	}

	public Bytes getProtocolDataCardModeA()
	{
		return _protocolData23;
	}

	public Bytes getProtocolDataCardModeB()
	{
		return _protocolData21;
	}

	public Bytes getProtocolDataCardModeBs()
	{
		return _protocolData22;
	}

	public Bytes getProtocolDataReaderModeA()
	{
		return _protocolData13;
	}

	public Bytes getProtocolDataReaderModeB()
	{
		return _protocolData11;
	}

	public Bytes getProtocolPattern()
	{
		return _protocolPattern;
	}

	public Bytes getSdProperties()
	{
		return _sdProperties;
	}

	public void setAdfCreationControl(Bytes accessDomainData)
	{
		if (accessDomainData != null)
		{
			// Only three-byte data or null is accepted. Null clears the field, and toBytes then
			// leaves it out, as with every setter here.
			if (accessDomainData.getLength() != 3)
			{
				throw new IllegalArgumentException("Illegal ADF creation control data");
			}
			_adfCreationControl = new Bytes(accessDomainData).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_adfCreationControl = null;
		}
	}

	public void setApplicationInformation(Bytes applicationInformation)
	{
		if (applicationInformation != null)
		{
			// No length or content check is made, so any value, including an empty one, is stored
			// as given.
			_applicationInformation = new Bytes(applicationInformation).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_applicationInformation = null;
		}
	}

	public void setApplicationPriority(Bytes applicationPriority)
	{
		if (applicationPriority != null)
		{
			// Matches the one-byte layout that NfcApplicationPriority enforces, so that class's
			// toBytes output fits here.
			if (applicationPriority.getLength() != 1)
			{
				throw new IllegalArgumentException("illegal application priority data");
			}
			_applicationPriority = new Bytes(applicationPriority).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_applicationPriority = null;
		}
	}

	/**
	 * Sets the NFC specific memory quota of the application.
	 * 
	 * @param quota
	 *            The NFC memory quota of the application encoded as a byte
	 *            array.
	 */
	public void setMemoryQuota(Bytes quota)
	{
		if (quota != null)
		{
			// Leading zero bytes are stripped before the 4-byte limit is checked. So 00 00 00 00
			// 01 is accepted and stored as 01, while 01 00 00 00 00 stays five bytes long and is
			// rejected.
			Bytes mq = new Bytes(quota).trimLeft(0);
			if (mq.getLength() > 4)
			{
				throw new IllegalArgumentException("Quota out of range");
			}
			// An all-zero quota trims to nothing and is stored as the single byte 00 rather than
			// as empty.
			if (mq.isEmpty())
			{
				mq.append(0);
			}
			_memoryQuota = mq.setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_memoryQuota = null;
		}
	}

	public void setProtocolDataCardModeA(Bytes protocolData)
	{
		if (protocolData != null)
		{
			_protocolData23 = new Bytes(protocolData).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_protocolData23 = null;
		}
	}

	public void setProtocolDataCardModeB(Bytes protocolData)
	{
		if (protocolData != null)
		{
			_protocolData21 = new Bytes(protocolData).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_protocolData21 = null;
		}
	}

	public void setProtocolDataCardModeBs(Bytes protocolData)
	{
		if (protocolData != null)
		{
			_protocolData22 = new Bytes(protocolData).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_protocolData22 = null;
		}
	}

	public void setProtocolDataReaderModeA(Bytes protocolData)
	{
		if (protocolData != null)
		{
			_protocolData13 = new Bytes(protocolData).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_protocolData13 = null;
		}
	}

	public void setProtocolDataReaderModeB(Bytes protocolData)
	{
		if (protocolData != null)
		{
			_protocolData11 = new Bytes(protocolData).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_protocolData11 = null;
		}
	}

	public void setProtocolPattern(Bytes protocolPattern)
	{
		if (protocolPattern != null)
		{
			// Unlike the priority and SD properties setters, no layout check is made;
			// NfcProtocolPattern's constructor is where such a value is decoded and validated.
			_protocolPattern = new Bytes(protocolPattern).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_protocolPattern = null;
		}
	}

	public void setSdProperties(Bytes properties)
	{
		if (properties != null)
		{
			// Matches the one-byte layout that NfcSdProperties enforces.
			if (properties.getLength() != 1)
			{
				throw new IllegalArgumentException("Illegal SD properties encoding");
			}
			_sdProperties = new Bytes(properties).setRestriction(BytesReadOnlyRestriction.getInstance(true));
		}
		else
		{
			_sdProperties = null;
		}
	}

	@Override
	public Bytes toBytes()
	{
		// Emits TLVs in the fixed order 80, 81, 83, 90, then one tag 91 TLV per non-null protocol
		// data field, then 92 and 93. With every field null the result is empty.
		Bytes nfcSpecificParameters = new Bytes();
		if (_sdProperties != null)
		{
			nfcSpecificParameters.append(new GenericTlv(SdPropertiesTag, _sdProperties).toBytes());
		}
		if (_memoryQuota != null)
		{
			nfcSpecificParameters.append(new GenericTlv(MemoryQuotaTag, _memoryQuota).toBytes());
		}
		if (_adfCreationControl != null)
		{
			nfcSpecificParameters.append(new GenericTlv(AdfCreationControlTag, _adfCreationControl).toBytes());
		}
		if (_applicationPriority != null)
		{
			nfcSpecificParameters.append(new GenericTlv(ApplicationPriorityTag, _applicationPriority).toBytes());
		}
		if (_protocolData23 != null)
		{
			// Puts the type byte back in front of the stored data, matching the '#' check in
			// assign(GenericTlv), so parsing this output fills the same field again.
			nfcSpecificParameters.append(new GenericTlv(ProtocolDataTag, new Bytes("23").append(_protocolData23)).toBytes());
		}
		if (_protocolData21 != null)
		{
			nfcSpecificParameters.append(new GenericTlv(ProtocolDataTag, new Bytes("21").append(_protocolData21)).toBytes());
		}
		if (_protocolData22 != null)
		{
			nfcSpecificParameters.append(new GenericTlv(ProtocolDataTag, new Bytes("22").append(_protocolData22)).toBytes());
		}
		if (_protocolData13 != null)
		{
			// Reader mode types use the numeric checks 0x13 and 0x11 in assign(GenericTlv), which
			// this prefix and the one below match.
			nfcSpecificParameters.append(new GenericTlv(ProtocolDataTag, new Bytes("13").append(_protocolData13)).toBytes());
		}
		if (_protocolData11 != null)
		{
			nfcSpecificParameters.append(new GenericTlv(ProtocolDataTag, new Bytes("11").append(_protocolData11)).toBytes());
		}
		if (_protocolPattern != null)
		{
			nfcSpecificParameters.append(new GenericTlv(ProtocolPatternTag, _protocolPattern).toBytes());
		}
		if (_applicationInformation != null)
		{
			nfcSpecificParameters.append(new GenericTlv(ApplicationInformationTag, _applicationInformation).toBytes());
		}
		return nfcSpecificParameters;
	}

	@Override
	public String toString()
	{
		// Renders the header line followed by the string form of the full TLV encoding from
		// toBytes.
		StringBuffer sb = new StringBuffer("NFC specific parameters:\r\n");
		sb.append(toBytes().toString());
		return sb.toString();
	}
}
