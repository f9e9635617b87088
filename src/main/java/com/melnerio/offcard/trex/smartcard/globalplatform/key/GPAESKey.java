/*
 * Wraps raw bytes as an AES secret key. For PUT KEY, the key is a single component tagged 0x88,
 * built from the raw key bytes and marked as needing encryption. The key can also compute a
 * three-byte check value.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Represents an AES Key made of key data.
 */
public class GPAESKey extends SecretKeySpec implements GPKey {
	private static final long serialVersionUID = 83169961615126226L;

	public GPAESKey(byte[] key, int offset, int len) {
		super(key, offset, len, "AES");
	}

	public GPAESKey(byte[] key) {
		this(key, 0, key.length);
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		GPKeyComponent[] component = new GPKeyComponent[1];
		component[0] = new GPKeyComponent((byte) 0x88, this.getEncoded(), true);
		return component;
	}

	@Override
	public byte[] getKeyCheckValue() throws GeneralSecurityException {
		Cipher kcvCipher = Cipher.getInstance("AES/ECB/NoPadding");
		kcvCipher.init(Cipher.ENCRYPT_MODE, this);
		byte[] kcvInput = new byte[16];
		Arrays.fill(kcvInput, (byte) 0x01);
		// The check value is the first three bytes of AES-ECB encryption of one 16-byte block
		// filled with 0x01.
		return Arrays.copyOf(kcvCipher.doFinal(kcvInput), 3);

	}

}
