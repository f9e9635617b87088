package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

/**
 * Implements common functitonality for length and value processing by implementing
 * the length field encoding and decoding. Extending components must implement their
 * concrete encoding and decoding mechanism.
 */
public abstract class LengthCodec implements ILengthCodec
{
	// override ILengthCodec

	/**
	 * Returns the size in bytes required to store a length field which shall encode the given value payload length.
	 * Required methodfor a length codec.
	 * @param payload representing the value field to encode
	 * @return number of bytes to encode given payload
	 */
	public int getLengthSize(Bytes payload)
	{
		int len = 0;
		// A null payload is treated as a zero-length value.
		if (payload != null) len = payload.getLength();
		return getLengthSize(len);
	}

	/**
	 * Envelopes the given value with the right length field before it.
	 * @param value to be processed
	 * @param bytes receiving bytes and length field and value
	 * @param offset starting point in the bytes buffer
	 */
	public int lengthValueIntoBytes(Bytes value, Bytes bytes, int offset)
	{
		int off, vl = 0;
		if (value != null) vl = value.getLength();
		// Length field plus value are range-checked together before any byte is written.
		bytes.assertRange(offset, getLengthSize(vl) + vl);
		off = lengthIntoBytes(vl, bytes, offset);
		bytes.set(off, value);
		return off + vl;
	}


	public Bytes valueFromBytes(Bytes bytes, int[] index)
	{
		// By default the value need not end the buffer.
		return valueFromBytes(bytes, index, false);
	}

	/**
	 * Decodes the given bytes data and updates the index accordingly.
	 * @param bytes containing the data to be decoded
	 * @param index offset of the position to start the decoder from. The index will be updated
	 * accordingly with the found length information.
	 */
	public Bytes valueFromBytes(Bytes bytes, int[] index, boolean checkEndOfBytes)
	{
		Bytes result;
		int[] offset;
		int valueSize;
		offset = new int[1];
		// Decoding works on a copy, so the index stays unchanged if decoding fails.
		offset[0] = index[0];
		valueSize = lengthFromBytes(bytes, offset);
		result = bytes.getMid(offset[0], valueSize);
		// With the check set, the value must end exactly at the end of the buffer.
		if (checkEndOfBytes && offset[0] + valueSize != bytes.getLength()) throw new InvalidDataException(
			"data contains surplus bytes");
		index[0] = offset[0] + valueSize;
		return result;
	}
}
