package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * A TRex test case: sends GET DATA twice through the terminal of alias "Card" and checks that both
 * get the response recorded for it (16 letters, 16 spaces).
 */
@TestID("VIRTUAL-REPLAY-001")
@Description("Sends the same recorded command twice through a replay terminal")
public class VirtualReplay extends TestCase
{
	@Override
	public Result focus() throws Exception
	{
		APDUSession session = APDUTerminal.getInstanceByAlias("Card").createSession(getContext(), 0);
		session.connect();
		try
		{
			byte[] data = "ABCDEFGHIJKLMNOP                ".getBytes("US-ASCII");
			for (int i = 0; i < 2; i++)
			{
				session.transmit(new APDUCommand("GET DATA", "0x:80 CA 00 66 00")).checkOK().checkDataField(data);
			}
		}
		finally
		{
			session.disconnect();
		}
		return Result.OK;
	}
}
