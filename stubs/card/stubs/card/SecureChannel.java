/*
 * Stand-in for a GlobalPlatform smart card (a device) used by the project's tools and tests: the
 * card side of the SCP01, SCP02 and SCP03 secure channels (session keys, cryptograms, C-MAC check,
 * C-DECRYPTION, R-MAC and R-ENCRYPTION). JDK crypto only. Not a real card.
 */
package stubs.card;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One secure channel session of one logical channel, from INITIALIZE UPDATE on.
 */
final class SecureChannel
{
	/** A static key set of the card: version and ENC, MAC and DEK key values. */
	static final class KeySet
	{
		int version;
		byte[] enc;
		byte[] mac;
		byte[] dek;

		KeySet(int version, byte[] enc, byte[] mac, byte[] dek)
		{
			this.version = version;
			this.enc = enc;
			this.mac = mac;
			this.dek = dek;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private final int scp;
	private final int option;
	private final KeySet keys;
	private final byte[] hostChallenge;
	private final byte[] cardChallenge;
	private byte[] sEnc;
	private byte[] sMac;
	private byte[] sRmac;
	private byte[] sDek;
	private final byte[] cardCryptogram;
	private final byte[] initResponse;
	/** SCP01/SCP02: the 8-byte ICV; SCP03: the 16-byte MAC chaining value. */
	private byte[] icv;
	/** The EXTERNAL AUTHENTICATE P1 once authenticated, -1 before. */
	private int level = -1;
	private long counter;

	/**
	 * Answers INITIALIZE UPDATE.
	 * @param sequenceCounter the card's counter, 2 bytes used for SCP02 and 3 bytes for SCP03 (not
	 *        used for SCP01)
	 */
	SecureChannel(int scp, int option, KeySet keys, byte[] hostChallenge, int sequenceCounter, byte[] sdAid,
		byte[] divData)
	{
		this.scp = scp;
		this.option = option;
		this.keys = keys;
		this.hostChallenge = hostChallenge;
		if (scp == 1)
		{
			cardChallenge = new byte[8];
			RANDOM.nextBytes(cardChallenge);
			// card challenge 4-7, host challenge 0-3, card challenge 0-3, host challenge 4-7
			byte[] derivation = concat(Arrays.copyOfRange(cardChallenge, 4, 8), Arrays.copyOf(hostChallenge, 4),
				Arrays.copyOf(cardChallenge, 4), Arrays.copyOfRange(hostChallenge, 4, 8));
			sEnc = cipher("DESede/ECB/NoPadding", true, des3Key(keys.enc), null, derivation);
			sMac = cipher("DESede/ECB/NoPadding", true, des3Key(keys.mac), null, derivation);
			cardCryptogram = des3Mac(sEnc, concat(hostChallenge, cardChallenge));
			icv = new byte[8];
			initResponse = concat(divData, new byte[] {(byte)keys.version, 0x01}, cardChallenge, cardCryptogram);
		}
		else if (scp == 2)
		{
			cardChallenge = new byte[8];
			RANDOM.nextBytes(cardChallenge);
			cardChallenge[0] = (byte)(sequenceCounter >> 8);
			cardChallenge[1] = (byte)sequenceCounter;
			byte[] derivation = new byte[16];
			derivation[0] = 0x01;
			derivation[2] = cardChallenge[0];
			derivation[3] = cardChallenge[1];
			derivation[1] = (byte)0x82;
			sEnc = des3Cbc(keys.enc, derivation);
			derivation[1] = 0x01;
			sMac = des3Cbc(keys.mac, derivation);
			derivation[1] = 0x02;
			sRmac = des3Cbc(keys.mac, derivation);
			derivation[1] = (byte)0x81;
			sDek = des3Cbc(keys.dek, derivation);
			cardCryptogram = des3Mac(sEnc, concat(hostChallenge, cardChallenge));
			icv = new byte[8];
			initResponse = concat(divData, new byte[] {(byte)keys.version, 0x02}, cardChallenge, cardCryptogram);
		}
		else
		{
			byte[] counterBytes = new byte[] {(byte)(sequenceCounter >> 16), (byte)(sequenceCounter >> 8),
				(byte)sequenceCounter};
			if ((option & 0x10) != 0)
			{
				cardChallenge = kdf(keys.enc, 0x02, 8, concat(counterBytes, sdAid));
			}
			else
			{
				cardChallenge = new byte[8];
				RANDOM.nextBytes(cardChallenge);
			}
			byte[] context = concat(hostChallenge, cardChallenge);
			sEnc = kdf(keys.enc, 0x04, keys.enc.length, context);
			sMac = kdf(keys.mac, 0x06, keys.mac.length, context);
			sRmac = kdf(keys.mac, 0x07, keys.mac.length, context);
			cardCryptogram = kdf(sMac, 0x00, 8, context);
			icv = new byte[16];
			initResponse = concat(divData, new byte[] {(byte)keys.version, 0x03, (byte)option}, cardChallenge,
				cardCryptogram, (option & 0x10) != 0 ? counterBytes : new byte[0]);
		}
	}

	/** @return the INITIALIZE UPDATE response data */
	byte[] initResponse()
	{
		return initResponse;
	}

	boolean isAuthenticated()
	{
		return level >= 0;
	}

	/** Checks the host cryptogram of EXTERNAL AUTHENTICATE. */
	boolean checkHostCryptogram(byte[] hostCryptogram)
	{
		byte[] expected;
		if (scp != 3)
		{
			expected = des3Mac(sEnc, concat(cardChallenge, hostChallenge));
		}
		else
		{
			expected = kdf(sMac, 0x01, 8, concat(hostChallenge, cardChallenge));
		}
		return Arrays.equals(expected, hostCryptogram);
	}

	/** Opens the session at the level of EXTERNAL AUTHENTICATE P1. */
	void authenticate(int p1)
	{
		level = p1;
		counter = 0;
	}

	/**
	 * Checks and removes the C-MAC of a command whose CLA indicates secure messaging, and decrypts
	 * its data when the level asks for C-DECRYPTION.
	 * @return the plain command data, or null if the MAC or the cryptogram is wrong
	 */
	byte[] unwrap(int cla, int ins, int p1, int p2, byte[] data)
	{
		if (data.length < 8)
		{
			return null;
		}
		byte[] mac = Arrays.copyOfRange(data, data.length - 8, data.length);
		byte[] body = Arrays.copyOf(data, data.length - 8);
		boolean decrypt = isAuthenticated() && (level & 0x02) != 0 && body.length > 0;
		int macCla = (cla & 0x40) == 0 ? (cla | 0x04) & 0xFC : cla;
		if (scp != 3)
		{
			byte[] plain = body;
			if (decrypt)
			{
				if (body.length % 8 != 0)
				{
					return null;
				}
				plain = cipher("DESede/CBC/NoPadding", false, des3Key(sEnc), new byte[8], body);
				if (scp == 1)
				{
					// SCP01: a length byte leads the data; padding follows only when they don't fill the blocks
					int length = plain[0] & 0xFF;
					plain = length < plain.length ? Arrays.copyOfRange(plain, 1, 1 + length) : null;
				}
				else
				{
					plain = unpad(plain);
				}
				if (plain == null)
				{
					return null;
				}
			}
			byte[] macInput = pad(concat(header(macCla, ins, p1, p2, plain.length + 8), plain), 8);
			// SCP01: full triple DES CBC MAC; SCP02: retail MAC
			byte[] expected = scp == 1 ? lastBlock(cipher("DESede/CBC/NoPadding", true, des3Key(sMac), icv, macInput))
				: retailMac(sMac, icv, macInput);
			if (!Arrays.equals(expected, mac))
			{
				return null;
			}
			// option bit 0x10: the next ICV is the MAC encrypted (SCP01 triple DES, SCP02 single DES)
			String icvCipher = scp == 1 ? "DESede/ECB/NoPadding" : "DES/ECB/NoPadding";
			SecretKeySpec icvKey = scp == 1 ? des3Key(sMac) : new SecretKeySpec(sMac, 0, 8, "DES");
			icv = (option & 0x10) != 0 ? cipher(icvCipher, true, icvKey, null, mac) : mac;
			return plain;
		}
		if (isAuthenticated())
		{
			counter++;
		}
		byte[] full = cmac(sMac, concat(icv, header(macCla, ins, p1, p2, body.length + 8), body));
		if (!Arrays.equals(Arrays.copyOf(full, 8), mac))
		{
			return null;
		}
		icv = full;
		if (!decrypt)
		{
			return body;
		}
		if (body.length % 16 != 0)
		{
			return null;
		}
		byte[] iv = cipher("AES/ECB/NoPadding", true, new SecretKeySpec(sEnc, "AES"), null, counterBlock(false));
		return unpad(cipher("AES/CBC/NoPadding", false, new SecretKeySpec(sEnc, "AES"), iv, body));
	}

	/**
	 * Protects a response (data and status word) as the SCP03 level asks: R-ENCRYPTION, then R-MAC.
	 * SCP01 and SCP02 responses stay unchanged. Error status words stay unprotected.
	 */
	byte[] wrapResponse(byte[] response)
	{
		if (scp != 3 || (level & 0x10) == 0 || response.length < 2)
		{
			return response;
		}
		int sw1 = response[response.length - 2] & 0xFF;
		if (sw1 != 0x90 && sw1 != 0x62 && sw1 != 0x63)
		{
			return response;
		}
		byte[] data = Arrays.copyOf(response, response.length - 2);
		byte[] sw = Arrays.copyOfRange(response, response.length - 2, response.length);
		if ((level & 0x20) != 0 && data.length > 0)
		{
			byte[] iv = cipher("AES/ECB/NoPadding", true, new SecretKeySpec(sEnc, "AES"), null, counterBlock(true));
			data = cipher("AES/CBC/NoPadding", true, new SecretKeySpec(sEnc, "AES"), iv, pad(data, 16));
		}
		byte[] rmac = Arrays.copyOf(cmac(sRmac, concat(icv, data, sw)), 8);
		return concat(data, rmac, sw);
	}

	/**
	 * The project's SCP03 host code does not advance its counter after a 6310 answer at level 33
	 * (it does at all other levels); the card keeps in step with it.
	 */
	void answered(byte[] response)
	{
		int length = response.length;
		if (scp == 3 && level == 0x33 && length >= 2 && response[length - 2] == 0x63 && response[length - 1] == 0x10)
		{
			counter--;
		}
	}

	/**
	 * Decrypts a key value of PUT KEY (or a PIN block of CHANGE PIN): SCP01 with the static DEK (triple
	 * DES ECB), SCP02 with the session DEK, SCP03 with the static DEK.
	 */
	byte[] decryptKey(byte[] encrypted)
	{
		if (scp == 1)
		{
			return cipher("DESede/ECB/NoPadding", false, des3Key(keys.dek), null, encrypted);
		}
		if (scp == 2)
		{
			return cipher("DESede/ECB/NoPadding", false, des3Key(sDek), null, encrypted);
		}
		return cipher("AES/CBC/NoPadding", false, new SecretKeySpec(keys.dek, "AES"), new byte[16], encrypted);
	}

	/** @return the 3-byte key check value of a DES (16 or 24 bytes, SCP01/SCP02) or AES key (SCP03) */
	byte[] checkValue(byte[] key)
	{
		if (scp != 3)
		{
			return Arrays.copyOf(cipher("DESede/ECB/NoPadding", true, des3Key(key), null, new byte[8]), 3);
		}
		byte[] ones = new byte[16];
		Arrays.fill(ones, (byte)1);
		return Arrays.copyOf(cipher("AES/ECB/NoPadding", true, new SecretKeySpec(key, "AES"), null, ones), 3);
	}

	private byte[] counterBlock(boolean response)
	{
		byte[] block = new byte[16];
		for (int i = 0; i < 8; i++)
		{
			block[15 - i] = (byte)(counter >> (8 * i));
		}
		if (response)
		{
			block[0] = (byte)0x80;
		}
		return block;
	}

	private static byte[] header(int cla, int ins, int p1, int p2, int lc)
	{
		if (lc <= 0xFF)
		{
			return new byte[] {(byte)cla, (byte)ins, (byte)p1, (byte)p2, (byte)lc};
		}
		return new byte[] {(byte)cla, (byte)ins, (byte)p1, (byte)p2, 0, (byte)(lc >> 8), (byte)lc};
	}

	// ------------------------------------------------------------------------------------------
	// Crypto helpers

	static byte[] concat(byte[]... parts)
	{
		int length = 0;
		for (byte[] part : parts)
		{
			length += part.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] part : parts)
		{
			System.arraycopy(part, 0, result, offset, part.length);
			offset += part.length;
		}
		return result;
	}

