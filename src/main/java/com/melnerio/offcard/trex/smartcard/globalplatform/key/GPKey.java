package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * Represents a plaintext key part that can be sent to tokens by key injection.
 */
public interface GPKey extends Key {

	/**
	 * @return all the components that need to be sent so that the key can be
	 *         injected into a token.
	 */
	GPKeyComponent[] getGPComponents();

	/**
	 * @return the value used to check that the key was injected successfully.
	 * @throws GeneralSecurityException if there is a problem in calculating the kcv.
	 */
	byte[] getKeyCheckValue() throws GeneralSecurityException;
}
