/*
 * Terminal for IFDSIM virtual PC/SC cards. It hands out IFDSIMPCSCAPDUSession instances created
 * through the test context and tags every one with the same physical interface ID.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/**
 * A terminal for IFDSIM virtual PC/SC cards, addressed as:
 *
 * <pre>
 *     IFDSIMPCSCTerminal/&lt;device-subtype&gt;
 * </pre>
 *
 */
@Reusable
public class IFDSIMPCSCTerminal extends IFDSIMAPDUTerminal<Card> {

    /**
     * Creates a new instance.
     *
     * @param subtype the device subtype
     */
    public IFDSIMPCSCTerminal(@LogFormat(prefix = "subtype=") String subtype) {
        super(Card.class, subtype);
    }

    protected IFDSIMPCSCTerminal(@LogFormat(prefix = "parent=") IFDSIMMultiInterfaceTerminal parent,
                              @LogFormat(prefix = "subtype=") String subtype) {
        // Used when this terminal is one interface of a multi-interface terminal, which is passed
        // as the parent.
        super(parent, Card.class, subtype);
    }

    @Override
    public APDUSession createSession(TestContext context, @LogFormat(prefix = "logical_channel=") int lc) {
        if (isClosed())
            throw new IllegalStateException(toString() + " is closed");

        final IFDSIMPCSCAPDUSession result = context.createSession(IFDSIMPCSCAPDUSession.class, this, lc);

        // Zero marks an ID not yet assigned. It is assigned on the first session and reused
        // afterwards, so all sessions of this terminal report the same physical interface.
        if (interfaceID == 0)
            interfaceID = Session.createUniquePhysicalInterfaceID();
        result.setPhysicalInterfaceID(interfaceID);
        return result;
    }
}
