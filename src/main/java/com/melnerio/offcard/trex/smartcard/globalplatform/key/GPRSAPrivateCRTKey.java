/*
 * Wraps a standard RSA CRT private key so it can also be handed out as tagged GPKeyComponent
 * entries. Each RSA accessor forwards to one held key, so getGPComponents always reports that
 * key's current values.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;

public class GPRSAPrivateCRTKey implements GPKey, RSAPrivateCrtKey {

	private static final long serialVersionUID = 7134226404189795769L;
	/**
	 * Delegate behind every getter, set by whichever constructor ran.
	 */
	private RSAPrivateCrtKey rsaKey;

	public GPRSAPrivateCRTKey(BigInteger modulus, BigInteger publicExponent) {
		RSAPrivateKeySpec spec = new RSAPrivateKeySpec(modulus, publicExponent);
		try {
			rsaKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (GeneralSecurityException e) {
			// KeyFactory failures are rethrown unchecked with the cause kept, so callers need no
			// throws clause.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		// Five entries in fixed order: P under 0xA4, Q 0xA5, CRT coefficient 0xA6, exponent mod P
		// 0xA7, exponent mod Q 0xA8. The modulus and full exponents are left out, and every entry
		// is flagged true.
		GPKeyComponent[] component = new GPKeyComponent[5];
		component[0] = new GPKeyComponent((byte) 0xA4,
				ByteArrayUtils.encodeBigIntegerUnsigned(getPrimeP()), true);
		component[1] = new GPKeyComponent((byte) 0xA5,
				ByteArrayUtils.encodeBigIntegerUnsigned(getPrimeQ()), true);
		component[2] = new GPKeyComponent((byte) 0xA6,
				ByteArrayUtils.encodeBigIntegerUnsigned(getCrtCoefficient()), true);
		component[3] = new GPKeyComponent((byte) 0xA7,
				ByteArrayUtils.encodeBigIntegerUnsigned(getPrimeExponentP()), true);
		component[4] = new GPKeyComponent((byte) 0xA8,
				ByteArrayUtils.encodeBigIntegerUnsigned(getPrimeExponentQ()), true);
		return component;
	}

	@Override
	public byte[] getKeyCheckValue() {
		// A fresh empty array rather than null, so callers can test its length without a null
		// check.
		return new byte[0];
	}

	/**
	 * Holds the given object itself; a null key only fails later, with a NullPointerException on
	 * the first getter call.
	 */
	public GPRSAPrivateCRTKey(RSAPrivateCrtKey key) {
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

	@Override
	public BigInteger getPublicExponent() {
		return rsaKey.getPublicExponent();
	}

	@Override
	public BigInteger getPrimeP() {
		return rsaKey.getPrimeP();
	}

	@Override
	public BigInteger getPrimeQ() {
		return rsaKey.getPrimeQ();
	}

	@Override
	public BigInteger getPrimeExponentP() {
		return rsaKey.getPrimeExponentP();
	}

	@Override
	public BigInteger getPrimeExponentQ() {
		return rsaKey.getPrimeExponentQ();
	}

	@Override
	public BigInteger getCrtCoefficient() {
		return rsaKey.getCrtCoefficient();
	}
}
