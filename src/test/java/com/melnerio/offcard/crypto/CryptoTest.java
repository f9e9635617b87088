package com.melnerio.offcard.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.melnerio.offcard.crypto.paddings.IPaddedDataIterator;
import com.melnerio.offcard.crypto.paddings.PaddedDataIterator;
import com.melnerio.offcard.util.Bytes;

class CryptoTest
{
	private static final Cryptography CRYPTO = Cryptography.getInstance();

	@Test
	void macsMatchPublishedVectors() throws Exception
	{
		// ISO/IEC 9797-1 Annex B / ANSI X9.19: "Now is the time for all ",
		// K = 0123456789ABCDEF, K' = FEDCBA9876543210
		Bytes data = new Bytes("Now is the time for all ".getBytes("ASCII"));
		Bytes k = new Bytes("0123456789ABCDEF");
		Bytes kk = new Bytes("0123456789ABCDEFFEDCBA9876543210");
		assertEquals(new Bytes("70A30640CC76DD8B"), CRYPTO.mac("DES/CBC/ISO9797-1M1Padding", k, null, data));
		assertEquals(new Bytes("A1C72E74EA3FA9B6"), CRYPTO.mac("RetailDES/CBC/ISO9797-1M1Padding", kk, null, data));
		assertEquals(new Bytes("E9086230CA3BE796"), CRYPTO.mac("RetailDES/CBC/ISO9797-1M2Padding", kk, null, data));

		// RFC 4493 AES-CMAC examples 1 (empty) and 3 (40 bytes, last block partial)
		Bytes aesKey = new Bytes("2B7E151628AED2A6ABF7158809CF4F3C");
		assertEquals(new Bytes("BB1D6929E95937287FA37D129B756746"), CRYPTO.mac("AESCMAC", aesKey, null, new Bytes()));
		Bytes m40 = new Bytes("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E51"
			+ "30C81C46A35CE411");
		assertEquals(new Bytes("DFA66747DE9AE63030CA32611497C827"), CRYPTO.mac("AESCMAC", aesKey, null, m40));
	}

	@Test
	void paddingIteratorsSplitIntoPaddedBlocks()
	{
		// method 2 adds a full block to block-aligned data, method 1 pads nothing then
		IPaddedDataIterator m2 = PaddedDataIterator.create("ISO9797-1M2Padding");
		m2.init(new Bytes("1122334455667788"), 8);
		assertEquals(new Bytes("1122334455667788"), m2.next());
		assertEquals(new Bytes("8000000000000000"), m2.next());
		assertFalse(m2.hasNext());
		assertEquals("NoPadding", m2.getEnginePadding());

		IPaddedDataIterator m1 = PaddedDataIterator.create("ISO97971Padding");
		m1.init(null, 8);
		assertEquals(new Bytes("0000000000000000"), m1.next());
		assertFalse(m1.hasNext());

		// method 3 starts with the bit length of the data
		IPaddedDataIterator m3 = PaddedDataIterator.create("ISO9797-1M3Padding");
		m3.init(new Bytes("112233"), 8);
		assertEquals(new Bytes("0000000000000018"), m3.next());
	}

	@Test
	void rsaCrtKeySignsAndVerifies()
	{
		IKeyPair pair = CRYPTO.generateKeyPair("RSA", 1024, "test");
		Bytes data = new Bytes("0102030405");
		Bytes signature = CRYPTO.sign("SHA1withRSA", pair.getPrivateKey(), data);
		assertTrue(CRYPTO.verify("SHA1withRSA", pair.getPublicKey(), data, signature));
		assertFalse(CRYPTO.verify("SHA1withRSA", pair.getPublicKey(), new Bytes("0102030406"), signature));
	}

	@Test
	void rsaCrtKeyFromGenericKeyDerivesMissingComponents()
	{
		// p = 11, q = 13, e = 7 give n = 143 and d = 43
		TreeMap components = new TreeMap();
		components.put(RsaCrtKey.ComponentName.PublicExponent, new Bytes("07"));
		components.put(RsaCrtKey.ComponentName.PrimeP, new Bytes("0B"));
		components.put(RsaCrtKey.ComponentName.PrimeQ, new Bytes("0D"));
		RsaCrtKey key = (RsaCrtKey)new GenericKey(RsaCrtKey.KeyType, components).toSpecificKey();
		assertEquals(new Bytes("8F"), key.getModulus());
		assertEquals(new Bytes("2B"), key.getPrivateExponent());
	}
}
