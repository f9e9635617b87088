package com.melnerio.offcard.trex.smartcard.iso14443;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.xtrex.util.StringUtil;

import org.junit.jupiter.api.Test;

class ATSParserTest
{
	private static ATS ats(String hex)
	{
		return new ATS(new ATSTiming(), StringUtil.parseByteArray("0x:" + hex));
	}

	@Test
	void interfaceBytesFollowT0AndTheRestIsHistorical()
	{
		ATS ats = ats("0D 78 80 70 02 4A 43 4F 50 76 32 34 31");
		assertEquals(256, ats.getFrameSize());
		assertEquals(7, ats.getFrameWaitingTimeExponent());
		assertEquals(0, ats.getStartupFrameGuardTimeExponent());
		assertTrue(ats.supportsCID());
		assertFalse(ats.supportsNAD());
		assertFalse(ats.hasIndependentTXandRXDivisors());
		assertEquals(0, ats.getSupportedReceiptionBitrateDivisors().length);
		assertArrayEquals(StringUtil.parseByteArray("0x:4A 43 4F 50 76 32 34 31"), ats.getHistoricalBytes());
	}

	@Test
	void absentBytesAreSkippedAndDivisorsDecoded()
	{
		// TA and TC only: TB's place holds the first historical byte
		ATS ats = ats("05 52 75 01 AA");
		assertEquals(32, ats.getFrameSize());
		assertTrue(ats.hasIndependentTXandRXDivisors());
		assertArrayEquals(new int[] { 2, 8 }, ats.getSupportedReceiptionBitrateDivisors());
		assertArrayEquals(new int[] { 2, 4, 8 }, ats.getSupportedTransmissionBitrateDivisors());
		assertTrue(ats.supportsNAD());
		assertArrayEquals(new byte[] { (byte) 0xAA }, ats.getHistoricalBytes());
		// length byte only: T0 absent, the default FSCI 2 gives 32 bytes
		assertEquals(32, ats("01").getFrameSize());
	}

	@Test
	void reservedBitsAndFrameSizeIndexBeyond8AreRejected()
	{
		assertThrows(AssertionError.class, () -> ats("02 88").getFrameSize());
		assertThrows(AssertionError.class, () -> ats("02 09").getFrameSize());
	}
}
