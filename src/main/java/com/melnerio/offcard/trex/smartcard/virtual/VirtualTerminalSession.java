package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.ByteSession;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.io.IOException;

/**
 * Byte session that forwards connect, disconnect, reset and transmit to one VirtualTerminalIf.
 */
public class VirtualTerminalSession extends ByteSession {
    protected final VirtualTerminalIf terminal;

	public VirtualTerminalSession(VirtualTerminalIf terminal) {
		super();
		this.terminal = terminal;
	}
	
	/**
	 * Sets the physical interface ID of this session; called once after the session has been created for a terminal.
	 * @param terminalInterfaceID
	 */
	@SuppressWarnings("hiding")
	public void setPhysicalInterfaceID(int terminalInterfaceID) {
		this.physicalInterfaceID = terminalInterfaceID;
	}
	
	@Override
	protected ByteResponse connectRaw() throws IOException {
        ATR atr = terminal.connect();
		return new ByteResponse(atr.getTiming(), atr.toByteArray());
	}

	@Override
	protected void disconnectRaw() throws IOException {
		terminal.disconnect();
	}

	@NotLogged
	@Override
	public synchronized boolean isConnected() {
		return terminal.isConnected();
	}

	/**
	 * An IOException from the terminal reaches the caller. A null ATR ends in
	 * UnsupportedOperationException.
	 */
	@Override
	protected ByteResponse resetRaw() throws IOException {
		// Always a warm reset: passing false skips the power-off step.
        ATR atr = terminal.reset(false);

		if (atr == null) {
			throw new UnsupportedOperationException();
		}
		return new ByteResponse(atr.getTiming(), atr.toByteArray());
	}

	@Override
	protected ByteResponse transmitRaw(ByteCommand command) throws IOException {
		// The session's packet timeout is pushed to the terminal before every transmit.
		terminal.setPacketTimeout(timeoutPacket);
        // Goes through send2Terminal, so commands of four or more bytes are wrapped in the
        // protocol switch.
        ByteResponse resp = terminal.send2Terminal(command.toByteArray());
		return resp;
	}


}
