package com.melnerio.offcard.util;

/**
 * Objects with a byte encoding.
 */
public interface IBytesSerializable
{
	/**
	 * @return the encoding of the object.
	 */
	public Bytes toBytes();
}
