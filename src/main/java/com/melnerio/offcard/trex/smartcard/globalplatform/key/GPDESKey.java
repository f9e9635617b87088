/*
 * Wraps raw bytes as a DES-family secret key: one encrypted component tagged 0x80, plus a
 * three-byte check value.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.trex.smartcard.globalplatform.GPSecretKey;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Represents a DES Key made of key data.
 */
public class GPDESKey extends GPSecretKey implements GPKey {
	private static final long serialVersionUID = 83169961615126226L;

	public GPDESKey(byte[] key, int offset, int len) {
		// More than 8 bytes, such as the 16 from GPKeyGenerator.generateDESKey, selects DESede;
		// otherwise DES.
		super(key, offset, len, (len > 8) ? "DESede" : "DES");
	}

	public GPDESKey(byte[] key) {
		this(key, 0, key.length);
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		GPKeyComponent[] component = new GPKeyComponent[1];
		component[0] = new GPKeyComponent((byte) 0x80, this.getGPEncoded(), true);
		return component;
	}

	@Override
	public byte[] getKeyCheckValue() throws GeneralSecurityException {
		Cipher kcvCipher = Cipher.getInstance(this.getAlgorithm() + "/ECB/NoPadding");
		kcvCipher.init(Cipher.ENCRYPT_MODE, this);
		byte[] kcvInput = new byte[8];
		// The check value is the first three bytes of ECB-encrypting one all-zero 8-byte block
		// under the key's algorithm.
		return Arrays.copyOf(kcvCipher.doFinal(kcvInput), 3);
	}

}
