/*
 * Creates IFDSIMFullHCISession instances that receive the configured static pipe and timeout.
 * Every session from one terminal shares a single physical interface ID, assigned when the first
 * session is created.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;

@Reusable
public class IFDSIMFullHCITerminal extends IFDSIMHCITerminal implements Configurable {
	/**
	 * A value of 0 means no ID has been assigned yet. After the first createSession it stays
	 * fixed.
	 */
	private volatile int interfaceID = 0;
	/**
	 * This stays 0 until configure runs, so sessions created earlier receive timeout 0 and static
	 * pipe -1.
	 */
	private int timeout;
	private int staticPipe = -1;
	
	public IFDSIMFullHCITerminal(@LogFormat(prefix = "subtype=") final String subtype) {
		super(subtype);
	}
	
    public IFDSIMFullHCITerminal(IFDSIMMultiInterfaceTerminal parent, @LogFormat(prefix = "subtype=") final String subtype) {
        super(parent, subtype);
    }
	
	@Override
	public synchronized IFDSIMFullHCISession createSession(final TestContext context) {
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		}
		final IFDSIMFullHCISession result = context.createSession(IFDSIMFullHCISession.class, this, this.staticPipe, this.timeout);
		// The method is synchronized, so only one ID is ever created even when sessions are
		// created concurrently. Later sessions reuse it.
		if (this.interfaceID == 0) {
			this.interfaceID = Session.createUniquePhysicalInterfaceID();
		}
		result.setPhysicalInterfaceID(this.interfaceID);
		return result;
	}

	@NotLogged
	@Override
	public void configure(final ConfigSection mySection, final Configuration allConfig) {
		super.configure(mySection, allConfig);
		// get the remaining section
		final ConfigSection subTypeSection = allConfig.getSection(mySection.getName() + '/' + getSubType());

		// A missing StaticPipe gives -1 and a missing Timeout gives 5000.
		this.staticPipe = subTypeSection.getValue("StaticPipe", -1);
		this.timeout = subTypeSection.getValue("Timeout", 5000);
	}
}
