/*
 * Simulated ISO-7816 reader that creates IFDSIMISO7816APDUSession objects through the test
 * context. It gives each of them the physical interface ID held by this terminal.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/** ISO-7816 virtual card reader (simulation) */
@Reusable
public class IFDSIMISO7816Terminal extends IFDSIMAPDUTerminal<Iso7816Card> {

	// ================================================================================================
	// --- IMPLEMENTATION --------------------------------------------------------------------
	// ================================================================================================
	
	/** Constructs the object */
	public IFDSIMISO7816Terminal(@LogFormat(prefix="subtype=") String subtype) {
		super(Iso7816Card.class, subtype);
	}
	
	/** Constructs the object.
	 * @param parent the multi-interface terminal
	 * @param subtype specifies the (sub)type of ISO-7816 virtual card that will be supported */
	protected IFDSIMISO7816Terminal(@LogFormat(prefix="parent=") IFDSIMMultiInterfaceTerminal parent, @LogFormat(prefix="subtype=") String subtype) {
		super(parent, Iso7816Card.class, subtype);
	}

	@Override
	public APDUSession createSession(TestContext context, @LogFormat(prefix="logical_channel=") int lc) {
		// A closed terminal refuses new sessions before asking the context to create one.
		if (isClosed())
			throw new IllegalStateException(toString() + " is closed");
		IFDSIMISO7816APDUSession result = context.createSession(IFDSIMISO7816APDUSession.class, this, lc);
		// The ID is created on the first session, with 0 meaning none assigned yet. Later sessions
		// on any logical channel reuse it, so they all report the same physical interface.
		if (interfaceID == 0)
			interfaceID = Session.createUniquePhysicalInterfaceID();
		result.setPhysicalInterfaceID(interfaceID);
		return result;
	}
}
