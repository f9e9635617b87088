package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

/**
 * Implements length field processing for a slightly different from the normal BER ASN.1 standard
 * encoding. According to this codec, values up to 128 can only be encoded in the short form.
 * Greater lengths can only be encoded in the long form.
 */
public class PseudoBerLengthCodec extends LengthCodec
{
	/**
	 * Returns the sole member of this singleton
	 * @return singleton object
	 */
	public static PseudoBerLengthCodec getInstance()
	{
		if (_instance == null)
		{
			// Created on first call and reused after that.
			_instance = new PseudoBerLengthCodec();
		}
		return _instance;
	}

    
    // override ILengthCodec

	/**
	 * Indicates what the maximum number of encodable bytes may be with the implemented length codec.
	 * In case of this pseudo length codec (which throws an exception for any length bigger than
	 * Integer.MAX_VALUE), this is the maximum int value.
	 * @return Integer.MAX_VALUE
	 */
	public int getMaxLength()
	{
		return Integer.MAX_VALUE;
	}


	/**
	 * Returns the number of bytes which are required to encode the given value length field.
	 * @param length length of the value length field to encode
	 * @return byte number required to encode given length
	 */
	public int getLengthSize(int length)
	{
		int size;

		if (length < 0)
			throw new InvalidDataException("Negative length");

		// Unlike BER, 0x80 still uses the short form. Example: 128 takes 1 byte, 200 takes 2 (0x81
		// 0xC8), and 0x1234 takes 3.
		if (length <=   1*0x0080) size = 1; else
		if (length <=   1*0x00FF) size = 2; else
		if (length <=   1*0xFFFF) size = 3; else
		if (length <=   1*0x00FFFFFF) size = 4; else
			size = 5;

		return size;
	}

	/**
	 * Returns the decoded length. This indicates the number of bytes of the associated
	 * value field.
	 * @param bytes containing the data to be decoded
	 * @param index offset of the position to start the decoder from. The index will be updated
	 * accordingly with the found length information.
	 */
	public int lengthFromBytes(Bytes bytes, int[] index)
	{
		int loop;
		int tmp;
		int length = 0;
		int offset = index[0];

		// 1st byte
	    tmp = bytes.get(offset++);
		// Values up to 0x80 are the length itself, matching getLengthSize.
		if (tmp <= 0x80)
	    {	// short form or zero length
			length = tmp;
	    }
	    else
	    {   // long form
			// The low bits give the number of following length bytes; more than 4 cannot fit an
			// int.
			loop = tmp & 0x7F;
			if (loop == 0 || loop > 4) // check bounds against integer field
				throw new InvalidDataException("unsupported length encoding");

			for (int i = 0; i < loop; i++)
			{
				tmp = bytes.get(offset++);
				length <<= 8;
				length |= tmp;
			}
			// A four-byte length with its top bit set turns negative in an int and is rejected
			// here.
			if (length < 0)
				throw new InvalidDataException("unsupported length encoding");
		}

		index[0] = offset;
		return length;
	}

	/**
	 * Encodes the given length value at the given destination. The index is the position where
	 * to start the encoding. The method returns the next position after the binary
	 * representation of the length field.
	 * @param length
	 * @param bytes buffer to be filled, must not be null
	 * @param index offset position within the buffer
	 * @return offset of the next byte after encoded length
	 */
	public int lengthIntoBytes(int length, Bytes bytes, int index)
	{
		int size, count, offset;

		size = getLengthSize(length);
		offset = index;
		bytes.assertRange(offset, size);

		if (size == 1) // short form, one byte
		{
			bytes.set(offset++, length);
		}
		else // long form
		{
			// The first byte holds 0x80 plus the byte count. Example: 0x1234 is written as 0x82
			// 0x12 0x34.
			bytes.set(offset++, 0x80 | (size - 1));
			for (count = (size - 2); count >= 0; count--)
			{
				// Bytes are written from most to least significant.
				bytes.set(offset++, (length >>> (count * 8)) & 0xFF);
			}
		}

		return offset;
	}

	/**
	 * Converts this length into bytes which represent this length. The returned array depends
	 * on the size parameter.
	 * @param length
	 * @return buffer with encoded length field contents
	 */
	public Bytes lengthToBytes(int length)
	{
		int size, count;
		Bytes bytes;

		size = getLengthSize(length);
		bytes = new Bytes(0, size);

		if (size == 1) // short form, one byte
		{
			bytes.append(length);
		}
		else // long form
		{
			// Same layout as lengthIntoBytes, built in a new buffer.
			bytes.append(0x80 | (size - 1));
			for (count = (size - 2); count >= 0; count--)
			{
				bytes.append((length >>> (count * 8)) & 0xFF);
			}
		}

		return bytes;
	}


	// instance data

	static private PseudoBerLengthCodec _instance;

}
