package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.ECMath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * Represents the EC domain parameters needed for Global-Platform's PUT KEY
 * command, implemented as a specification of an EC domain.
 */
@SuppressFBWarnings(value = "SE_NO_SUITABLE_CONSTRUCTOR", justification = "instances of this class are not meant to be serialized")
public class GPECParameterSpec extends ECParameterSpec implements GPKey {

	private static final long serialVersionUID = 415662148253204419L;

	/**
	 * The key reference for the parameters as defined by Global-Platform.
	 */
	private byte[] keyParameterReference;

	/**
	 * If true, getGPComponents will also output the curve's cofactor.
	 */
	private boolean includeCofactor;

	/**
	 * Initializes the parameter spec with specified params.
	 * 
	 * @param aKeyParameterReference the key reference that identifies the curve
	 *                               parameter.
	 * @param curve                  the specified elliptic curve.
	 * @param g                      the specified base point.
	 * @param n                      the specified order of the base point.
	 * @param h                      the specified cofactor of the base point.
	 */
	public GPECParameterSpec(byte[] aKeyParameterReference, EllipticCurve curve, ECPoint g, BigInteger n, int h) {
		super(curve, g, n, h);
		// The reference is copied, so later changes to the caller's array do not reach this spec.
		keyParameterReference = Arrays.copyOf(aKeyParameterReference, aKeyParameterReference.length);
		// The cofactor is part of the output unless setIncludeCofactor(false) is called.
		includeCofactor = true;
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}

	@Override
	public String getFormat() {
		return "None";
	}

	@Override
	public byte[] getEncoded() {
		// Parameters have no encoded form and no check value. Callers use getGPComponents instead.
		return new byte[0];
	}

	/**
	 * @return the number of bytes required to encode an element in the underlying
	 *         field.
	 */
	public int getFieldSizeInBytes() {
		// This rounds the field size in bits up to whole bytes. For example, 256 bits gives 32
		// bytes and 521 bits gives (521 + 7) / 8 = 66.
		return (this.getCurve().getField().getFieldSize() + 7) / 8;
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		// Index 0 is always the F0 key parameter reference and indices 1 to 5 or 6 are the curve
		// values. GPECPrivateKey and GPECPublicKey rely on this order when they pick components.
		GPKeyComponent[] components = new GPKeyComponent[includeCofactor ? 7 : 6];
		components[0] = new GPKeyComponent((byte) 0xF0, keyParameterReference, false);
		ECField field = this.getCurve().getField();
		if (field instanceof ECFieldFp) {
			components[1] = new GPKeyComponent((byte) 0xB2,
					ByteArrayUtils.encodeBigIntegerUnsigned(((ECFieldFp) field).getP()), false);
			// A, B and the order are sized to getFieldSizeInBytes so they have a fixed width. P is
			// sent at its own unsigned length.
			components[2] = new GPKeyComponent((byte) 0xB3,
					ByteArrayUtils.resizeAndPadLeft(
							ByteArrayUtils.encodeBigIntegerUnsigned(this.getCurve().getA()), getFieldSizeInBytes()),
					false);
			components[3] = new GPKeyComponent((byte) 0xB4,
					ByteArrayUtils.resizeAndPadLeft(
							ByteArrayUtils.encodeBigIntegerUnsigned(this.getCurve().getB()), getFieldSizeInBytes()),
					false);
			components[4] = new GPKeyComponent((byte) 0xB5, ECMath.ecPoint2ANSIx962Uncompressed(this.getGenerator(),
					this), false);
			components[5] = new GPKeyComponent((byte) 0xB6,
					ByteArrayUtils.resizeAndPadLeft(ByteArrayUtils.encodeBigIntegerUnsigned(this.getOrder()),
							getFieldSizeInBytes()),
					false);
			if (includeCofactor) {
				// The cofactor is cast to a single byte, so only its low 8 bits are encoded.
				components[6] = new GPKeyComponent((byte) 0xB7, new byte[] { (byte) this.getCofactor() }, false);
			}
		} else {
			// Only prime fields are handled. A binary field makes getGPComponents throw, and so do
			// the key classes that call it.
			throw new IllegalStateException("PUT KEY is only defined for Prime Curves");
		}
		return components;
	}

	/**
	 * @return true if this instance will output cofactor when outputting
	 *         parameters.
	 */
	public boolean getIncludeCofactor() {
		return includeCofactor;
	}

	/**
	 * Sets whether the cofactor should be included in the output from
	 * getGPComponents
	 * 
	 * @param includeCofactorInComponents true if the cofactor should be included.
	 */
	public void setIncludeCofactor(boolean includeCofactorInComponents) {
		this.includeCofactor = includeCofactorInComponents;
	}

	@Override
	public byte[] getKeyCheckValue() throws GeneralSecurityException {
		return new byte[0];
	}

}
