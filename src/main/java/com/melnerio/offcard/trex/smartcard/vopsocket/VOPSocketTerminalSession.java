package com.melnerio.offcard.trex.smartcard.vopsocket;

import com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminalSession;

/**
 * Terminal (byte) session on a VOPSocketTerminal: connect, reset and transmit go to the terminal unchanged.
 */
public class VOPSocketTerminalSession extends VirtualTerminalSession {

	public VOPSocketTerminalSession(VOPSocketTerminal terminal) {
		super(terminal);
	}

}
