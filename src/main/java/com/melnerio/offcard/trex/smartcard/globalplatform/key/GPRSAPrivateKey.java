/*
 * Wraps a plain RSA private key so it can also be handed out as tagged GPKeyComponent entries. All
 * RSA accessors forward to one held key, and getGPComponents reads its values through them.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

public class GPRSAPrivateKey implements GPKey, RSAPrivateKey {

	private static final long serialVersionUID = 7134226404189795769L;
	private RSAPrivateKey rsaKey;

	public GPRSAPrivateKey(BigInteger modulus, BigInteger publicExponent) {
		RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulus, publicExponent);
		try {
			rsaKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		// Two entries: modulus under 0xA2, then private exponent under 0xA3, both flagged true
		// like the CRT variant's components.
		GPKeyComponent[] component = new GPKeyComponent[2];
		component[0] = new GPKeyComponent((byte) 0xA2,
				ByteArrayUtils.encodeBigIntegerUnsigned(getModulus()), true);
		component[1] = new GPKeyComponent((byte) 0xA3,
				ByteArrayUtils.encodeBigIntegerUnsigned(getPrivateExponent()), true);
		return component;
	}

	@Override
	public byte[] getKeyCheckValue() {
		// Empty, never null, and newly allocated per call.
		return new byte[0];
	}

	/**
	 * Stores the given key object directly; getters dereference it, so null fails on first use.
	 */
	public GPRSAPrivateKey(RSAPrivateKey key) {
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
	public BigInteger getPrivateExponent() {
		return rsaKey.getPrivateExponent();
	}
}
