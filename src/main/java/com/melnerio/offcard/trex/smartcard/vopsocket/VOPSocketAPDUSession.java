/*
 * APDU session for a VOP socket terminal that passes the terminal and logical channel number
 * unchanged to the virtual APDU session.
 */
package com.melnerio.offcard.trex.smartcard.vopsocket;

import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.virtual.VirtualApduSession;

public class VOPSocketAPDUSession extends VirtualApduSession {

	public VOPSocketAPDUSession(VOPSocketTerminal terminal, 
						   @LogFormat(prefix="logical_channel=")
						   int lc) {
		super(terminal, lc);
	}

}
