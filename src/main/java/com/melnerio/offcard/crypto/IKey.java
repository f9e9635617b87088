package com.melnerio.offcard.crypto;

import java.io.Serializable;

import com.melnerio.offcard.util.IXmlNsSerializable;

/**
 * A cryptographic key.
 */
public interface IKey extends IXmlNsSerializable, Serializable
{
	/**
	 * @return the algorithm the key is for (e.g. "DES", "AES", "RSA").
	 */
	public String getAlgorithm();

	/**
	 * @return the type of the key (e.g. "DESede", "RSA-CRT").
	 */
	public String getKeyType();

	/**
	 * @return the name of the key, or null.
	 */
	public String getName();
}
