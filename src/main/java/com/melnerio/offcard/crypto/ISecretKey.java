package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;

/**
 * A symmetric key.
 */
public interface ISecretKey extends IKey
{
	public Bytes getValue();
}
