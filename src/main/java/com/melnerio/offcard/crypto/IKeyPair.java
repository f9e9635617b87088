package com.melnerio.offcard.crypto;

/**
 * An asymmetric key pair.
 */
public interface IKeyPair extends IPrivateKey, IPublicKey
{
	public IPrivateKey getPrivateKey();

	public IPublicKey getPublicKey();
}
