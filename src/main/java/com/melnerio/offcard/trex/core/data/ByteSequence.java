package com.melnerio.offcard.trex.core.data;

/**
 * A sequence of bytes.
 */
public interface ByteSequence
{
	/**
	 * @return the bytes, as a new array
	 */
	byte[] toByteArray();

	/**
	 * @return the number of bytes
	 */
	int getLength();
}
