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
 * A TRex test case: selects the issuer security domain and reads its CPLC data through the IFDSIM
 * ISO 7816 terminal configured as type "IFDSIM_ISO7816" (subtype "card").
 */
@TestID("IFDSIM-7816-001")
@Description("Exchanges APDUs with the card through an IFDSIM ISO 7816 virtual card")
public class IfdsimIso7816Apdus extends TestCase
{
	@Override
	public Result focus() throws Exception
	{
		APDUTerminal<?, ?, ?, ?> terminal = APDUTerminal.getInstance("IFDSIM_ISO7816/card");
		APDUSession session = terminal.createSession(getContext());
		ATR atr = session.connect();
		logInfo("ATR: " + atr);
		try
		{
			session.transmit(new APDUCommand("SELECT ISD", "0x:00 A4 04 00 08 A0 00 00 00 03 00 00 00")).checkSW(0x9000);
			session.transmit(new APDUCommand("GET DATA CPLC", "0x:80 CA 9F 7F 00")).checkSW(0x9000).checkDataFieldMinLength(3);
		}
		finally
		{
			session.disconnect();
		}
		return Result.OK;
	}
}
