package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

/**
 * A private RSA key.
 */
public interface IRsaPrivateKey extends IRsaKey, IPrivateKey
{
	public Bytes getPrivateExponent();
}
