package com.melnerio.offcard.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * An ATS that ends in its CRC_A, and the card service data in its historical bytes.
 */
class AtsTest
{
	@Test
	void atsWithCrcAndCardServiceData()
	{
		// TL 08, T0 78 (TA1 TB1 TC1, FSCI 8), historical bytes 80 31 C8, CRC_A D3 77
		Ats ats = new Ats("08 78 80 70 02 80 31 C8 D3 77");
		assertTrue(ats.isValid(), "CRC_A");
		assertEquals(256, ats.getFsc());

		// card service data C8: access services b4-b2 = 100, READ BINARY; 010 (C4) is GET DATA
		assertTrue(ats.getHistoricalBytes().getCardServiceData().accessByReadBinary());
		assertTrue(new HistoricalBytes("80 31 C4").getCardServiceData().accessByGetData());
	}
}
