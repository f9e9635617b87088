package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPAESKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPDESKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKey;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPKeyComponent;
import com.melnerio.offcard.trex.smartcard.globalplatform.key.GPRSAPublicKey;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * GP key data field.
 */
public class KeyDataField implements ByteSequence, Cloneable {
	/**
	 * Constant names must equal the strings Key.getAlgorithm() returns, because setKey(Key) looks
	 * them up with valueOf; any other name makes valueOf throw IllegalArgumentException.
	 */
	@Deprecated
	enum KeyAlgorithm { DES, DESede, AES, RSA };

	/** Qualifiers for key usages. */
	public enum KeyUsageQualifier {
		/**
		 * Each value is the byte written after a 0x01 length in the extended encoding. Most
		 * combined entries are the OR of their parts, e.g. CMAC 0x14 | RMAC 0x24 = 0x34 and CDEK
		 * 0x48 | RDEK 0x88 = 0xC8.
		 */
		CMAC("C-MAC Key", (byte) 0x14),
		RMAC("R-MAC Key", (byte) 0x24),
		CMAC_RMAC("C-MAC and R-MAC Key", (byte) 0x34),
		CENC("C-ENC Key", (byte) 0x18),
		RENC("R-ENC Key", (byte) 0x28),
		CENC_RENC("C-ENC and R-ENC Key", (byte) 0x38),
		CDEK("C-DEK Key", (byte) 0x48),
		RDEK("R-DEK Key", (byte) 0x88),
		CDEK_RDEK("C-DEK and R-DEK Key", (byte) 0xC8),
		PK_SD_AUT("Public Key for SD Auth Key", (byte) 0x82),
		SK_SD_AUT("Secret Key for SD Auth Key", (byte) 0x42),
		Token("Token Generation Key", (byte) 0x81),
		Receipt("Receipt Generation Key", (byte) 0x44),
		DAP("DAP Verification Key", (byte) 0x84),
		PK_SD_AUT_Token("Public Key for SD AUT Key and Token", (byte) 0x83),
		PK_SD_AUT_Receipt("Public Key for SD AUT Key and Receipt", (byte) 0x43),
		PK_SD_AUT_DAP("Public Key for SD Auth AUT and DAP", (byte) 0x86),
		PK_SD_AUT_Token_DAP("Public Key for SD AUT Key and Token and DAP", (byte) 0x87);

		private byte value;
		private String name;

