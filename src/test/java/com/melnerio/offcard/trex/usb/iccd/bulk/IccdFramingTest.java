package com.melnerio.offcard.trex.usb.iccd.bulk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnerio.ifdsim.api.SCData;

import org.junit.jupiter.api.Test;

class IccdFramingTest
{
	@Test
	void xfrBlockCarriesTheApduBehindALittleEndianHeader()
	{
		IccdBulkRequest.resetSeqCtr();
		IccdBulkRequest request = IccdBulkRequestFactory.getInstance().getXfrBlockRequest(SCData.parseString("00 A4 04 00 00"));
		assertArrayEquals(SCData.parseString("6F 05 00 00 00 00 00 00 00 00 00 A4 04 00 00").toByteArray(), request.toByteArray());
		assertEquals(5, request.getMessageLength());
		assertEquals(1, IccdBulkRequestFactory.getInstance().getIccPowerOnRequest().getSequence());
	}

	@Test
	void sequenceCounterWrapsAfter127()
	{
		IccdBulkRequest.resetSeqCtr();
		for (int i = 0; i < 127; i++)
		{
			IccdBulkRequest.nextSeqCtr();
		}
		assertEquals(127, IccdBulkRequest.nextSeqCtr());
		assertEquals(0, IccdBulkRequest.nextSeqCtr());
	}

	@Test
	void responseHeaderFieldsAndStatus()
	{
		IccdBulkResponse block = new IccdBulkResponse(SCData.parseString("80 04 00 00 00 00 07 00 00 00 12 34 90 00"));
		assertEquals(4, block.getMessageLength());
		assertEquals(7, block.getSequence());
		assertEquals(0x9000, block.getSW());
		assertArrayEquals(new byte[] { 0x12, 0x34 }, block.getApdu().toByteArray());
		block.checkOK();

		IccdBulkResponse failed = new IccdBulkResponse(SCData.parseString("81 00 00 00 00 00 07 41 FE 00"));
		assertEquals(IccdBulkResponse.ICC_PresentNotActive, failed.getIccStatus());
		assertEquals(IccdBulkResponse.CMD_Failed, failed.getCommandStatus());
		assertEquals(IccdBulkResponse.ERR_ICC_MUTE, failed.getError());
		assertThrows(AssertionError.class, failed::checkOK);
	}
}
