package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECPrivateKeySpec;
import java.util.ArrayList;

/**
 * Represents an EC private key in a format that is compatible with
 * Global-Platform's PUT KEY command.
 */
@SuppressFBWarnings(value = "SE_NO_SUITABLE_CONSTRUCTOR", justification = "instances of this class are not meant to be serialized")
public class GPECPrivateKey extends ECPrivateKeySpec implements GPKey, ECPrivateKey {

	private static final long serialVersionUID = 3498586555385675668L;

	/**
	 * If set to true, the output of getGPComponents will include the curve
	 * parameter components (B2 to B7) instead of the key parameter reference.
	 */
	private boolean includeCurveParameters;

	/**
	 * Instantiates a new GPECPrivateKey.
	 * 
	 * @param s      the private value of k.
	 * @param params the domain parameters associated with this key.
	 */
	public GPECPrivateKey(BigInteger s, GPECParameterSpec params) {
		super(s, params);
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
		// No standard encoding or check value is produced. The key is only sent through
		// getGPComponents.
		return new byte[0];
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		// The constructor only accepts GPECParameterSpec, so this cast always holds.
		GPECParameterSpec params = (GPECParameterSpec) getParams();
		ArrayList<GPKeyComponent> components = new ArrayList<>();
		// The private value goes under tag B1, padded to the field size, and is the only component
		// flagged for encryption.
		components.add(new GPKeyComponent((byte) 0xB1,
				ByteArrayUtils.resizeAndPadLeft(ByteArrayUtils.encodeBigIntegerUnsigned(this.getS()),
						params.getFieldSizeInBytes()),
				true));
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
	 * associated with the private key instead of the key parameter reference.
	 * 
	 * @param shouldIncludeCurveParameters true if the curve parameter components
	 *                                     are to be included.
	 */
	public void setIncludeCurveParameters(boolean shouldIncludeCurveParameters) {
		this.includeCurveParameters = shouldIncludeCurveParameters;
	}
}
