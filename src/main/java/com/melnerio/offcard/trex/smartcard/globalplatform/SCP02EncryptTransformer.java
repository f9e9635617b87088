package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Command transformer implementation that encrypts the data field of
 * SCP02 secured (already MACed) APDUCommands.
 *
 * <p>Command payloads are encrypted in CBC mode using the session ENC
 * key, with the initial chaining value set to all 0 bytes. The following
 * steps are performed to prepare the command data:</p>
 *
 * <ul>
 *   <li>All bytes of the command's data field except the last 8 bytes
 *   (the C-MAC) are padded using ISO 9797-1 method 2 and encrypted.</li>
 *   <li>The last eight bytes of the original command's data field
 *   follow the encrypted blocks, unchanged.</li>
 * </ul>
 *
 * <p>With amendment E command chaining, the data of the chained commands is
 * encrypted as one continuous CBC stream.</p>
 */
public class SCP02EncryptTransformer extends AbstractTransformer<APDUCommand> implements EncryptTransformer {

	/** Cipher implementation used for encryption. */
	protected Cipher cipher;

	/** Session encryption key. */
	private Key key;

	/** Command chaining buffer. */
	private Bytes chainingBuffer;

	/** Command in progress. */
	private byte chainingINS;

	// --------------------------------------------------------------------------------------------

	/**
	 * Creates a new SCP02EncryptTransformer instance.
	 *
	 * @param encKey Encryption key. Note that modifying this array will have no effect
	 *               on the encryption key used for performing the transformation.
	 */
	public SCP02EncryptTransformer(byte[] encKey) {
		try {
			this.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		} catch (GeneralSecurityException gsx) {
			throw new IllegalStateException(gsx);  /* software / configuration error */
		}

		this.setKey(encKey);
		this.chainingBuffer = new Bytes();
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Retrieves a copy of the session encryption key.
	 *
	 * @return Encryption key.
	 */
	public synchronized byte[] getKey() {
		return ((this.key instanceof GPSecretKey)
			? ((GPSecretKey)this.key).getGPEncoded()
			: this.key.getEncoded()
		);
	}

	/**
	 * Modifies the session encryption key.
	 *
	 * @param encKey New encryption key.
	 */
	public synchronized void setKey(byte[] encKey) {
		if (encKey == null) throw new NullPointerException();

		this.key = new GPSecretKey(encKey, "DESede");
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public synchronized APDUCommand transform(APDUCommand apdu) {
		APDUCommand result = apdu;

		// only encrypt proprietary (non-interindustry) commands -
		// commands without a data field are not encrypted either
		int dlen = apdu.getDataFieldLength();
		// Interindustry commands and commands without data pass through unchanged.
		if (!apdu.isInterindustry() && dlen > 0) {
			try {
				// The MAC transformer must have run first, since it sets the SM bit in CLA.
				if (!apdu.hasSecureMessaging())
					throw new IllegalStateException(apdu.toString() + " does not indicate secure messaging in CLA byte (bit 0x04 not set in " + apdu.getCLA() + ')');

				// This branch handles an intermediate segment of an amendment E chain (P1 bit 0x80
				// set).
				if (GPCommandChainingUtils.useAmendementECommandChaining() && (apdu.getP1() & 0x80) != 0 && GPCommandChainingUtils.isCommandChainingEnabledINS(apdu)) {
					// A chain starts when none is pending or the INS changes. The old buffer is
					// discarded and CBC restarts from a zero ICV.
					if (this.chainingINS == 0 || this.chainingINS != apdu.getINS()) {
						// reset ICV to zero and start a new chaining buffer
						this.resetCommandChaining();
						this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(new byte[8]));
						this.chainingINS = apdu.getINS();
					}

					this.chainingBuffer.append(apdu.getDataField());
					// The range is rounded down to whole 8-byte blocks, e.g. 21 buffered bytes
					// give 16.
					byte[] toEncrypt = this.chainingBuffer.extractRange(0,this.chainingBuffer.getLength() & ~0x07).toByteArray();
					// The cipher is not re-initialised between segments, so CBC state continues
					// across the chain.
					result = apdu.clone().setDataField(this.cipher.update(toEncrypt));

				} else {
					// For a final or single command, the last 8 bytes must be the C-MAC.
					if (dlen < 8)
						throw new IllegalStateException(apdu.toString() + " seems to have no MAC (data length " + dlen + " < 8 bytes)");

					// Exactly 8 bytes with no pending chain is a MAC only and is sent unchanged.
					if (dlen > 8 || !this.chainingBuffer.isEmpty()) {
						byte[] data;
						// For the last segment of the same chain, the cipher keeps its CBC state
						// and the whole buffer, including the trailing MAC, is processed.
						if (this.chainingINS != 0 && this.chainingINS == apdu.getINS()) {
							this.chainingBuffer.append(apdu.getDataField());
							data = this.chainingBuffer.toByteArray();
							dlen = data.length;
						} else {
							// A standalone command starts from a zero ICV.
							this.cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(new byte[8]));
							data = apdu.getDataField();
						}
						// State is cleared before encryption, so chaining state is gone even if
						// doFinal throws.
						this.resetCommandChaining();

						// encrypt all blocks except the last 8 (MAC), remove MAC from command...
						byte[] toEncrypt = CryptoUtils.iso9797m2Pad(Arrays.copyOf(data, dlen - 8), 8);
						Bytes encrypted = new Bytes(this.cipher.doFinal(toEncrypt));

						// ... and append that unencrypted MAC again
						encrypted.append(Arrays.copyOfRange(data, dlen - 8, dlen));

						// create output command with the encrypted data field
						result = apdu.clone().setDataField(encrypted.toByteArray());
					}
				}
			} catch (GeneralSecurityException gsx) {
				throw new IllegalStateException(gsx);  /* software / configuration error */
			} catch (CloneNotSupportedException cnsx) {
				throw new IllegalStateException(cnsx);  /* software / configuration error */
			}
		}

		return result;
	}

	@Override
	public synchronized SCP02EncryptTransformer clone() {
		try {
			SCP02EncryptTransformer trafo = (SCP02EncryptTransformer)super.clone();
			trafo.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			trafo.key = ClassUtil.clone(this.key);
			trafo.chainingBuffer = new Bytes(this.chainingBuffer);
			trafo.chainingINS = this.chainingINS;
			return trafo;
		} catch (GeneralSecurityException gsx) {
			throw new IllegalStateException(gsx);  /* software / configuration error */
		}
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		// The output includes the session key in hex.
		return super.toString() + "[key=" + StringUtil.toHexString(this.getKey(), 2) + ']';
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Called to reset the command chaining state.
	 */
	protected void resetCommandChaining() {
		// The cipher is not touched here; the next chain or standalone command re-initialises it.
		this.chainingBuffer.clear();
		this.chainingINS = 0;
	}
}
