/*
 * Terminal for virtual SWP cards that hands out IFDSIMAPDUGateSession objects and forwards IFDSIM
 * start and stop to its parent multi-interface terminal. The public constructor lets the base
 * class obtain a parent of its own, while the protected one shares the given parent.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/**
 * com.melnerio.ifdsim.api.SwpCard APDUTerminal class.
 *
 * Terminal implementation for {@link com.melnerio.ifdsim.api.SwpCard}; its sessions are
 * {@link IFDSIMAPDUGateSession}s.
 */
@Reusable
public class IFDSIMAPDUGateTerminal extends IFDSIMAPDUTerminal<SwpCard> {
    /**
     * Creates an IFDSIMAPDUGateTerminal.
     */
    public IFDSIMAPDUGateTerminal(@LogFormat(prefix = "subtype=") String subtype) {
        super(SwpCard.class, subtype);
    }

    /**
     * Creates an IFDSIMAPDUGateTerminal.
     */
    protected IFDSIMAPDUGateTerminal(@LogFormat(prefix = "parent=") IFDSIMMultiInterfaceTerminal parent,
                                     @LogFormat(prefix = "subtype=") String subtype) {
        // The base constructor walks the stack and rejects any call not made from
        // MultiInterfaceTerminal.createSingleInterfaceTerminal.
        super(parent, SwpCard.class, subtype);
    }

    @Override
    public APDUSession createSession(TestContext context, @LogFormat(prefix = "logical_channel=") int lc) {
        if (isClosed()) {
            throw new IllegalStateException(toString() + " is closed");
        }

        IFDSIMAPDUGateSession result = context.createSession(IFDSIMAPDUGateSession.class, this, lc);
        // The ID is allocated lazily on the first session and then reused, so all APDU sessions of
        // this terminal share one physical interface ID, separate from the one for terminal
        // sessions.
        if (interfaceID == 0) {
            this.interfaceID = Session.createUniquePhysicalInterfaceID();
        }
        result.setPhysicalInterfaceID(this.interfaceID);
        return result;
    }

    /**
     * Disconnects from and stops IFDSIM.
     */
    public void stopIFDSIM() {
        // Acts on the parent, which other terminals may share when this one was built with the
        // parent constructor.
        getParentTeminal().disconnectAndStopIFDSIM();
    }

    /**
     * Starts IFDSIM and connects to it.
     */
    public void startIFDSIM() {
        getParentTeminal().startAndConnectToIFDSIM();
    }

}