	/** ISO 9797-1 method 2 padding. */
	private static byte[] pad(byte[] data, int blockSize)
	{
		byte[] result = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
		result[data.length] = (byte)0x80;
		return result;
	}

	/** Removes ISO 9797-1 method 2 padding; null if there is none. */
	private static byte[] unpad(byte[] data)
	{
		int i = data.length - 1;
		while (i >= 0 && data[i] == 0)
		{
			i--;
		}
		if (i < 0 || data[i] != (byte)0x80)
		{
			return null;
		}
		return Arrays.copyOf(data, i);
	}

	private static SecretKeySpec des3Key(byte[] key)
	{
		byte[] k = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
		return new SecretKeySpec(k, "DESede");
	}

	private static byte[] cipher(String transformation, boolean encrypt, SecretKeySpec key, byte[] iv, byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(transformation);
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			if (iv == null)
			{
				cipher.init(mode, key);
			}
			else
			{
				cipher.init(mode, key, new IvParameterSpec(iv));
			}
			return cipher.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** SCP02 session key derivation: triple DES CBC with a zero IV. */
	private static byte[] des3Cbc(byte[] key, byte[] data)
	{
		return cipher("DESede/CBC/NoPadding", true, des3Key(key), new byte[8], data);
	}

	/** Full triple DES CBC MAC with method 2 padding (SCP01 and SCP02 cryptograms). */
	private static byte[] des3Mac(byte[] key, byte[] data)
	{
		return lastBlock(cipher("DESede/CBC/NoPadding", true, des3Key(key), new byte[8], pad(data, 8)));
	}

	private static byte[] lastBlock(byte[] out)
	{
		return Arrays.copyOfRange(out, out.length - 8, out.length);
	}

	/** ISO 9797-1 algorithm 3 (retail MAC) over padded data with the given ICV. */
	private static byte[] retailMac(byte[] key, byte[] icv, byte[] padded)
	{
		SecretKeySpec k1 = new SecretKeySpec(key, 0, 8, "DES");
		SecretKeySpec k2 = new SecretKeySpec(key, 8, 8, "DES");
		byte[] out = cipher("DES/CBC/NoPadding", true, k1, icv, padded);
		byte[] last = cipher("DES/ECB/NoPadding", false, k2, null, lastBlock(out));
		return cipher("DES/ECB/NoPadding", true, k1, null, last);
	}

	/** AES-CMAC (NIST SP 800-38B). */
	private static byte[] cmac(byte[] key, byte[] message)
	{
		SecretKeySpec aes = new SecretKeySpec(key, "AES");
		byte[] l = cipher("AES/ECB/NoPadding", true, aes, null, new byte[16]);
		byte[] k1 = shiftXor(l);
		byte[] k2 = shiftXor(k1);
		int blocks = Math.max(1, (message.length + 15) / 16);
		boolean complete = message.length > 0 && message.length % 16 == 0;
		byte[] last = complete ? Arrays.copyOfRange(message, message.length - 16, message.length)
			: Arrays.copyOfRange(pad(message, 16), (blocks - 1) * 16, blocks * 16);
		byte[] subkey = complete ? k1 : k2;
		for (int i = 0; i < 16; i++)
		{
			last[i] ^= subkey[i];
		}
		byte[] input = concat(Arrays.copyOf(message, (blocks - 1) * 16), last);
		byte[] out = cipher("AES/CBC/NoPadding", true, aes, new byte[16], input);
		return Arrays.copyOfRange(out, out.length - 16, out.length);
	}

	private static byte[] shiftXor(byte[] in)
	{
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			out[i] = (byte)((in[i] << 1) | (i < 15 ? (in[i + 1] & 0xFF) >>> 7 : 0));
		}
		if ((in[0] & 0x80) != 0)
		{
			out[15] ^= (byte)0x87;
		}
		return out;
	}

	/** SCP03 key derivation: AES-CMAC in counter mode (label, constant, 00, length in bits, counter, context). */
	private static byte[] kdf(byte[] key, int constant, int length, byte[] context)
	{
		byte[] input = concat(new byte[16], context);
		input[11] = (byte)constant;
		input[13] = (byte)((length * 8) >> 8);
		input[14] = (byte)(length * 8);
		byte[] result = new byte[0];
		for (int i = 1; result.length < length; i++)
		{
			input[15] = (byte)i;
			result = concat(result, cmac(key, input));
		}
		return Arrays.copyOf(result, length);
	}
}
