package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Command transformer implementation that uses SCP02 algorithms to apply secure
 * messaging to proprietary APDUCommands: the secure messaging bit is set in the
 * CLA byte and a C-MAC is appended to the data field.
 *
 * <p>The C-MAC is a retail MAC calculated over the command header (with Lc
 * including the MAC length) and the data field, padded using ISO 9797-1 method 2:
 * all blocks are encrypted with single DES in CBC mode using the first key,
 * then the result is decrypted with the second key and encrypted again with
 * the third key (or the first key in two-key mode). The ICV for the next
 * command is the C-MAC encrypted with the first key.</p>
 *
 * <p>With amendment E command chaining, the MAC is calculated over the data of
 * the complete chain and appended to the last command of the chain.</p>
 */
public class SCP02MACTransformer extends AbstractTransformer<APDUCommand> implements MACTransformer {

	/** Cipher implementation used for MAC calculation. */
	protected Cipher macCipher;

	/** Cipher implementation used for ICV calculation. */
	protected Cipher icvCipher;

	/** Session keys for MAC calculation. */
	private Key encrypt1Key, decryptKey, encrypt2Key;

	/** Session's ICV. */
	private byte[] icv;

	/** Command chaining buffer. */
	private Bytes chainingBuffer;

	/** Command in progress. */
	private byte chainingINS;

	// --------------------------------------------------------------------------------------------

