/*
 * Wraps an RSA public key so it can also be handed out as tagged GPKeyComponent entries. The RSA
 * accessors forward to one held key, and getGPComponents reads its values through them.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class GPRSAPublicKey implements GPKey, RSAPublicKey {

	private static final long serialVersionUID = 7134226404189795769L;
	private RSAPublicKey rsaKey;

	public GPRSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
		RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, publicExponent);
		try {
			rsaKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		// Array order differs from tag order: index 0 is the modulus under 0xA1 and index 1 the
		// exponent under 0xA0. Both entries are flagged false, unlike the private-key classes.
		GPKeyComponent[] component = new GPKeyComponent[2];
		component[0] = new GPKeyComponent((byte) 0xA1,
				ByteArrayUtils.encodeBigIntegerUnsigned(getModulus()), false);
		component[1] = new GPKeyComponent((byte) 0xA0,
				ByteArrayUtils.encodeBigIntegerUnsigned(getPublicExponent()), false);
		return component;
	}

	@Override
	public byte[] getKeyCheckValue() {
		// Empty and newly allocated on every call.
		return new byte[0];
	}

	/**
	 * Keeps the passed key itself; a null key fails only when a getter is called.
	 */
	public GPRSAPublicKey(RSAPublicKey key) {
		rsaKey = key;
	}

	@Override
	public String getAlgorithm() {
		return rsaKey.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return rsaKey.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return rsaKey.getEncoded();
	}

	@Override
	public BigInteger getModulus() {
		return rsaKey.getModulus();
	}

	@Override
	public BigInteger getPublicExponent() {
		return rsaKey.getPublicExponent();
	}
}
