package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * A TRex test case: APDUs through the ICCD bulk APDU terminal of type "ICCD", which tunnels them
 * over the USB terminal of alias "USBTerminal".
 */
@TestID("USB-ICCD-001")
@Description("Sends APDUs to a USB smart card over ICCD bulk transfers")
public class IccdApdus extends TestCase
{
	@Override
	public Result focus() throws Exception
	{
		APDUSession card = APDUTerminal.getInstance("ICCD").createSession(getContext());
		logInfo("ATR: " + card.connect());
		try
		{
			card.transmit(new APDUCommand("SELECT ISD", "0x:00 A4 04 00 08 A0 00 00 00 03 00 00 00")).checkSW(0x9000);
			card.transmit(new APDUCommand("GET DATA CPLC", "0x:80 CA 9F 7F 00")).checkSW(0x9000);
		}
		finally
		{
			card.disconnect();
		}
		return Result.OK;
	}
}
