/*
 * Presents a UICC reached over SWP as an APDU reader by delegating to an IFDSIMFullHCITerminal
 * obtained from Factory in each constructor. Sessions are taken from a Full HCI session's
 * ISO-over-SWP session. Configuration is forwarded to that terminal, and closing this terminal
 * also closes it.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/** ISO-7816 to UICC-over-SWP virtual card reader bridge (simulation) */
@Reusable
public class IFDSIMISOoverSWPTerminal extends IFDSIMAPDUTerminal<Card>
											implements Configurable {

	private IFDSIMFullHCITerminal parentFullHCITerminal;
	
	// ================================================================================================
	// --- IMPLEMENTATION --------------------------------------------------------------------
	// ================================================================================================
	
	/** Constructs the object */
	protected IFDSIMISOoverSWPTerminal(String subtype) {
		super(Card.class, subtype);
		// Without a multi-interface parent, the Full HCI terminal is looked up by the name
		// IFDSIM-FullHCI with the same subtype.
		parentFullHCITerminal = Factory.getInstance("IFDSIM-FullHCI", IFDSIMFullHCITerminal.class, subtype);
	}
	
	/** Constructs the object.
	 * @param parent the multi-interface terminal
	 * @param subtype specifies the (sub)type of virtual card that will be supported */
	protected IFDSIMISOoverSWPTerminal(IFDSIMMultiInterfaceTerminal parent, String subtype) {
		super(parent, Card.class, subtype);
		// With a parent, the Full HCI terminal is obtained for that same parent and subtype.
		parentFullHCITerminal = Factory.getInstance(IFDSIMFullHCITerminal.class,parent, subtype);
	}
	

	@Override
	public APDUSession createSession(TestContext context, @LogFormat(prefix="logical_channel=") int lc) {
		// Each call creates a new Full HCI session and takes the APDU session for channel lc from
		// it.
		IFDSIMISOoverSWPAPDUSession result = parentFullHCITerminal.createSession(context).getISOoverSWPSession(context, lc);
		return result;
	}
	
	@Override
	@NotLogged
	public String getTerminalVersion() {
		return new String("1.0");
	}
	
	@Override
	public void close() {
		super.close();
		// The Full HCI terminal is closed after this terminal's own close.
		parentFullHCITerminal.close();
	}
	
	@Override
	@NotLogged
	public void configure(ConfigSection mySection, Configuration allConfig) {
		// The whole section is handed to the Full HCI terminal; this class does not read any of it
		// itself.
		parentFullHCITerminal.configure(mySection, allConfig);
	}
}
