package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

/**
 * A TRex test case: APDUs over the SWP card's HCI APDU gate through the IFDSIM ISO-over-SWP
 * terminal (and so the full-HCI terminal) configured as type "IFDSIM_SWP" (subtype "card").
 */
@TestID("IFDSIM-SWP-001")
@Description("Exchanges APDUs with the card through IFDSIM ISO over SWP")
public class IfdsimIsoOverSwpApdus extends TestCase
{
	@Override
	public Result focus() throws Exception
	{
		APDUSession session = APDUTerminal.getInstance("IFDSIM_SWP/card").createSession(getContext());
		ATR atr = session.connect();
		logInfo("ATR: " + atr);
		try
		{
			session.transmit(new APDUCommand("SELECT ISD", "0x:00 A4 04 00 08 A0 00 00 00 03 00 00 00")).checkSW(0x9000);
			session.transmit(new APDUCommand("GET DATA CPLC", "0x:80 CA 9F 7F 00")).checkSW(0x9000).checkDataFieldMinLength(3);
			session.transmit(new APDUCommand("SELECT absent AID", "0x:00 A4 04 00 05 A0 00 00 99 99 00")).checkSW(0x6A82);
		}
		finally
		{
			session.disconnect();
		}
		return Result.OK;
	}
}
