package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ECMath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.GeneralSecurityException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;

/**
 * Represents an EC public key in a format that is compatible with
 * Global-Platform's PUT KEY command.
 */
@SuppressFBWarnings(value = "SE_NO_SUITABLE_CONSTRUCTOR", justification = "instances of this class are not meant to be serialized")
public class GPECPublicKey extends ECPublicKeySpec implements GPKey, ECPublicKey {

	private static final long serialVersionUID = 3498586555385675668L;

	/**
	 * If set to true, the output of getGPComponents will include the curve
	 * parameter components (B2 to B7) instead of the key parameter reference.
	 */
	private boolean includeCurveParameters;

	/**
	 * Instantiates a new GPECPublicKey.
	 * 
	 * @param w      the public value of w.
	 * @param params the domain parameters associated with this key.
	 */
	public GPECPublicKey(ECPoint w, GPECParameterSpec params) {
		super(w, params);
	}

	@Override
	public String getAlgorithm() {
		return "EC";
	}

	@Override
	public String getFormat() {
		return "";
	}

	@Override
	public byte[] getEncoded() {
		// There is no standard encoding and no check value. Only getGPComponents carries the key.
		return new byte[0];
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		// The constructor only takes GPECParameterSpec, so this cast holds.
		GPECParameterSpec params = (GPECParameterSpec) getParams();
		ArrayList<GPKeyComponent> components = new ArrayList<>();
		// The public point is sent as an uncompressed ANSI X9.62 encoding under tag B0, without
		// encryption.
		components.add(new GPKeyComponent((byte) 0xB0, ECMath.ecPoint2ANSIx962Uncompressed(this.getW(), params), false));
		GPKeyComponent[] paramsComponents = params.getGPComponents();
		// Either the reference at index 0 or the curve values from index 1 are added, never both.
		// Whether B7 appears depends on the spec's cofactor flag.
		if (!includeCurveParameters) {
			components.add(paramsComponents[0]);
		} else {
			for (int i = 1; i < paramsComponents.length; i++) {
				components.add(paramsComponents[i]);
			}
		}
		return components.toArray(new GPKeyComponent[components.size()]);
	}

	@Override
	public byte[] getKeyCheckValue() throws GeneralSecurityException {
		return new byte[0];
	}

	/**
	 * Get the setting of the includeCurveParameters flag.
	 * 
	 * @return the current value of the includeCurveParameters flag.
	 */
	public boolean getIncludeCurveParameters() {
		return includeCurveParameters;
	}

	/**
	 * Sets if getGPComponents will include the curve parameter components
	 * associated with the public key instead of the key parameter reference.
	 * 
	 * @param shouldIncludeCurveParameters true if the curve parameter components
	 *                                     are to be included.
	 */
	public void setIncludeCurveParameters(boolean shouldIncludeCurveParameters) {
		this.includeCurveParameters = shouldIncludeCurveParameters;
	}
}
