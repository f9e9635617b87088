package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.trex.smartcard.etsi.HCITerminal;
import com.melnerio.offcard.trex.smartcard.iso14443.ATS;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * A TRex test case: the contactless paths through IFDSIM - an ISO 14443 card (its ATS), the SWP
 * APDU gate, and card emulation over an HCI session (Protocol CEM) - each selecting the issuer
 * security domain.
 */
@TestID("IFDSIM-CL-001")
@Description("Selects the card through IFDSIM ISO 14443, SWP APDU gate and HCI card emulation")
public class IfdsimContactless extends TestCase
{
	private static final String SELECT_ISD = "0x:00 A4 04 00 08 A0 00 00 00 03 00 00 00";

	@Override
	public Result focus() throws Exception
	{
		IFDSIMISO14443APDUSession iso14443 = (IFDSIMISO14443APDUSession) APDUTerminal.getInstance("IFDSIM_14443/card").createSession(getContext());
		iso14443.connect();
		ATS ats = iso14443.getATS();
		assert ats.getFrameSize() > 0 : "no frame size in " + ats;
		logInfo("ATS: " + ats);
		select(iso14443);

		select(APDUTerminal.getInstance("IFDSIM_GATE/card").createSession(getContext()));

		HCISession hci = HCITerminal.getInstance("IFDSIM_HCI/card").createSession(getContext());
		hci.connect();
		try
		{
			CCEAPDUSession<?> emulation = hci.getContactlessCardEmulation(HCISession.RFTechnology.TYPE_A, HCISession.PipeHandling.CREATE_AND_OPEN_PIPE);
			select(emulation);
		}
		finally
		{
			hci.disconnect();
		}
		return Result.OK;
	}

	private void select(APDUSession session) throws Exception
	{
		if (!session.isConnected())
		{
			session.connect();
		}
		try
		{
			session.transmit(new APDUCommand("SELECT ISD", SELECT_ISD)).checkSW(0x9000);
		}
		finally
		{
			session.disconnect();
		}
	}
}
