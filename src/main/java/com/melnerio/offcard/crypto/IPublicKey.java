package com.melnerio.offcard.crypto;

/**
 * The public part of an asymmetric key.
 */
public interface IPublicKey extends IKey
{
	/**
	 * @return the java.security.spec key specification of the given type.
	 */
	public Object getKeySpec(String type);
}