		private KeyUsageQualifier(String name, byte value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return name;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * Qualifiers for key access.
	 *
	 */
	public enum KeyAccessParameter {

		/**
		 * The value is the single byte written after a 0x01 length in the extended encoding.
		 */
		SD_AND_ASSOCIATED_APPLICATIONS("Security Domain and Associated Applications", (byte) 0),
		SD_ONLY("Security Domain only", (byte) 1),
		ASSOCIATED_APPLICATIONS_ONLY("Associated Applications only", (byte) 2);

		private byte value;
		private String name;

		private KeyAccessParameter(String name, byte value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public String toString() {
			return name;
		}

		public byte getValue() {
			return value;
		}
	}

	private enum RSAFormat { GLOBAL_PLATFORM_V22, VISA_GP211, GD_TELCO }

	/**
	 * Read once, during class initialization, from the current test run, so a test run must be
	 * current when this class is first used and later configuration changes are not seen. Defaults
	 * to GLOBAL_PLATFORM_V22.
	 */
	private static final RSAFormat RSA_FORMAT = TRex.getCurrentTestRun().getConfiguration().getSection(
		"Specifications/GlobalPlatform").getValue("PutKeyRSAFormat", RSAFormat.GLOBAL_PLATFORM_V22);

	/**
	 * Never null: both setKey overloads throw NullPointerException before assigning, so the
	 * encoders dereference it without checks.
	 */
	private GPKey key;
	private boolean hasKCV;
	private KeyUsageQualifier keyUsageQualifier;
	private KeyAccessParameter keyAccessParameter;

	/**
	 * Create a new key object.
	 * 
	 * @param key the GP key.
	 * @param kcv <tt>true</tt> if the key check value for the key must be
	 *     encoded, otherwise <tt>false</tt>
	 */
	public KeyDataField(GPKey key, boolean kcv) {
		this(key, kcv, null, null);
	}

	/**
	 * Create a new key object.
	 * 
	 * @param key the GP key.
	 * @param kcv <tt>true</tt> if the key check value for the key must be
	 *     encoded, otherwise <tt>false</tt>
	 * @param keyUsageQualifier the key usage qualifier
	 * @param keyAccessParameter the key access parameter
	 */
	public KeyDataField(GPKey key, boolean kcv, KeyUsageQualifier keyUsageQualifier, KeyAccessParameter keyAccessParameter) {
		setKey(key);
		setKeyCheckValue(kcv);
		setKeyUsageQualifier(keyUsageQualifier);
		setKeyAccessParameter(keyAccessParameter);
	}

	@Deprecated
	public KeyDataField(Key key, boolean kcv) {
		this(key, kcv, null, null);
	}

	@Deprecated
	public KeyDataField(Key key, boolean kcv, KeyUsageQualifier keyUsageQualifier, KeyAccessParameter keyAccessParameter) {
		setKey(key);
		setKeyCheckValue(kcv);
		setKeyUsageQualifier(keyUsageQualifier);
		setKeyAccessParameter(keyAccessParameter);
	}

	/**
	 * Get the key.
	 * 
	 * @return the GP key.
	 */
	public synchronized GPKey getKey() {
		return key;
	}

	/**
	 * Set the key.
	 * 
	 * @param key the GP key.
	 */
	public synchronized void setKey(GPKey key) {
		if (key == null) {
			throw new NullPointerException();
		}
		this.key = key;
	}

	@Deprecated
	public synchronized void setKey(Key key) {
		GPKey realKey;
		// valueOf throws IllegalArgumentException for names outside KeyAlgorithm, and
		// NullPointerException if getAlgorithm() returns null.
		switch (KeyAlgorithm.valueOf(key.getAlgorithm())) {
			case DES:
			case DESede:
				realKey = new GPDESKey(key.getEncoded());
				break;
			case AES:
				realKey = new GPAESKey(key.getEncoded());
				break;
			// Only RSA public keys are accepted; an RSA private key ends in
			// IllegalArgumentException.
			case RSA:
				if (key instanceof RSAPublicKey) {
					realKey = new GPRSAPublicKey((RSAPublicKey) key);
				}
				else {
					throw new IllegalArgumentException();
				}
				break;
			default: throw new IllegalArgumentException();
		}
		setKey(realKey);
	}

	/**
	 * Check if a key check value must be encoded.
	 * 
	 * @return <tt>true</tt> if the key check value must be encoded, otherwise
	 *     <tt>false</tt>
	 */
	public boolean hasKeyCheckValue() {
		return hasKCV;
	}

	/**
	 * Set if a key check value must be encoded.
	 * 
	 * @param kcv <tt>true</tt> if the key check value must be encoded, otherwise
	 *     <tt>false</tt>
	 */
	public synchronized void setKeyCheckValue(boolean kcv) {
		hasKCV = kcv;
	}

	/**
	 * Get the key check value.
	 * 
	 * <p>
	 * The key check value is an optional value calculated from the key.
	 * 
	 * <p>
	 * This method ensures that the key check value is up to date after changing the key.
	 * 
	 * @return the key check value or an empty array if key check values are not used.
	 */
	public synchronized byte[] getKeyCheckValue() {
		// Stays empty when KCVs are disabled, so toByteArray then writes a single 0x00 length byte
		// and no KCV.
		byte[] result = new byte[0];
		if (hasKCV) {
			try {
				result = key.getKeyCheckValue();
			}
			catch (IllegalArgumentException iax) {
				// The key signals an algorithm without KCV support through
				// IllegalArgumentException; both failures reach callers as IllegalStateException.
				throw new IllegalStateException("cannot handle keys of algorithm " + key.getAlgorithm());
			}
			catch (GeneralSecurityException gsx) {
				throw new IllegalStateException("failed to calculate key check value (KCV)", gsx);
			}
		}
		return result;
	}

	/**
	 * Get the key usage qualifier.
	 * 
	 * <p>
	 * The key usage qualifier defines the type of the key.
	 * 
	 * @return the key usage qualifier or <code>null</code> if no key usage qualifier is set.
	 */
	public synchronized KeyUsageQualifier getKeyUsageQualifier() {
		return keyUsageQualifier;
	}

	/**
	 * Set the key usage qualifier.
	 * 
	 * <p>
	 * The key usage qualifier defines the type of the key.
	 * 
	 * @param keyUsageQualifier the key usage qualifier or <code>null</code> if no key usage qualifier is set.
	 */
	public synchronized void setKeyUsageQualifier(KeyUsageQualifier keyUsageQualifier) {
		this.keyUsageQualifier = keyUsageQualifier;
	}

	/**
	 * Get the key access parameter.
	 * 
	 * <p>
	 * The key access parameter defines the access area of the key.
	 * 
	 * @return the key access parameter or <code>null</code> if no key access parameter is set.
	 */
	public synchronized KeyAccessParameter getKeyAccessParameter() {
		return keyAccessParameter;
	}

	/**
	 * Set the key access parameter.
	 * 
	 * <p>
	 * The key access parameter defines the access area of the key.
	 * 
	 * @param keyAccessParameter the key access parameter or <code>null</code> if no key access parameter is set.
	 */
	public synchronized void setKeyAccessParameter(KeyAccessParameter keyAccessParameter) {
		this.keyAccessParameter = keyAccessParameter;
	}

	@Override
	public byte[] toByteArray() {
		return toByteArray((SecureChannelContext) null);
	}

	@Override
	public int getLength() {
		return getLength((SecureChannelContext) null);
	}

	@Override
	public synchronized KeyDataField clone() {
		try {
			// super.clone() copies fields shallowly; the enum fields may be shared because enum
			// constants are singletons, while key is reassigned through ClassUtil.clone.
			KeyDataField result = (KeyDataField) super.clone();
			result.key = ClassUtil.clone(key);
			return result;
		}
		catch (CloneNotSupportedException cnsx) {
			throw new IllegalStateException(cnsx); // Cannot happen: this class implements Cloneable.
		}
	}

	/** For debugging only - the returned string is not suitable for further processing. */
	@Override
	public synchronized String toString() {
		byte[] keyData = key instanceof GPSecretKey ? ((GPSecretKey) key).getGPEncoded() : key.getEncoded();
		// Stays "invalid" if computing the KCV throws, so toString never fails because of it.
		String kcv = "invalid";
		try {
			kcv = StringUtil.toHexString(getKeyCheckValue(), 2);
		}
		catch (RuntimeException rx) {
			// Ignore; the KCV is reported as invalid.
		}
		return "KeyDataField[key=" + StringUtil.toHexString(keyData, 2) + ",kcv=" + kcv + ']';
	}

	/**
	 * Per component: 0xFF if extended, the component identifier, the length-prefixed key data, and
	 * 0x00 for RSA public keys in GD_TELCO format without the extended format. Then KCV length and
	 * KCV, omitted only for RSA public keys in a format other than GLOBAL_PLATFORM_V22 without the
	 * extended format. Then usage qualifier and access parameter. A null context leaves all key
	 * data unencrypted.
	 */
	public synchronized byte[] toByteArray(SecureChannelContext context) {
		Bytes result = new Bytes();
		GPKeyComponent[] components = key.getGPComponents();
		boolean extendedFormat = requiresExtendedFormat();

		for (GPKeyComponent component: components) {
			// Handle extended format.
			if (extendedFormat) {
				result.append(new byte[] { (byte) 0xFF }); // Key Type 1
			}

			// Key type identifier.
			result.append(new byte[]{ component.getComponentIdentifier() });

			byte[] keyData = component.getPlainComponentData();

			// Encode unencrypted length (encrypted can be calculated).
			byte[] lKeyData = GlobalPlatformCommandSet.lvEncodeWith80Exception(keyData);
			// Keeps only the length prefix of the plain data by cutting off its trailing
			// keyData.length bytes.
			lKeyData = Arrays.copyOf(lKeyData, lKeyData.length - keyData.length);
			// Without encryption the plain data is written as it is.
			byte[] encrKey = keyData;

			// Encrypt sensitive data using session context
			if (context != null && component.isEncryptionRequired()) {
				keyData = context.encryptSensitiveData(keyData, 0, keyData.length);
				// The plain length prefix is kept in front of the ciphertext when the context
				// demands it or encryption changed the size, so the plain length stays
				// recoverable. E.g. 16 plain bytes padded to 24 give the plain length prefix plus
				// 24 ciphertext bytes, all wrapped in one more length prefix below.
				if (requiresExplicitKeyPlainLength(context) || keyData.length != encrKey.length) {
					encrKey = Arrays.copyOf(lKeyData, lKeyData.length + keyData.length);
					System.arraycopy(keyData, 0, encrKey, lKeyData.length, keyData.length);
				}
				else {
					encrKey = keyData;
				}
			}

			// Encode length as 80-exception.
			result.append(GlobalPlatformCommandSet.lvEncodeWith80Exception(encrKey));
			if (key instanceof GPRSAPublicKey && RSA_FORMAT == RSAFormat.GD_TELCO && !extendedFormat) {
				result.append(new byte[] { 0x00 }); // Extra zero byte after each component in GD Telco format.
			}
		}

		if (!(key instanceof GPRSAPublicKey) ||
			RSA_FORMAT == RSAFormat.GLOBAL_PLATFORM_V22 ||
			extendedFormat) {
			// KCV
			byte[] kcv = getKeyCheckValue();
			// The cast keeps only the low 8 bits of the KCV length.
			result.append(new byte[] { (byte) kcv.length });
			result.append(kcv);
		}

		// Handle extended format.
		if (keyUsageQualifier != null) {
			// Extended format holds whenever either field is set, so a missing field is written as
			// 0x00 only when the other one is present.
			result.append(new byte[] { (byte) 0x01 });
			result.append(new byte[] { keyUsageQualifier.getValue()});
		}
		else if(extendedFormat) {
			result.append(new byte[] { (byte) 0x00 });
		}
		if (keyAccessParameter != null) {
			result.append(new byte[] { (byte) 0x01 });
			result.append(new byte[]{keyAccessParameter.getValue()});
		}
		else if(extendedFormat) {
			result.append(new byte[] { (byte) 0x00 });
		}
		return result.toByteArray();
	}

	/**
	 * Get the length of the key data field's byte encoding.
	 * 
	 * @param context the session for which the byte encoding is required (or <code>null</code> if not session-specific).
	 * @return the length of the key data field's byte encoding.
	 * @see #toByteArray(SecureChannelContext)
	 */
	public synchronized int getLength(SecureChannelContext context) {
		// Builds the whole encoding to measure it, so with a context the key data is encrypted
		// again on every call.
		return toByteArray(context).length;
	}

	/**
	 * Check if this key data field requires the extended encoding.
	 * 
	 * <p>
	 * The extended encoding adds the key usage qualifier and key access parameter to the encoding.
	 * 
	 * @return <code>true</code> if the extended encoding should be used, otherwise <code>false</code>.
	 */
	public synchronized boolean requiresExtendedFormat() {
		return keyUsageQualifier != null || keyAccessParameter != null;
	}

	public byte[] toByteArray(SecureChannelAPDUSession session) {
		// A null session falls back to the unencrypted encoding.
		return toByteArray(session != null ? session.getContext() : null);
	}

	public int getLength(SecureChannelAPDUSession session) {
		return getLength(session != null ? session.getContext() : null);
	}

	/**
	 * Check if the logical length must be explicitly encoded as 80-exception or tag-length according to the given secure channel's context.
	 * 
	 * @param context the context to check
	 * @return <code>true</code> if the logical length must be explicitly encoded (otherwise <code>false</code>)
	 */
	private boolean requiresExplicitKeyPlainLength(SecureChannelContext context) {
		if (context instanceof SecureChannelContextX) {
			return ((SecureChannelContextX) context).requiresExplicitKeyPlainLength();
		}
		else {
			return false;
		}
	}
}
