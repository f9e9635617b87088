/*
 * Holds one ISO 7816 response as a data field plus the two status bytes SW1 and SW2. It can be
 * built from raw bytes, a ByteSequence, a hex string or an explicit status word. Getters read
 * big-endian numbers, byte ranges and TLV lists from the data field, and hand out copies rather
 * than the stored array. The check methods compare the status or data against expected values and
 * return this, so calls can be chained. A mismatch is reported through Java assert and only fails
 * when assertions are enabled, while expected values outside their type's range always throw
 * IllegalArgumentException.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

//CHECKSTYLE:OFF
public class APDUResponse
	extends Response<APDUResponse, APDUTiming> {
//CHECKSTYLE:ON

	protected byte[] data;
	/**
	 * The status bytes are stored apart from the data field, which holds only the bytes before
	 * them; getSW joins them with SW1 as the high byte.
	 */
	protected byte sw1, sw2;


	public APDUResponse(APDUTiming timing, byte[] response) {
		super(timing);

		// The last two bytes are always the status word, so anything shorter has no complete SW.
		// Null input fails here with a NullPointerException from reading length.
		int len = response.length - 2;
		if(len < 0) throw new IllegalArgumentException("response " +
				StringUtil.toHexString(response, 2) + " is too short (incomplete SW)");

		// Example: {01, 90, 00} gives len 1, data {01}, sw1 0x90, sw2 0x00. Exactly two bytes
		// reuse the shared empty array. Otherwise the bytes are copied, so later changes to the
		// caller's array do not reach this object.
		data = (len == 0) ? APDUCommand.EMPTY_ARRAY : Arrays.copyOf(response, len);
		sw1 = response[len++];
		sw2 = response[len];
	}

	public APDUResponse(APDUTiming timing, ByteSequence response) {
		this(timing, response.toByteArray());
	}

	public APDUResponse(APDUTiming timing, int SW) {
		super(timing);
		data = APDUCommand.EMPTY_ARRAY;
		// Only the low 16 bits of SW are kept. For example, 0x6A82 gives sw1 0x6A and sw2 0x82,
		// and any higher bits are dropped.
		sw1 = (byte)(SW >> 8);
		sw2 = (byte)(SW);
	}

	public APDUResponse(APDUTiming timing, int SW, byte... dataField) {
		super(timing);
		// Null and empty both map to the shared empty array. Other input is copied so the caller
		// keeps ownership of its array.
		data = (dataField == null || dataField.length == 0) ? APDUCommand.EMPTY_ARRAY : Arrays.copyOf(dataField, dataField.length);
		sw1 = (byte)(SW >> 8);
		sw2 = (byte)(SW);
	}

	public APDUResponse(APDUTiming timing, String response) {
		this(timing, StringUtil.parseByteArray(response));
	}


	public short getSW() {
		// sw1 is sign-extended before the shift, but the short cast drops those bits. sw2 is
		// masked so its sign does not spill into the high byte. Example: 90 00 gives
		// (short)0x9000, which is -28672.
		return (short)((sw1 << 8) | (sw2 & 0xFF));
	}

	public byte getSW1() {
		return sw1;
	}

	public byte getSW2() {
		return sw2;
	}

	public byte[] getDataField() {
		// The empty array is returned as is because it has nothing to change. Any other content is
		// copied so callers cannot alter the stored data.
		return (data.length == 0) ? data : Arrays.copyOf(data, data.length);
	}

	public byte getDataByte(int offset) {
		if(offset < 0 || offset >= data.length)
			throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
		return data[offset];
	}

	public int getDataFieldLength() {
		return data.length;
	}

	/**
	 * offset + length is the exclusive end. The min-length check only asserts, so the explicit
	 * test keeps throwing IndexOutOfBoundsException when assertions are disabled. A negative
	 * offset is rejected by Arrays.copyOfRange.
	 */
	public byte[] getDataRange(int offset, int length) {
		int end = offset + length;
		checkDataFieldMinLength(end);
		if(end > data.length)
			throw new IndexOutOfBoundsException("range end (" + end + ") out of range");
		return Arrays.copyOfRange(data, offset, end);
	}

	public int getDataByteUnsigned(int offset) {
		return getDataByte(offset) & 0xFF;
	}

	public short getDataShort(int offset) {
		// Two bytes are needed, so the highest valid offset is data.length - 2. Big-endian: bytes
		// 12 34 give 0x1234.
		if(offset < 0 || offset >= data.length - 1)
			throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
		return (short)((data[offset++] << 8) | (data[offset] & 0xFF));
	}

	public int getDataShortUnsigned(int offset) {
		return getDataShort(offset) & 0xFFFF;
	}

	public int getDataInt(int offset) {
		// Built from two shorts, so bounds are checked by getDataShort for both halves. The lower
		// half is taken unsigned so it does not sign-extend over the upper half. Example: 01 02 FF
		// FE gives 0x0102FFFE.
		return (getDataShort(offset) << 16) | (getDataShortUnsigned(offset + 2));
	}

	public long getDataIntUnsigned(int offset) {
		return getDataInt(offset) & 0xFFFFFFFFL;
	}

	public long getDataLong(int offset) {
		// Same pattern as getDataInt at twice the width: the upper int is shifted by 32 and the
		// lower is taken unsigned. Eight bytes must be present from offset.
		return ((long)getDataInt(offset) << 32) | (getDataIntUnsigned(offset + 4));
	}

	public TLV[] getTLVs(int offset) {
		// Decodes from offset to the end of the data field. The variants with an explicit length
		// limit decoding to that many bytes. The allowed types are passed through to TLV.decode
		// unchanged.
		return TLV.decode(data, offset, data.length - offset);
	}

	public TLV[] getTLVs(int offset, TLV.Type... allowed) {
		return TLV.decode(data, offset, data.length - offset, allowed);
	}

	public TLV[] getTLVs(int offset, int length) {
		return TLV.decode(data, offset, length);
	}

	public TLV[] getTLVs(int offset, int length, TLV.Type... allowed) {
		return TLV.decode(data, offset, length, allowed);
	}

	public TLV getTLV(int offset) {
		// Returns only the first decoded TLV. If decoding yields an empty array, the [0] index
		// throws ArrayIndexOutOfBoundsException.
		return getTLVs(offset)[0];
	}

	public TLV getTLV(int offset, TLV.Type... allowed) {
		return getTLVs(offset, allowed)[0];
	}

	public TLV getTLV(int offset, int length) {
		return getTLVs(offset, length)[0];
	}

	public TLV getTLV(int offset, int length, TLV.Type... allowed) {
		return getTLVs(offset, length, allowed)[0];
	}


	@Override
	public APDUResponse checkOK() {
		// 0x9000 is the only status accepted as OK here.
		return checkSW(0x9000);
	}

	@Override
	public APDUResponse checkExact(APDUResponse response) {
		// Compares the status bytes one by one, then delegates the data comparison to
		// checkDataField with the expected response's stored array.
		assert(sw1 == response.sw1 && sw2 == response.sw2):
			"actual SW (" + StringUtil.toHexString(getSW(), 4) +
			") differs from expected SW (" + StringUtil.toHexString(response.getSW(), 4) + ')';
		return checkDataField(response.data);
	}

	/**
	 * The caller's array is kept for the failure message, because it may be sorted below. Sorting
	 * a copy leaves the caller's argument untouched and puts the smallest and largest values at
	 * the ends for the range checks. An empty argument makes SW[0] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public APDUResponse checkSW(int... SW) {
		int[] original = SW;
		short sw = getSW();

		if(SW.length > 1) {
			SW = Arrays.copyOf(SW, SW.length);
			Arrays.sort(SW);
		}

		// Values from -32768 to 65535 are accepted, so 0x9000 and its signed form -28672 both pass
		// and match the same status once cast to short.
		if(SW[0] < Short.MIN_VALUE) throw new IllegalArgumentException("value " +
			SW[0] + '/' + "0x" + Integer.toHexString(SW[0]).toUpperCase() + " too large for an SW (has more than 16 significant bits)");
		if(SW[SW.length - 1] > '\uFFFF') throw new IllegalArgumentException("value " +
			SW[SW.length - 1] + '/' + "0x" + Integer.toHexString(SW[SW.length - 1]).toUpperCase() + " too large for an SW (has more than 16 significant bits)");

		if(SW.length == 1) assert((short)SW[0] == sw):
			"actual SW (" + StringUtil.toHexString(sw, 4) +
			") differs from expected SW (" + StringUtil.toHexString(SW[0], 4) + ')';
		else {
			// A linear scan returns as soon as any candidate matches. Reaching the assert means
			// none did.
			for(int i = SW.length; i-- > 0;)
				if((short)SW[i] == sw) return this;
			assert(false):
				"actual SW (" + StringUtil.toHexString(sw, 4) +
				") differs from all expected SWs (" + StringUtil.toHexString(original, 4) + ')';
		}
		return this;
	}

	/**
	 * Same scheme as checkSW(int...) at byte width. Accepted values run from -128 to 255, and each
	 * is cast to byte before comparing with sw1, so 0xFF and -1 are equal.
	 */
	public APDUResponse checkSW1(int... SW1) {
		int[] original = SW1;
		if(SW1.length > 1) {
			SW1 = Arrays.copyOf(SW1, SW1.length);
			Arrays.sort(SW1);
		}

		if(SW1[0] < Byte.MIN_VALUE) throw new IllegalArgumentException("value " +
			SW1[0] + '/' + "0x" + Integer.toHexString(SW1[0]).toUpperCase() + " too large for SW1 (has more than 8 significant bits)");
		if(SW1[SW1.length - 1] > '\u00FF') throw new IllegalArgumentException("value " +
			SW1[SW1.length - 1] + '/' + "0x" + Integer.toHexString(SW1[SW1.length - 1]).toUpperCase() + " too large for SW1 (has more than 8 significant bits)");

		if(SW1.length == 1) assert((byte)SW1[0] == sw1):
			"actual SW1 (" + StringUtil.toHexString(sw1, 2) +
			") differs from expected SW1 (" + StringUtil.toHexString(SW1[0], 2) + ')';
		else {
			for(int i = SW1.length; i-- > 0;)
				if((byte)SW1[i] == sw1) return this;
			assert(false):
				"actual SW1 (" + StringUtil.toHexString(sw1, 2) +
				") differs from all expected SW1s (" + StringUtil.toHexString(original, 2) + ')';
		}
		return this;
	}

	/**
	 * Identical to checkSW1 but compared against sw2.
	 */
	public APDUResponse checkSW2(int... SW2) {
		int[] original = SW2;
		if(SW2.length > 1) {
			SW2 = Arrays.copyOf(SW2, SW2.length);
			Arrays.sort(SW2);
		}

		if(SW2[0] < Byte.MIN_VALUE) throw new IllegalArgumentException("value " +
			SW2[0] + '/' + "0x" + Integer.toHexString(SW2[0]).toUpperCase() + " too large for SW2 (has more than 8 significant bits)");
		if(SW2[SW2.length - 1] > '\u00FF') throw new IllegalArgumentException("value " +
			SW2[SW2.length - 1] + '/' + "0x" + Integer.toHexString(SW2[SW2.length - 1]).toUpperCase() + " too large for SW2 (has more than 8 significant bits)");

		if(SW2.length == 1) assert((byte)SW2[0] == sw2):
			"actual SW2 (" + StringUtil.toHexString(sw2, 2) +
			") differs from expected SW2 (" + StringUtil.toHexString(SW2[0], 2) + ')';
		else {
			for(int i = SW2.length; i-- > 0;)
				if((byte)SW2[i] == sw2) return this;
			assert(false):
				"actual SW2 (" + StringUtil.toHexString(sw2, 2) +
				") differs from all expected SW2s (" + StringUtil.toHexString(original, 2) + ')';
		}
		return this;
	}

	/**
	 * Short values need no range check. The sorted copy is required because Arrays.binarySearch
	 * only works on sorted input.
	 */
	public APDUResponse checkSW(short[] SWs) {
		short[] original = SWs;
		short sw = getSW();

		if(SWs.length > 1) {
			SWs = Arrays.copyOf(SWs, SWs.length);
			Arrays.sort(SWs);
		}

		if(SWs.length == 1) assert(SWs[0] == sw):
			"actual SW (" + StringUtil.toHexString(sw, 4) +
			") differs from expected SW (" + StringUtil.toHexString(SWs[0], 4) + ')';
		else assert(Arrays.binarySearch(SWs, sw) >= 0):
			"actual SW (" + StringUtil.toHexString(sw, 4) +
			") differs from all expected SWs (" + StringUtil.toHexString(original, 4) + ')';
		return this;
	}

	public APDUResponse checkDataField(byte... data) {
		// A null expected array counts as empty, so it matches only an empty data field.
		if(data == null) data = APDUCommand.EMPTY_ARRAY;
		// If the arrays differ, the first differing index is found for the message. Example:
		// actual 01 02 03 and expected 01 05 give offset 1. When one array is a prefix of the
		// other, the index equals the shorter length.
		boolean match = data == null && this.data.length == 0 || Arrays.equals(this.data, data);

		if(!match) {
			int idx = 0, minlen = Math.min(this.data.length, data.length);
			while(idx < minlen && this.data[idx] == data[idx]) ++idx;
			assert(match):
				"actual data " + StringUtil.toHexString(this.data, 2) +
				" differs from expected data " + StringUtil.toHexString(data, 2) +
				", first difference at offset " + idx;
		}
		return this;
	}

	public APDUResponse checkDataField(ByteSequence data) {
		// A null ByteSequence is passed on as null, which the byte version then treats as empty.
		return checkDataField(data != null ? data.toByteArray() : null);
	}

	public APDUResponse checkDataField(String data) {
		return checkDataField(StringUtil.parseByteArray(data));
	}

	/**
	 * The length checks assert only, so with assertions disabled they return this without any
	 * effect.
	 */
	public APDUResponse checkDataFieldLength(int length) {
		assert(data.length == length):
			"actual data field length (" + data.length +
			") differs from expected data field length (" + length + ')';
		return this;
	}

	public APDUResponse checkDataFieldMinLength(int minLength) {
		assert(data.length >= minLength):
			"actual data field length (" + data.length +
			") is smaller than expected data field minimum length (" + minLength + ')';
		return this;
	}

	public APDUResponse checkDataFieldMaxLength(int maxLength) {
		assert(data.length <= maxLength):
			"actual data field length (" + data.length +
			") is larger than expected data field maximum length (" + maxLength + ')';
		return this;
	}

	public APDUResponse checkExact(int SW, byte... dataField) {
		// The status is checked before the data field, so a wrong SW is reported even when the
		// data also differs.
		return checkSW(SW).checkDataField(dataField);
	}

	public APDUResponse checkExact(int SW, ByteSequence dataField) {
		return checkSW(SW).checkDataField(dataField);
	}

	public APDUResponse checkExact(int SW, String dataField) {
		return checkSW(SW).checkDataField(dataField);
	}

	public APDUResponse checkDataByte(int offset, int... byt) {
		int[] original = byt;
		// The min-length check asserts first for a clear message. getDataByte still throws
		// IndexOutOfBoundsException if the offset is out of range when assertions are off.
		byte actual = checkDataFieldMinLength(offset + 1).getDataByte(offset);

		if(byt.length > 1) {
			byt = Arrays.copyOf(byt, byt.length);
			Arrays.sort(byt);
		}

		// Accepts -128 to 255 so both signed and unsigned notations of a byte work. The comparison
		// below uses the byte cast of each value.
		if(byt[0] < Byte.MIN_VALUE) throw new IllegalArgumentException("value " +
			byt[0] + '/' + "0x" + Integer.toHexString(byt[0]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		if(byt[byt.length - 1] > '\u00FF') throw new IllegalArgumentException("value " +
			byt[byt.length - 1] + '/' + "0x" + Integer.toHexString(byt[byt.length - 1]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");

		if(byt.length == 1) assert((byte)byt[0] == actual):
			"actual data byte (" + StringUtil.toHexString(actual, 2) +
			") at offset " + offset + " differs from expected data byte (" + StringUtil.toHexString(byt[0], 2) + ')';
		else {
			for(int i = byt.length; i-- > 0;)
				if((byte)byt[i] == actual) return this;
			assert(false):
				"actual data byte (" + StringUtil.toHexString(actual, 2) +
				") at offset " + offset + " differs from all expected data bytes (" + StringUtil.toHexString(original, 2) + ')';
		}
		return this;
	}

	public APDUResponse checkDataShort(int offset, int... shrt) {
		int[] original = shrt;
		// Needs two bytes from offset. Expected values may be given from -32768 to 65535 and are
		// compared after a short cast.
		short actual = checkDataFieldMinLength(offset + 2).getDataShort(offset);

		if(shrt.length > 1) {
			shrt = Arrays.copyOf(shrt, shrt.length);
			Arrays.sort(shrt);
		}

		if(shrt[0] < Short.MIN_VALUE) throw new IllegalArgumentException("value " +
			shrt[0] + '/' + "0x" + Integer.toHexString(shrt[0]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		if(shrt[shrt.length - 1] > '\uFFFF') throw new IllegalArgumentException("value " +
			shrt[shrt.length - 1] + '/' + "0x" + Integer.toHexString(shrt[shrt.length - 1]).toUpperCase() + " too large for a short (has more than 16 significant bits)");

		if(shrt.length == 1) assert((short)shrt[0] == actual):
			"actual data short (" + StringUtil.toHexString(actual, 4) +
			") at offset " + offset + " differs from expected data short (" + StringUtil.toHexString(shrt[0], 4) + ')';
		else {
			for(int i = shrt.length; i-- > 0;)
				if((short)shrt[i] == actual) return this;
			assert(false):
				"actual data short (" + StringUtil.toHexString(actual, 4) +
				") at offset " + offset + " differs from all expected data shorts (" + StringUtil.toHexString(original, 4) + ')';
		}
		return this;
	}

	public APDUResponse checkDataInt(int offset, int... i) {
		int[] original = i;
		// Int values cover the full range, so no range check is needed. The sorted copy allows
		// binarySearch when several values are given.
		int actual = checkDataFieldMinLength(offset + 4).getDataInt(offset);

		if(i.length > 1) {
			i = Arrays.copyOf(i, i.length);
			Arrays.sort(i);
		}

		if(i.length == 1) assert(i[0] == actual):
			"actual data int (" + StringUtil.toHexString(actual, 8) +
			") at offset " + offset + " differs from expected data int (" + StringUtil.toHexString(i[0], 8) + ')';
		else assert(Arrays.binarySearch(i, actual) >= 0):
			"actual data int (" + StringUtil.toHexString(actual, 8) +
			") at offset " + offset + " differs from all expected data ints (" + StringUtil.toHexString(original, 8) + ')';
		return this;
	}

	public APDUResponse checkDataLong(int offset, long... lng) {
		long[] original = lng;
		// Same approach as checkDataInt at long width, reading eight bytes from offset.
		long actual = checkDataFieldMinLength(offset + 8).getDataLong(offset);

		if(lng.length > 1) {
			lng = Arrays.copyOf(lng, lng.length);
			Arrays.sort(lng);
		}

		if(lng.length == 1) assert(lng[0] == actual):
			"actual data long (" + StringUtil.toHexString(actual, 16) +
			") at offset " + offset + " differs from expected data long (" + StringUtil.toHexString(lng[0], 16) + ')';
		else assert(Arrays.binarySearch(lng, actual) >= 0):
			"actual data long (" + StringUtil.toHexString(actual, 16) +
			") at offset " + offset + " differs from all expected data longs (" + StringUtil.toHexString(original, 16) + ')';
		return this;
	}

	public APDUResponse checkDataByteWithMask(int offset, int mask, int... byt) {
		int[] original = byt;
		// The mask is applied to the actual byte only. Expected values are compared as given, so
		// any bits outside the mask must already be clear in them. Example: data 0x9A with mask
		// 0xF0 gives 0x90, which matches 0x90 but not 0x9A.
		byte actual = (byte)(checkDataFieldMinLength(offset + 1).getDataByte(offset) & mask);

		if(byt.length > 1) {
			byt = Arrays.copyOf(byt, byt.length);
			Arrays.sort(byt);
		}

		// The mask range is checked after the byte is read, so a bad offset is reported before a
		// bad mask.
		if(mask < Byte.MIN_VALUE || mask > '\u00FF') throw new IllegalArgumentException("mask value " +
			mask + '/' + "0x" + Integer.toHexString(mask).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		if(byt[0] < Byte.MIN_VALUE) throw new IllegalArgumentException("value " +
			byt[0] + '/' + "0x" + Integer.toHexString(byt[0]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		if(byt[byt.length - 1] > '\u00FF') throw new IllegalArgumentException("value " +
			byt[byt.length - 1] + '/' + "0x" + Integer.toHexString(byt[byt.length - 1]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");

		if(byt.length == 1) assert((byte)byt[0] == actual):
			"actual masked data byte (" + StringUtil.toHexString(actual, 2) +
			") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(byt[0], 2) + ')';
		else {
			for(int i = byt.length; i-- > 0;)
				if((byte)byt[i] == actual) return this;
			assert(false):
				"actual masked data byte (" + StringUtil.toHexString(actual, 2) +
				") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(original, 2) + ')';
		}
		return this;
	}

	public APDUResponse checkDataShortWithMask(int offset, int mask, int... shrt) {
		int[] original = shrt;
		// The short is masked with an int mask and cast back to short. With mask 0xFF00, data 12
		// 34 becomes 0x1200.
		short actual = (short)(checkDataFieldMinLength(offset + 2).getDataShort(offset) & mask);

		if(shrt.length > 1) {
			shrt = Arrays.copyOf(shrt, shrt.length);
			Arrays.sort(shrt);
		}

		if(mask < Short.MIN_VALUE || mask > '\uFFFF') throw new IllegalArgumentException("mask value " +
			mask + '/' + "0x" + Integer.toHexString(mask).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		if(shrt[0] < Short.MIN_VALUE) throw new IllegalArgumentException("value " +
			shrt[0] + '/' + "0x" + Integer.toHexString(shrt[0]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		if(shrt[shrt.length - 1] > '\uFFFF') throw new IllegalArgumentException("value " +
			shrt[shrt.length - 1] + '/' + "0x" + Integer.toHexString(shrt[shrt.length - 1]).toUpperCase() + " too large for a short (has more than 16 significant bits)");

		if(shrt.length == 1) assert((short)shrt[0] == actual):
			"actual masked data short (" + StringUtil.toHexString(actual, 4) +
			") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(shrt[0], 4) + ')';
		else {
			for(int i = shrt.length; i-- > 0;)
				if((short)shrt[i] == actual) return this;
			assert(false):
				"actual masked data short (" + StringUtil.toHexString(actual, 4) +
				") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(original, 4) + ')';
		}
		return this;
	}

	public APDUResponse checkDataIntWithMask(int offset, int mask, int... i) {
		int[] original = i;
		// Int mask and expected values span the full int range, so only the data length is checked
		// before comparing.
		int actual = checkDataFieldMinLength(offset + 4).getDataInt(offset) & mask;

		if(i.length > 1) {
			i = Arrays.copyOf(i, i.length);
			Arrays.sort(i);
		}

		if(i.length == 1) assert(i[0] == actual):
			"actual masked data int (" + StringUtil.toHexString(actual, 8) +
			") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(i[0], 8) + ')';
		else assert(Arrays.binarySearch(i, actual) >= 0):
			"actual masked data int (" + StringUtil.toHexString(actual, 8) +
			") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(original, 8) + ')';
		return this;
	}

	public APDUResponse checkDataLongWithMask(int offset, long mask, long... lng) {
		long[] original = lng;
		// Long mask applied to the eight bytes read from offset. Expected values are not masked.
		long actual = checkDataFieldMinLength(offset + 8).getDataLong(offset) & mask;

		if(lng.length > 1) {
			lng = Arrays.copyOf(lng, lng.length);
			Arrays.sort(lng);
		}

		if(lng.length == 1) assert(lng[0] == actual):
			"actual masked data long (" + StringUtil.toHexString(actual, 16) +
			") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(lng[0], 16) + ')';
		else assert(Arrays.binarySearch(lng, actual) >= 0):
			"actual masked data long (" + StringUtil.toHexString(actual, 16) +
			") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(original, 16) + ')';
		return this;
	}

	public APDUResponse checkDataRange(int offset, byte... data) {
		// A null expected range counts as empty. The range read is as long as the expected array,
		// so getDataRange throws IndexOutOfBoundsException if those bytes run past the data field.
		if(data == null) data = APDUCommand.EMPTY_ARRAY;
		byte[] range = getDataRange(offset, data.length);
		boolean match = Arrays.equals(range, data);

		if(!match) {
			// Both arrays have the same length here, so the reported index is always a real
			// position within the range.
			int idx = 0, minlen = Math.min(range.length, data.length);
			while(idx < minlen && range[idx] == data[idx]) ++idx;
			assert(match):
				"actual data range " + StringUtil.toHexString(range, 2) +
				" differs from expected data range " + StringUtil.toHexString(data, 2) +
				", first difference at offset " + idx;
		}
		return this;
	}

	public APDUResponse checkDataRange(int offset, ByteSequence data) {
		return checkDataRange(offset, data != null ? data.toByteArray() : null);
	}

	public APDUResponse checkDataRange(int offset, String data) {
		return checkDataRange(offset, StringUtil.parseByteArray(data));
	}

	public APDUResponse checkTLVs(int offset) {
		// offset may equal the data length, which leaves an empty range to decode.
		checkDataFieldMinLength(offset);
		// Any RuntimeException from decoding is turned into an AssertionError that carries the
		// decode exception as its cause. With assertions disabled the assert(false) does nothing,
		// so the method returns this.
		try { getTLVs(offset); } catch(RuntimeException rx) {
			try { assert(false):
				"actual data range " + StringUtil.toHexString(getDataRange(offset, data.length - offset), 2) +
				" at offset " + offset + " does not represent a valid (sequence of) TLV(s)"; } catch(AssertionError ae) {
				ae.initCause(rx);
				throw ae;
			}
		}
		return this;
	}

	public APDUResponse checkTLVs(int offset, TLV.Type... allowed) {
		checkDataFieldMinLength(offset);
		try { getTLVs(offset, allowed); } catch(RuntimeException rx) {
			try { assert(false):
				"actual data range " + StringUtil.toHexString(getDataRange(offset, data.length - offset), 2) +
				" at offset " + offset + " does not represent a valid (sequence of) " +
				TLV.Type.toString(allowed); } catch(AssertionError ae) {
				ae.initCause(rx);
				throw ae;
			}
		}
		return this;
	}

	public APDUResponse checkTLVs(int offset, int length) {
		// The data must reach offset + length before the limited range is decoded. The failure
		// message shows exactly that range.
		checkDataFieldMinLength(offset + length);
		try { getTLVs(offset, length); } catch(RuntimeException rx) {
			try { assert(false):
				"actual data range " + StringUtil.toHexString(getDataRange(offset, length), 2) +
				" at offset " + offset + " does not represent a valid (sequence of) TLV(s)"; } catch(AssertionError ae) {
				ae.initCause(rx);
				throw ae;
			}
		}
		return this;
	}

	public APDUResponse checkTLVs(int offset, int length, TLV.Type... allowed) {
		checkDataFieldMinLength(offset + length);
		try { getTLVs(offset, length, allowed); } catch(RuntimeException rx) {
			try { assert(false):
				"actual data range " + StringUtil.toHexString(getDataRange(offset, length), 2) +
				" at offset " + offset + " does not represent a valid (sequence of) " +
				TLV.Type.toString(allowed); } catch(AssertionError ae) {
				ae.initCause(rx);
				throw ae;
			}
		}
		return this;
	}

	public APDUResponse checkTLV(int offset) {
		TLV[] tlvs = null;
		checkDataFieldMinLength(offset);
		// Beyond decoding without error, the range must yield exactly one TLV. The two asserts
		// that follow reject zero and more than one.
		try { tlvs = getTLVs(offset); } catch(RuntimeException rx) {
			try { assert(false):
				"actual data range " + StringUtil.toHexString(getDataRange(offset, data.length - offset), 2) +
				" at offset " + offset + " does not represent a valid (sequence of) TLV(s)"; } catch(AssertionError ae) {
				ae.initCause(rx);
				throw ae;
			}
		}
		assert(tlvs.length > 0):
			"actual data range " + StringUtil.toHexString(getDataRange(offset, data.length - offset), 2) +
			" at offset " + offset + "contains no TLV";
		assert(tlvs.length < 2):
			"actual data range " + StringUtil.toHexString(getDataRange(offset, data.length - offset), 2) +
			" at offset " + offset + "contains more than one TLV";
		return this;
	}

	public APDUResponse checkTLV(int offset, TLV.Type... allowed) {
		TLV[] tlvs = null;
		checkDataFieldMinLength(offset);
		try { tlvs = getTLVs(offset, allowed); } catch(RuntimeException rx) {
			try { assert(false):
				"actual data range " + StringUtil.toHexString(getDataRange(offset, data.length - offset), 2) +
				" at offset " + offset + " does not represent a valid (sequence of) " +
				TLV.Type.toString(allowed); } catch(AssertionError ae) {
				ae.initCause(rx);
				throw ae;
			}
		}
		assert(tlvs.length > 0):
			"actual data range " + StringUtil.toHexString(getDataRange(offset, data.length - offset), 2) +
			" at offset " + offset + "contains no TLV";
		assert(tlvs.length < 2):
			"actual data range " + StringUtil.toHexString(getDataRange(offset, data.length - offset), 2) +
			" at offset " + offset + "contains more than one TLV";
		return this;
	}

	public APDUResponse checkTLV(int offset, int length) {
		TLV[] tlvs = null;
		checkDataFieldMinLength(offset + length);
		try { tlvs = getTLVs(offset, length); } catch(RuntimeException rx) {
			try { assert(false):
				"actual data range " + StringUtil.toHexString(getDataRange(offset, length), 2) +
				" at offset " + offset + " does not represent a valid (sequence of) TLV(s)"; } catch(AssertionError ae) {
				ae.initCause(rx);
				throw ae;
			}
		}
		assert(tlvs.length > 0):
			"actual data range " + StringUtil.toHexString(getDataRange(offset, length), 2) +
			" at offset " + offset + "contains no TLV";
		assert(tlvs.length < 2):
			"actual data range " + StringUtil.toHexString(getDataRange(offset, length), 2) +
			" at offset " + offset + "contains more than one TLV";
		return this;
	}

	public APDUResponse checkTLV(int offset, int length, TLV.Type... allowed) {
		TLV[] tlvs = null;
		checkDataFieldMinLength(offset + length);
		try { tlvs = getTLVs(offset, length, allowed); } catch(RuntimeException rx) {
			try { assert(false):
				"actual data range " + StringUtil.toHexString(getDataRange(offset, length), 2) +
				" at offset " + offset + " does not represent a valid (sequence of) " +
				TLV.Type.toString(allowed); } catch(AssertionError ae) {
				ae.initCause(rx);
				throw ae;
			}
		}
		assert(tlvs.length > 0):
			"actual data range " + StringUtil.toHexString(getDataRange(offset, length), 2) +
			" at offset " + offset + "contains no TLV";
		assert(tlvs.length < 2):
			"actual data range " + StringUtil.toHexString(getDataRange(offset, length), 2) +
			" at offset " + offset + "contains more than one TLV";
		return this;
	}


	@Override
	public byte[] toByteArray() {
		// Arrays.copyOf pads the copy with two zero bytes, which are then overwritten with SW1 and
		// SW2. Data 01 02 with 90 00 gives 01 02 90 00.
		byte[] result = Arrays.copyOf(data, data.length + 2);
		result[data.length] = sw1;
		result[data.length + 1] = sw2;
		return result;
	}

	@Override
	public int getLength() {
		// The length always includes the two status bytes, matching toByteArray.
		return data.length + 2;
	}

	@Override
	public APDUResponse clone() throws CloneNotSupportedException {
		APDUResponse response = (APDUResponse)super.clone();
		// super.clone copies sw1 and sw2 but shares the array, so data is copied to keep the clone
		// independent.
		response.data = Arrays.copyOf(data, data.length);
		return response;
	}

	@Override
	public String toLogString() {
		StringBuilder result = new StringBuilder("RESP: ");
		// offset is the width of the "RESP: " prefix (6). It is used to indent continuation rows
		// and to trim the output at the end.
		int offset = result.length();

		for(byte[] resp = data; resp.length > 0;) {
			// Each row shows up to 16 bytes as hex, then as ASCII, with '.' for non-printable
			// bytes.
			int len = Math.min(16, resp.length);

			for(int i = 0; i < len; ++i) result.append(StringUtil.toHexString(resp[i], 2)).append(' ');
			// Pads the hex column to a fixed width and leaves one 3-space gap before the ASCII
			// part. A 16-byte row gets one block of padding, and a 4-byte row gets 13 blocks.
			for(int i = 16; i >= len; --i) result.append("   ");
			for(int i = 0; i < len; ++i) result.append(StringUtil.isAsciiPrintable((char)(resp[i] & 0xFF)) ? (char)(resp[i] & 0xFF) : '.');

			// The newline plus six spaces lines the next row up under the bytes that follow "RESP:
			// ".
			result.append("\n      ");
			resp = Arrays.copyOfRange(resp, len, resp.length);
		}

		// Removes the indentation after the last row so "SW12: " starts its own line. With an
		// empty data field this removes the "RESP: " prefix, giving just "SW12: " plus the status,
		// e.g. "SW12: 9000".
		result.delete(result.length() - offset, result.length())
			.append("SW12: ").append(StringUtil.toHexString(sw1, 2)).append(StringUtil.toHexString(sw2, 2));
		return result.toString();
	}

}