	/**
	 * Creates a new SCP02MACTransformer instance.
	 *
	 * @param macKey MAC calculation key. Must be 16 or 24 bytes long.
	 */
	public SCP02MACTransformer(byte[] macKey) {
		try {
			this.macCipher = Cipher.getInstance("DES/CBC/NoPadding");
			// This ECB cipher is used only to derive the next ICV.
			this.icvCipher = Cipher.getInstance("DES/ECB/NoPadding");
		} catch (GeneralSecurityException gsx) {
			throw new IllegalStateException(gsx);  /* software / configuration error */
		}

		this.setKey(macKey);
		// The ICV starts as all zero bytes.
		this.setICV(new byte[8]);
		this.chainingBuffer = new Bytes();
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Retrieves a copy of the session MAC key.
	 *
	 * <p>The length of the key is either 16 or 24 bytes long,
	 * depending on whether two-key or three-key mode is used.</p>
	 *
	 * @return MAC key.
	 */
	public synchronized byte[] getKey() {
		// Two-key mode is recognised by object identity, since setKey shares one key object for
		// it. A 24-byte key whose third part equals the first still returns 24 bytes. A 16-byte
		// key returns K1|K2, a 24-byte key K1|K2|K3.
		byte[] result = Arrays.copyOf(this.encrypt1Key.getEncoded(), (this.encrypt1Key == this.encrypt2Key ? 16 : 24));
		System.arraycopy(this.decryptKey.getEncoded(), 0, result, 8, 8);
		if (this.encrypt1Key != this.encrypt2Key)
			System.arraycopy(this.encrypt2Key.getEncoded(), 0, result, 16, 8);
		return result;
	}

	/**
	 * Modifies the session MAC key.
	 *
	 * @param macKey New MAC key. Must be 16 or 24 bytes long.
	 */
	public synchronized void setKey(byte[] macKey) {
		// The key must be at least 16 bytes long. Lengths 17 to 23 make the third SecretKeySpec
		// throw IllegalArgumentException, and bytes after 24 are ignored.
		this.encrypt1Key = new SecretKeySpec(macKey, 0, 8, "DES");
		this.decryptKey = new SecretKeySpec(macKey, 8, 8, "DES");
		this.encrypt2Key = (macKey.length > 16 ? new SecretKeySpec(macKey, 16, 8, "DES") : this.encrypt1Key);
	}

	/**
	 * Retrieves a copy of the current ICV (init chaining vector).
	 *
	 * @return Current ICV.
	 */
	public synchronized byte[] getICV() {
		return Arrays.copyOf(this.icv, this.icv.length);
	}

	/**
	 * Defines the current ICV (init chaining vector).
	 *
	 * @param vector New ICV.
	 * @exception IllegalArgumentException The vector passed was not eight bytes long.
	 */
	public synchronized void setICV(byte[] vector) {
		// A null vector throws NullPointerException.
		if (vector.length != 8)
			throw new IllegalArgumentException("illegal ICV length: " + vector.length + " (must be 8)");
		// Copying the vector means later changes by the caller do not alter the chaining value.
		this.icv = Arrays.copyOf(vector, vector.length);
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public synchronized APDUCommand transform(APDUCommand apdu) {
		APDUCommand result = apdu;

		// only sign proprietary (non-interindustry) commands
		if (!apdu.isInterindustry()) {
			try {
				// The pending-buffer test lets the final segment (P1 bit 0x80 clear) join the
				// chain.
				if (GPCommandChainingUtils.useAmendementECommandChaining() && ((apdu.getP1() & 0x80) != 0 || !this.chainingBuffer.isEmpty()) && GPCommandChainingUtils.isCommandChainingEnabledINS(apdu)) {
					// A different INS discards the unfinished chain.
					if (this.chainingINS != 0 && this.chainingINS != apdu.getINS())
						this.resetCommandChaining();

					this.chainingBuffer.append(apdu.getDataField());

					// For the final segment, the MAC covers the whole chain's data and is appended
					// to this command only.
					if ((apdu.getP1() & 0x80) == 0) {
						result = this.calculateMAC(apdu, this.chainingBuffer.toByteArray());
						this.resetCommandChaining();

					} else {
						this.chainingINS = apdu.getINS();
						// Intermediate segments get the SM bit but no MAC, and their data stays
						// unchanged.
						result = apdu.clone().setCLA(apdu.getCLAWithSM(true));
					}

				} else {
					// Any stale chain is discarded after a standalone MAC.
					result = this.calculateMAC(apdu, apdu.getDataField());
					this.resetCommandChaining();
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
	public synchronized SCP02MACTransformer clone() {
		try {
			SCP02MACTransformer trafo = (SCP02MACTransformer)super.clone();
			trafo.macCipher = Cipher.getInstance("DES/CBC/NoPadding");
			trafo.icvCipher = Cipher.getInstance("DES/ECB/NoPadding");
			trafo.encrypt1Key = ClassUtil.clone(this.encrypt1Key);
			trafo.decryptKey = ClassUtil.clone(this.decryptKey);
			trafo.encrypt2Key = ClassUtil.clone(this.encrypt2Key);
			trafo.icv = Arrays.copyOf(this.icv, this.icv.length);
			trafo.chainingBuffer = new Bytes(this.chainingBuffer);
			return trafo;
		} catch (GeneralSecurityException gsx) {
			throw new IllegalStateException(gsx);  /* software / configuration error */
		}
	}

	// --------------------------------------------------------------------------------------------

	@Override
	public synchronized String toString() {
		return super.toString() + "[key=" + StringUtil.toHexString(this.getKey(), 2) + ",icv=" + StringUtil.toHexString(this.icv, 2) + ']';
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Called to reset the command chaining state.
	 */
	protected void resetCommandChaining() {
		this.chainingBuffer.clear();
		this.chainingINS = 0;
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Generates MAC and resulting command, as defined in the GlobalPlatform card specification.
	 *
	 * @param apduHeader APDU header that was originally passed to the class instance.
	 * @param apduData Data field (non-chained / chained), used for calculating MAC.
	 * @return APDUCommand instance for sending to the card through the card channel.
	 * @exception GeneralSecurityException The operation failed.
	 * @exception CloneNotSupportedException The APDUCommand cloning failed.
	 */
	private APDUCommand calculateMAC(APDUCommand apduHeader, byte[] apduData)
	throws GeneralSecurityException, CloneNotSupportedException {
		// Extended Lc is used when data plus the 8-byte MAC exceeds 255, e.g. 248 data bytes give
		// Lc 256.
		boolean extendedLC = (apduData.length + 8 > 0xFF);
		int dlen = apduData.length;
		// The header is either CLA INS P1 P2 Lc (5 bytes) or CLA INS P1 P2 00 Lc-hi Lc-lo (7
		// bytes).
		final int clen = dlen + (extendedLC ? 7 : 5);
		// The size is clen plus the 0x80 byte, rounded up to a multiple of 8: dlen 3 gives clen 8
		// and 16 bytes; dlen 10 gives clen 15 and 16 bytes.
		final byte[] tmp = new byte[clen + ((8 - ((clen + 1) % 8)) % 8) + 1];
		final int tlen = tmp.length;
		int off = 0;

		// pad CAPDU into a tmp value (CLA INS P1 P2 LC DATA + ISO9797M2 80 00..00)
		tmp[0] = apduHeader.getCLAWithLcAndSM(0, true);    /* CLA */
		tmp[1] = apduHeader.getINS();                      /* INS */
		tmp[2] = apduHeader.getP1();                       /* P1 */
		tmp[3] = apduHeader.getP2();                       /* P2 */

		// Lc counts the MAC that will be appended.
		if (!extendedLC)
			tmp[4] = (byte)(dlen + 8);        /* LC (short length) */
		else {
			tmp[4] = 0x00;                    /* LC (extended length) */
			tmp[5] = (byte)((dlen + 8) >> 8 & 0xFF);
			tmp[6] = (byte)((dlen + 8) & 0xFF);
		}

		System.arraycopy(apduData, 0, tmp, clen - dlen, dlen);
		// The remaining bytes stay zero from allocation, which completes ISO 9797-1 method 2
		// padding.
		tmp[clen] = (byte)0x80;

		// calculate single DES MAC of all blocks except the last one
		this.macCipher.init(Cipher.ENCRYPT_MODE, this.encrypt1Key, new IvParameterSpec(this.icv));
		// tmp is at least 8 bytes long, so exactly one block is left for doFinal.
		for (; off < (tlen - 8); off += 8)
			this.macCipher.update(tmp, off, 8);

		// process last block
		byte[] mac = this.macCipher.doFinal(tmp, off, 8);

		// complete retail MAC: decrypt with second key, encrypt with third (or first) key
		this.macCipher.init(Cipher.DECRYPT_MODE, this.decryptKey, new IvParameterSpec(this.icv));
		mac = this.macCipher.doFinal(mac);
		this.macCipher.init(Cipher.ENCRYPT_MODE, this.encrypt2Key, new IvParameterSpec(this.icv));
		mac = this.macCipher.doFinal(mac);

		// calculate ICV for the next command by encrypting the MAC with the first key
		this.icvCipher.init(Cipher.ENCRYPT_MODE, this.encrypt1Key);
		// Each MAC calculation advances the ICV, so commands must reach the card in the order they
		// were transformed.
		this.icv = this.icvCipher.doFinal(mac);

		// transform CAPDU into modified one
		return apduHeader.clone().setCLA(tmp[0]).appendData(mac);
	}
}
