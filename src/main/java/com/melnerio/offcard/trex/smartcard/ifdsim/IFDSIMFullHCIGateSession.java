/*
 * Exposes one gate type of an IFDSIMFullHCISession as an HCI gate session. The gate number and the
 * event pipe come from the gate type, listeners are registered with the shared session per gate,
 * and connect, disconnect and reset are forwarded to that shared session while connection state is
 * tracked locally.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.smartcard.etsi.HCICommand;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIListener;
import com.melnerio.offcard.trex.smartcard.etsi.HCIProprietary;
import com.melnerio.offcard.trex.smartcard.etsi.HCIResponse;

import java.io.IOException;

public class IFDSIMFullHCIGateSession extends HCIGateSession<IFDSIMHCISession> {

	IFDSIMFullHCISession fullHciSession;
	boolean connected = false;
	IFDSIMFullHCISession.GateType gate;
	
	public IFDSIMFullHCIGateSession(IFDSIMFullHCISession session, IFDSIMFullHCISession.GateType gateType) {
		this.fullHciSession = session;
		this.physicalInterfaceID = session.getPhysicalInterfaceID();
		this.gate = gateType;
	}
	
	@Override
	public int getGate() {
		return gate.getGate();
	}

	@Override
	public void setListener(HCIListener listener) {
		// The listener is stored on the shared HCI session, keyed by this gate type.
		this.fullHciSession.setListener(listener, gate);
	}

	@Override
	protected Object connectRaw() throws IOException {
		this.fullHciSession.connect();
		this.connected = true;
		return null;
	}

	@Override
	protected void disconnectRaw() throws IOException {
		// The flag is cleared before the shared disconnect, so isConnected reports false even if
		// that call throws.
		this.connected = false;
		this.fullHciSession.disconnect();
	}

	@Override
	public boolean isConnected() throws IOException {
		return this.connected;
	}

	@Override
	protected Object resetRaw() throws IOException {
		// The ATR from fullReset is not passed on, and null is returned.
		this.fullHciSession.fullReset();
		return null;
	}

	@Override
	protected HCIResponse transmitRaw(HCICommand command) throws IOException {
		return null;
	}

	@Override
	protected void transmitRaw(HCIEvent event) throws IOException {
		// Events go on the pipe that the static pipeMap assigns to this gate type.
		this.fullHciSession.transmit(event, IFDSIMFullHCISession.pipeMap.get(gate));

	}

	@Override
	protected void transmitRaw(HCIProprietary message) throws IOException {
	}

}
