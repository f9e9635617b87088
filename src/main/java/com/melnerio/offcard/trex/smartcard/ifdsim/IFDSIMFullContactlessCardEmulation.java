/*
 * Emulates a contactless card over an IFDSIMFullHCISession, with APDUs carried as HCI events on
 * the pipe mapped to a gate type chosen from the RF technology. connectRaw connects the HCI
 * session and sends FIELD ON, then CARD ACTIVATED. transmitRaw wraps each command in an event,
 * sends it, and reads the reply for the gate. disconnectRaw sends CARD DEACTIVATED and FIELD OFF
 * unless a disabled contactless interface is being faked, then disconnects. The connection state
 * is a local flag, separate from the HCI session's own state.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class IFDSIMFullContactlessCardEmulation extends CCEAPDUSession<IFDSIMHCISession> {

	IFDSIMFullHCISession fullHciSession;
	boolean connected = false;
	IFDSIMFullHCISession.GateType gate;
	
	public IFDSIMFullContactlessCardEmulation(final IFDSIMFullHCISession session, @LogFormat(prefix = "RF_technology=") final HCISession.RFTechnology type) throws IOException {
		
		super(0);
		this.fullHciSession = session;
		this.physicalInterfaceID = session.getPhysicalInterfaceID();
		
		// Each of the four technologies maps to its own gate type, for example TYPE_B_ to CCE_B_.
		// Any other value throws.
		switch (type) {
		case TYPE_A:
			gate = IFDSIMFullHCISession.GateType.CCE_A;
			break;
		case TYPE_B:
			gate = IFDSIMFullHCISession.GateType.CCE_B;
			break;
		case TYPE_B_:
			gate = IFDSIMFullHCISession.GateType.CCE_B_;
			break;
		case TYPE_F:
			gate = IFDSIMFullHCISession.GateType.CCE_F;
			break;
		default:
			throw new IllegalStateException("unknown RF technology: " + type.name());
		}
	}
	
	@Override
	public HCIGateSession<IFDSIMHCISession> getGateSession() {
		return null;
	}

	@Override
	protected ATR connectRaw() throws IOException {
		this.fullHciSession.connect();
		this.connected = true;

		// Both events go, in this order, on the pipe that pipeMap assigns to this gate.
		this.fullHciSession.transmit(new HCIEvent("FIELD ON", HCIEvent.EVT_FIELD_ON), IFDSIMFullHCISession.pipeMap.get(gate));
		this.fullHciSession.transmit(new HCIEvent("CARD ACTIVATED", HCIEvent.EVT_CARD_ACTIVATED), IFDSIMFullHCISession.pipeMap.get(gate));
		
		return IFDSIMFullHCISession.DUMMY_ATR;
	}

	@Override
	protected ATR resetRaw() throws IOException {
		return this.fullHciSession.fullReset();
	}

	@Override
	protected APDUResponse transmitRaw(APDUCommand command) throws IOException {
		// The outgoing event has instruction 0x10 and carries the command bytes plus one appended
		// 0x00. A 4-byte command such as 00 A4 04 00 therefore becomes a 5-byte payload.
		final HCIEvent outevent = new HCIEvent(0x10, new Bytes(command.toByteArray()).append(new byte[] { 0x00 }).toByteArray());
		HCIEvent inevent = null;
		final APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
		// The timing spans both the send and the wait for the reply on this gate's index.
		timing.start();
		this.fullHciSession.transmit(outevent, IFDSIMFullHCISession.pipeMap.get(gate));
		try {
			inevent = this.fullHciSession.transmit(gate.getIndex());
		} catch (NullPointerException ex) {
			// treated as a missing response
		}
		timing.stop();
		byte[] responsebytes;
		// Only a reply with instruction 0x10 is used, and its first byte is dropped. For example,
		// a 3-byte array with getLength() returning 3 yields bytes 1 and 2. A missing reply, or
		// one with any other instruction, gives the single byte 0x33.
		if (inevent != null && inevent.getInstruction() == 0x10) {
			responsebytes = Arrays.copyOfRange(inevent.toByteArray(), 1, inevent.getLength());
		} else {
			responsebytes = new byte[] { 0x33 };
		}
		final APDUResponse response = new APDUResponse(timing, responsebytes);
		
		// Contactless interface disabilitation simulation ...
		if (command.getName() != null && command.getName().equals("SET STATUS [disable proximity-based interface]") && response.getSW() == (short) 0x9000) {
			this.fullHciSession.fakeDisabledContactless(true);
		}
		if (command.getName() != null && command.getName().equals("SET STATUS [enable proximity-based interface]") && response.getSW() == (short) 0x9000) {
			this.fullHciSession.fakeDisabledContactless(false);
		}
		
		LogUtil.logSequenceNumber(physicalInterfaceID, "receive");
		return response;
	}

	@Override
	protected void disconnectRaw() throws IOException {
		// The events are sent only if this emulation connected. The flag is cleared and the HCI
		// session disconnected in every case.
		if (this.connected) {
			if (!this.fullHciSession.isFakingDisabled()) {
				this.fullHciSession.transmit(new HCIEvent("CARD DEACTIVATED", HCIEvent.EVT_CARD_DEACTIVATED), IFDSIMFullHCISession.pipeMap.get(gate));
				this.fullHciSession.transmit(new HCIEvent("FIELD OFF", HCIEvent.EVT_FIELD_OFF), IFDSIMFullHCISession.pipeMap.get(gate));
			}
		}
		this.connected = false;
		this.fullHciSession.disconnect();
	}
	
	@Override
	public boolean isConnected() throws IOException {
		return connected;
	}

}
