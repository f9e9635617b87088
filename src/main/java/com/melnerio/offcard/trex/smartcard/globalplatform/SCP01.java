/*
 * Opens an SCP '01' secure channel from the card's response. init stores the command set and
 * static keys and must run first. establishSecureChannel then checks the response and derives
 * triple-DES session ENC and MAC keys from both challenges. It builds a session whose context
 * carries MAC and encryption transformers plus the static DEK key. It verifies the card
 * cryptogram, sends EXTERNAL AUTHENTICATE with the host cryptogram over the new session, and only
 * then raises the session to the requested level.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/** SCP '01' implementation. */
public final class SCP01 implements SecureChannelProtocol {

	private GlobalPlatformCommandSet gpCmdSet;
	private Key staticENCkey;
	private Key staticMACkey;
	private byte[] staticDEKkey;

	@Override
	public synchronized void init(GlobalPlatformCommandSet gpcmdset, byte id, byte[] senckey, byte[] smackey, byte[] sdekkey) {
		// The ID check runs before the null checks, so a wrong ID is reported even when the other
		// arguments are null.
		if (id != 1) {
			throw new IllegalArgumentException("Secure Channel Protocol ID must be 0x01 (is " + "0x" + StringUtil.toHexString(id, 2) + ')');
		}
		if (gpcmdset == null || senckey == null || smackey == null) {
			throw new NullPointerException();
		}
		gpCmdSet = gpcmdset;
		staticENCkey = new GPSecretKey(senckey, "DESede");
		staticMACkey = new GPSecretKey(smackey, "DESede");
		staticDEKkey = Arrays.copyOf(sdekkey, sdekkey.length); // Copy to prevent evil code from changing the key.
	}

	@Override
	public byte getID() {
		return 0x01;
	}

