package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Iso14443Card;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/**
 * <p>Class for contact less ISO 14443-A terminal access.</p>
 */
@Reusable
public class IFDSIMISO14443Terminal
extends IFDSIMAPDUTerminal< Iso14443Card >
{
	
	/**
	 * <p>Creates a new {@code IFDSIMISO14443Terminal}.</p>
	 * <p>The subtype defines the active smart card slot.</p>
	 * @param subtype Subtype of the new {@code IFDSIMISO14443Terminal}
	 */
	public IFDSIMISO14443Terminal(@LogFormat(prefix="subtype=") final String subtype)
	{
		// Binds this terminal to ISO 14443 virtual cards; the subtype selects the slot.
		super(Iso14443Card.class, subtype);
	}
	
	
	/**
	 * <p>DO NOT CALL THIS CONSTRUCTOR!</p>
	 * <p>Sub-terminals of {@link IFDSIMMultiInterfaceTerminal} are only created and managed inside the factory of {@code IFDSIMMultiInterfaceTerminal}.</p>
	 * <p>New instances will be provided as return value of {@link #createSingleInterfaceTerminal(Class, IdentityKey, TestContext)}</p>
	 * @param parent Instance of {@link IFDSIMMultiInterfaceTerminal}
	 * @param subtype Subtype of the terminal selecting the virtual interface of the IFDSIM simulator
	 * @see IFDSIMMultiInterfaceTerminal#createSingleInterfaceTerminal(Class, IdentityKey, TestContext)
	 */
	protected IFDSIMISO14443Terminal(
			@LogFormat(prefix="parent=") final IFDSIMMultiInterfaceTerminal parent,
			@LogFormat(prefix="subtype=") final String subtype)
	{
		// Same card type as the public constructor, but attached to an existing parent that is
		// shared.
		super(parent, Iso14443Card.class, subtype);
	}


	@Override
	public APDUSession createSession(TestContext context, @LogFormat(prefix="logical_channel=") final int lc)
	{
		// Checking isClosed() first also detaches a card whose parent has already been closed.
		if(isClosed())
			throw new IllegalStateException(toString() + " is closed");
		
		final IFDSIMISO14443APDUSession result = context.createSession(IFDSIMISO14443APDUSession.class, this, lc);
		
		// Every APDU session of this terminal, whatever its logical channel, gets the same
		// physical interface ID. It is assigned on first use, and 0 means unassigned.
		if(interfaceID==0)
			interfaceID = Session.createUniquePhysicalInterfaceID();
		result.setPhysicalInterfaceID(interfaceID);
		
		return result;
	}
	
}
