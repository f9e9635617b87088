/*
 * Emulates a contactless card on top of an IFD-SIM HCI session. The constructor creates a gate
 * session for the chosen RF technology, then checks the pipe handling and the technology against
 * the terminal's protocol. Connect, disconnect and reset go to that gate session and return a
 * fixed ATR. transmitRaw drives the simulated SwpCard through reflective calls: it selects the
 * card protocol, activates emulation once through a flag kept on the shared HCI session, and times
 * the send. The constructor and transmitRaw both lock on the HCI session, so they never touch it
 * at the same time.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class IFDSIMContactlessCardEmulation extends CCEAPDUSession<IFDSIMHCISession> {
	/** ATR returned for emulated cards. */
	static final ATR DUMMY_ATR = new ATR(new ATRTiming(0, TimeUnit.MICROSECONDS, false, APDUSession.ResetType.WARM_RESET), (byte)0x3B, (byte)0x00);

	/** Mapping: RF technology -> gate number. */
	private static final Map<HCISession.RFTechnology, Integer> RF_2_GATE;

	/** Mapping: RF technology -> gate name. */
	private static final Map<HCISession.RFTechnology, String> RF_2_NAME;

	static {
		// These are filled once with all four technologies, then wrapped read-only, so the
		// constructor's lookups return the gate number and name for each of them.
		final Map<HCISession.RFTechnology, Integer> rf2gate = new EnumMap<HCISession.RFTechnology, Integer>(HCISession.RFTechnology.class);
		final Map<HCISession.RFTechnology, String> rf2name = new EnumMap<HCISession.RFTechnology, String>(HCISession.RFTechnology.class);
		rf2gate.put(HCISession.RFTechnology.TYPE_A, 0x23);
		rf2name.put(HCISession.RFTechnology.TYPE_A, "Contactless Card Emulation Type A");
		rf2gate.put(HCISession.RFTechnology.TYPE_B, 0x21);
		rf2name.put(HCISession.RFTechnology.TYPE_B, "Contactless Card Emulation Type B");
		rf2gate.put(HCISession.RFTechnology.TYPE_B_, 0x22);
		rf2name.put(HCISession.RFTechnology.TYPE_B_, "Contactless Card Emulation Type B'");
		rf2gate.put(HCISession.RFTechnology.TYPE_F, 0x24);
		rf2name.put(HCISession.RFTechnology.TYPE_F, "Contactless Card Emulation Type F");
		RF_2_GATE = Collections.unmodifiableMap(rf2gate);
		RF_2_NAME = Collections.unmodifiableMap(rf2name);
	}

	/** HCI session. */
	private IFDSIMHCISession hciSession;

	/** GateSession wrapping the HCI gate for this contactless card emulation. */
	private IFDSIMHCIGateSession gateSession;

	/** RF Technology type. */
	private HCISession.RFTechnology type;

	/**
	 * Creates a contactless card emulation session.
	 * 
	 * @param session
	 *            HCI session to which this session belongs.
	 * @param technology
	 *            RF Technology type (supported types depend on IFD-SIM Protocol-type).
	 * @param createOpen
	 *            Pipe creation mode.
	 */
	public IFDSIMContactlessCardEmulation(final IFDSIMHCISession session, @LogFormat(prefix = "RF_technology=") final HCISession.RFTechnology technology, @LogFormat(prefix = "create/open_pipes=") final HCISession.PipeHandling createOpen) {
		super(0);
		// set parent device
		this.hciSession = session;
		// The HCI session's physical interface ID is copied, so this emulation reports the same
		// interface as its parent.
		this.physicalInterfaceID = session.getPhysicalInterfaceID();
		// open/create gate
		synchronized (session) {
			// The gate session is created before the checks below run. Its gate number and name
			// come from the maps: TYPE_B, for example, gives gate 0x21 and "Contactless Card
			// Emulation Type B".
			this.gateSession = getTestContext().createSession(IFDSIMHCIGateSession.class, session, RF_2_GATE.get(technology), RF_2_NAME.get(technology), createOpen);
			// check pipe handling and sim protocol compatibility
			switch (createOpen) {
			case NONE:
			case CREATE_PIPE:
			case OPEN_PIPE:
				// 33 = CEM protocol
				if (this.hciSession.terminal.getProtocol() == 33) {
					throw new IllegalArgumentException("invalid pipe handling parameter: " + createOpen + " (must be " + HCISession.PipeHandling.CREATE_AND_OPEN_PIPE + " when \"Protocol=CEM\")");
				}
				break;
			default:
				break;// ignore
			}
			// validate technology against protocol
			switch (this.hciSession.terminal.getProtocol()) {
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(this.hciSession.terminal.getProtocol()));
			case 33:
				switch (technology) {
				case TYPE_A:
				case TYPE_B:
					this.type = technology;
					break;
				case TYPE_B_:
				case TYPE_F:
					throw new UnsupportedOperationException("RF technology " + technology + " not supported when \"Protocol=CEM\"");
				default:
					throw new IllegalStateException("unknown RF technology: " + technology.name());
				}
				break;
			default:
				// The message reads "unknown protocol: " plus the number. The protocol name is
				// appended in parentheses only when getIFDSIMProtocolName returns non-null.
				final StringBuilder message = new StringBuilder().append("unknown protocol: ").append(this.hciSession.terminal.getProtocol());
				final String protocol = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(this.hciSession.terminal.getProtocol());
				if (protocol != null) {
					message.append(" (").append(protocol).append(')');
				}
				throw new IllegalStateException(message.toString());
			}
		}
	}

	@Override
	public HCIGateSession<IFDSIMHCISession> getGateSession() {
		return this.gateSession;
	}

	@Override
	protected ATR connectRaw() throws IOException {
		// open gate
		this.gateSession.connect();
		// return direct emulation
		return DUMMY_ATR;
	}

	@Override
	protected void disconnectRaw() throws IOException {
		// close gate
		this.gateSession.disconnect();
	}

	@Override
	@NotLogged
	public boolean isConnected() throws IOException {
		// This needs both an open gate and activated emulation. In this class, cceActivated is set
		// only by transmitRaw, so right after connectRaw this may report false until the first
		// APDU has been sent.
		return this.gateSession.isConnected() && this.hciSession.cceActivated;
	}

	@Override
	protected ATR resetRaw() throws IOException {
		this.gateSession.reset();
		return DUMMY_ATR;
	}

	@Override
	protected APDUResponse transmitRaw(final APDUCommand command) throws IOException {
		// The protocol is read again from the terminal on each call rather than taken from the
		// constructor's check.
		switch (this.hciSession.terminal.getProtocol()) {
		case 30:
		case 31:
		case 32:
			throw new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(this.hciSession.terminal.getProtocol()));
		case 33:
			// This uses the same lock as the constructor. It keeps the protocol switch, the
			// activation flag and the send together as one step on the shared virtual card.
			synchronized (this.hciSession) {
				try {
					final APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
					final SwpCard card = this.hciSession.terminal.getVirtualCard(false);
					SCData data = IFDSIMMultiInterfaceTerminal.toSCData(command);
					// The card protocol is written only when it differs from the value the
					// technology needs: 5 for TYPE_A, 6 for TYPE_B. Repeated APDUs of the same
					// type therefore skip setProtocol.
					switch (this.type) {
					case TYPE_A:
						if (IFDSIMInvoker.<Integer> invoke(card, Integer.class, "getProtocol").intValue() != 5) {
							IFDSIMInvoker.invoke(card, null, "setProtocol", 5);
						}
						break;
					case TYPE_B:
						if (IFDSIMInvoker.<Integer> invoke(card, Integer.class, "getProtocol").intValue() != 6) {
							IFDSIMInvoker.invoke(card, null, "setProtocol", 6);
						}
						break;
					case TYPE_B_:
					case TYPE_F:
						throw new UnsupportedOperationException("RF technology " + this.type + " not supported when \"Protocol=CEM\"");
					default:
						throw new IllegalStateException("unknown RF technology: " + this.type.name());
					}
					// activate emulation
					if (!this.hciSession.cceActivated) {
						IFDSIMInvoker.invoke(card, null, "activate");
						this.hciSession.cceActivated = true;
					}
					// The timing covers only the reflective send, not the protocol switch or the
					// activation.
					timing.start();
					data = IFDSIMInvoker.<SCData> invoke(card, SCData.class, "send", data);
					timing.stop();
					return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(data));
				} catch (final RuntimeException rx) {
					throw new IOException("failed to send APDU " + command, rx);
				}
			}
		default:
			final StringBuilder message = new StringBuilder().append("unknown protocol: ").append(this.hciSession.terminal.getProtocol());
			final String protocol = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(this.hciSession.terminal.getProtocol());
			if (protocol != null) {
				message.append(" (").append(protocol).append(')');
			}
			throw new IllegalStateException(message.toString());
		}
	}

	/**
	 * Direct access to the underlying simulated SwpCard. Use with care as calling any of the modifying methods of SwpCard,
	 * in conjunction with the other concurrently opened interfaces of the terminal, may result in undefined behavior.
	 * 
	 * @return The current underlying SwpCard instance.
	 * @throws IOException
	 *             In case of any error trying to access the SwpCard instance.
	 */
	@NotLogged
	public SwpCard getCard() throws IOException {
		return this.hciSession.getCard();
	}

	@NotLogged
	@Override
	public synchronized IFDSIMContactlessCardEmulation clone() throws CloneNotSupportedException {
		// The copy refers to the same HCI session and gate session as the original, so both drive
		// the same gate.
		final IFDSIMContactlessCardEmulation session = (IFDSIMContactlessCardEmulation)super.clone();
		session.hciSession = this.hciSession;
		session.gateSession = this.gateSession;
		return session;
	}
}
