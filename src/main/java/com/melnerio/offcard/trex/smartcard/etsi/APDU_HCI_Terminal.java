package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * A terminal with both a contacted APDU interface and a contactless HCI interface.
 */
public abstract class APDU_HCI_Terminal<TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR, ?>, TI>
		extends MultiInterfaceTerminal<TS, TC, TR, TI> {

	protected APDU_HCI_Terminal(String subtype) {
		super(subtype);
	}

	public abstract APDUTerminal<TS, TC, TR, TI> getContactedInterface();

	public abstract HCITerminal<?, ?, ?, ?> getContactlessInterface();

	/**
	 * Sessions always come from the contacted interface. A closed terminal refuses with
	 * IllegalStateException.
	 */
	@Override
	public synchronized TS createTerminalSession(
			TestContext context) {

		if (isClosed())
			throw new IllegalStateException(toString() + " is closed");

		return getContactedInterface().createTerminalSession(context);

	}

	/**
	 * The lookup only accepts terminals of type APDU_HCI_Terminal.
	 */
	public static final APDU_HCI_Terminal<?, ?, ?, ?> getInstance(String type)
    {
		return Terminal.getInstance(type, APDU_HCI_Terminal.class);
	}

	public static final APDU_HCI_Terminal<?, ?, ?, ?> getInstanceByAlias(String alias)
    {
		return Terminal.getInstanceByAlias(alias, APDU_HCI_Terminal.class);
	}
}
