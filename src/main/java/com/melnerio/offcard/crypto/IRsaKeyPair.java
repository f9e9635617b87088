package com.melnerio.offcard.crypto;

/**
 * An RSA key pair.
 */
public interface IRsaKeyPair extends IKeyPair, IRsaPrivateKey, IRsaPublicKey
{
	public IRsaPrivateKey getRsaPrivateKey();

	public IRsaPublicKey getRsaPublicKey();
}
