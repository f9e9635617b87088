package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;

/**
 * Encodes and decodes the length field of a TLV.
 */
public interface ILengthCodec
{
	/**
	 * @return the size in bytes of the length field for the given length.
	 */
	public int getLengthSize(int length);

	/**
	 * @return the size in bytes of the length field for the given value.
	 */
	public int getLengthSize(Bytes payload);

	/**
	 * @return the largest length the codec can encode.
	 */
	public int getMaxLength();

	/**
	 * Decodes the length field at index[0] and moves index[0] after it.
	 */
	public int lengthFromBytes(Bytes bytes, int[] index);

	/**
	 * Encodes the length at index.
	 * @return the index after the length field.
	 */
	public int lengthIntoBytes(int length, Bytes bytes, int index);

	public Bytes lengthToBytes(int length);

	/**
	 * Writes length field and value at offset.
	 * @return the index after the value.
	 */
	public int lengthValueIntoBytes(Bytes value, Bytes bytes, int offset);

	/**
	 * Decodes length field and value at index[0] and moves index[0] after the value.
	 */
	public Bytes valueFromBytes(Bytes bytes, int[] index);

	public Bytes valueFromBytes(Bytes bytes, int[] index, boolean checkEndOfBytes);
}
