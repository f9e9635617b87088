package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

/**
 * A public RSA key.
 */
public interface IRsaPublicKey extends IRsaKey, IPublicKey
{
	public Bytes getPublicExponent();
}
