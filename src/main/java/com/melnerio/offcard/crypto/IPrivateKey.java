package com.melnerio.offcard.crypto;

/**
 * The private part of an asymmetric key.
 */
public interface IPrivateKey extends IKey
{
	/**
	 * @return the java.security.spec key specification of the given type.
	 */
	public Object getKeySpec(String type);
}
