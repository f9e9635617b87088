package com.melnerio.offcard.trex.usb.descriptor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBResponse;

import org.junit.jupiter.api.Test;

class DescriptorRulesTest
{
	/** Configuration 1 of an ICCD: interface (class 0B), CCID class descriptor, bulk OUT 01 and IN 82. */
	private static final String ICCD_CONFIGURATION = "09 02 56 00 01 01 00 80 32  09 04 00 00 02 0B 00 00 00"
		+ "  36 21 10 01 00 01 02 00 00 00 FC 0D 00 00 FC 0D 00 00 00 80 25 00 00 80 25 00 00 00 FE 00 00 00"
		+ " 00 00 00 00 00 00 00 00 40 08 04 00 0F 01 00 00 FF FF 00 00 00 01"
		+ "  07 05 01 02 40 00 00  07 05 82 02 40 00 00";

	private static final String DEVICE = "12 01 00 02 00 00 00 40 59 10 01 00 00 01 01 02 00 01";

	@Test
	void iccdRulesReportEachDeviation()
	{
		// 5V/3V/1.8V and T=0 + T=1: an ICCD supports 5V and one protocol only
		String wrong = ICCD_CONFIGURATION.replace("36 21 10 01 00 01 02", "36 21 10 01 00 07 03");
		ConfigurationDescriptor configuration = new ConfigurationDescriptor(SCData.parseString(wrong), 0x200, (short) 1, 2);
		assertFalse(configuration.isContentValid());
		assertTrue(configuration.getErrorMessages().contains("Voltage Support != 1"), configuration.getErrorMessages());
		assertTrue(configuration.getErrorMessages().contains("Protocols != T=0 or T=1"), configuration.getErrorMessages());
	}

	@Test
	void dataBeyondTheTotalLengthIsAParseError()
	{
		String longer = ICCD_CONFIGURATION.replaceFirst("09 02 56", "09 02 50");
		assertThrows(DescriptorParseException.class,
			() -> new ConfigurationDescriptor(SCData.parseString(longer), 0x200, (short) 1, 2));
	}

	@Test
	void maxPacketSizeRuleDependsOnThePortSpeed()
	{
		assertTrue(new DeviceDescriptor(new USBResponse(SCData.parseString(DEVICE)), (short) 1).isContentValid());
		DeviceDescriptor lowSpeed = new DeviceDescriptor(new USBResponse(SCData.parseString(DEVICE)), (short) 0);
		assertFalse(lowSpeed.isContentValid());
		assertTrue(lowSpeed.getErrorMessages().contains("MaxPacketSize for Low Speed"), lowSpeed.getErrorMessages());
	}
}