	@Override
	public synchronized SecureChannelAPDUSession establishSecureChannel(APDUSession session, byte[] hostChallenge, APDUResponse response, SecurityLevel level) throws IOException {
		// gpCmdSet is only assigned after all of init's checks pass, so null here means init has
		// not completed.
		if (gpCmdSet == null) {
			throw new IllegalStateException("not initialized (call init() first)");
		}

		// The response must succeed, carry protocol ID 1 in data byte 11 and be exactly 28 bytes.
		// These split into 10 bytes of diversification data, 2 bytes of key information (version,
		// protocol ID), an 8-byte card challenge and an 8-byte card cryptogram.
		response
			.checkOK()
			.checkDataByte(11, 0x01)
			.checkDataFieldLength(28);
		byte[] keyDiversificationData = response.getDataRange(0, 10);
		byte[] keyInformation = response.getDataRange(10, 2);
		byte[] cardChallenge = response.getDataRange(12, 8);
		byte[] cardCryptogram = response.getDataRange(20, 8);

		// The challenge halves are interleaved. With card challenge C0..C7 and host challenge
		// H0..H7 the result is C4 C5 C6 C7 H0 H1 H2 H3 C0 C1 C2 C3 H4 H5 H6 H7.
		byte[] derivationData = new byte[16];
		System.arraycopy(cardChallenge,  4, derivationData,  0, 4);
		System.arraycopy(hostChallenge,  0, derivationData,  4, 4);
		System.arraycopy(cardChallenge,  0, derivationData,  8, 4);
		System.arraycopy(hostChallenge,  4, derivationData, 12, 4);

		try {
			// ECB without padding turns the 16 derivation bytes into a 16-byte session key under
			// each static key. createSessionKey reinitialises the same Cipher for each key.
			Cipher desCipher = Cipher.getInstance("DESede/ECB/NoPadding");
			byte[] sessionENCkey = createSessionKey(desCipher, staticENCkey, derivationData);
			byte[] sessionMACkey = createSessionKey(desCipher, staticMACkey, derivationData);
			Key cryptogramKey = new GPSecretKey(sessionENCkey, "DESede");

			SCP01Context context = new SCP01Context(
					new SCP01MACTransformer(sessionMACkey),
					new SCP01EncryptTransformer(sessionENCkey),
					staticDEKkey);

			// The session is created before the session information is filled in and before
			// authentication, so a later failure leaves it created but never raised to the
			// requested level.
			SecureChannelAPDUSession result = TRex.getCurrentTestRun().getContext().
				createSession(SecureChannelAPDUSession.class, session, context);

			// Update session information with received data
			context.setSessionInformation(SCSessionInfoType.INITIALIZE_UPDATE_RESPONSE_DATA, response.getDataRange(0, 28));
			context.setSessionInformation(SCSessionInfoType.KEY_DIVERSIFICATION_DATA, keyDiversificationData);
			context.setSessionInformation(SCSessionInfoType.KEY_INFORMATION, keyInformation);
			context.setSessionInformation(SCSessionInfoType.KEY_VERSION_NUMBER, keyInformation[0]);
			context.setSessionInformation(SCSessionInfoType.SECURE_CHANNEL_PROTOCOL_IDENTIFIER, keyInformation[1]);
			context.setSessionInformation(SCSessionInfoType.IMPLEMENTATION_OPTIONS, (byte) 0x05);
			context.setSessionInformation(SCSessionInfoType.CARD_CHALLENGE, cardChallenge);
			context.setSessionInformation(SCSessionInfoType.CARD_CRYPTOGRAM, cardCryptogram);

			// Only the three authenticated levels are accepted; any other level throws after the
			// session has already been built.
			switch (level) {
				case AUTHENTICATED: case SIGNED: case ENCRYPTED:
					// Cryptograms are calculated in CBC mode with a zero ICV
					desCipher = Cipher.getInstance("DESede/CBC/NoPadding");
					// The card cryptogram is expected over host then card challenge, while the
					// host cryptogram is computed over card then host challenge, both with the
					// session ENC key.
					byte[] verifyCryptogram = calculateCryptogram(desCipher, cryptogramKey, hostChallenge, cardChallenge);
					byte[] hostCryptogram = calculateCryptogram(desCipher, cryptogramKey, cardChallenge, hostChallenge);
					if (!Arrays.equals(verifyCryptogram, cardCryptogram)) {
						throw new IOException("failed to verify card cryptogram (actual card cryptogram is " + StringUtil.toHexString(cardCryptogram, 2) +
							" but should be " + StringUtil.toHexString(verifyCryptogram, 2) + ')');
					}
					// Prepare for signed session to send external-authenticate
					result.setSecurityLevel(SecurityLevel.SIGNED);
					// The requested level's bits are passed as the level argument, and checkOK is
					// called on the reply before the requested level replaces SIGNED.
					gpCmdSet.externalAuthenticate(result, level.getBits(), 0, hostCryptogram, 0).checkOK();
					// Apply session settings
					result.setSecurityLevel(level);
					break;
				default:
					throw new IllegalStateException("failed to establish secure channel (unknown security level: "
						+ level + ')');
			}
			return result;
		}
		catch (GeneralSecurityException gsx) {
			// Cipher set-up or computation failures surface unchecked, unlike the IOException for
			// a cryptogram mismatch.
			throw new IllegalStateException(gsx);
		}
	}

	@Override
	public String toString() {
		return ClassUtil.getSimpleClassName(getClass());
	}

	private static byte[] createSessionKey(Cipher cipher, Key key, byte[] derivationData) throws GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(derivationData);
	}

	/**
	 * Encrypts challenge1, challenge2 and the block 80 00 00 00 00 00 00 00 (24 bytes) in CBC mode
	 * from a zero IV. The output of both update calls is dropped, and doFinal returns only the
	 * last 8-byte block, which is used as the cryptogram.
	 */
	private static byte[] calculateCryptogram(Cipher cipher, Key key, byte[] challenge1, byte[] challenge2)
			throws GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
		cipher.update(challenge1);
		cipher.update(challenge2);
		return cipher.doFinal(new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0 });
	}
}
