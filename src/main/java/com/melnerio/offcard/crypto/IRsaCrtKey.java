package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

/**
 * An RSA key pair with its Chinese Remainder Theorem components.
 */
public interface IRsaCrtKey extends IRsaKeyPair
{
	public Bytes getPrimeP();

	public Bytes getPrimeQ();

	public Bytes getPrimeExponentP();

	public Bytes getPrimeExponentQ();

	public Bytes getInverseP();

	public Bytes getInverseQ();
}
