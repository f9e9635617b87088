/*
 * Owns the connection to the IFDSIM simulator and its USB virtual card, on which IFDSIMUSBSession
 * runs. configure must run first: it picks whether the simulator process is never started, started
 * once and stopped at JVM exit, or started on each connect and stopped on each disconnect.
 * connect, reset and disconnect are synchronized and share the card field: connect requires it
 * null, while reset and disconnect require it set.
 */
package com.melnerio.offcard.trex.usb.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.usb.USBRequest;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.USBTerminal;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class IFDSIMUSBTerminal extends USBTerminal<USBSession, USBRequest, USBResponse, DeviceDescriptor> implements Configurable 
{
	private static final String KEY_StartIFDSIM = "StartIFDSIM";
	private static final String KEY_StartIFDSIMArgs = "StartIFDSIMArgs";

	enum StartMode {
		NEVER, ONCE, ON_CONNECT;
	}

	/**
	 * Read by connect and disconnect to choose how the simulator process is handled.
	 */
	@SuppressFBWarnings(value={"IS2_INCONSISTENT_SYNC"}, justification="value is written once before it is ever read")
	private StartMode startIFDSIM;
	/**
	 * Stays null when StartIFDSIMArgs is not configured and is passed as is to the process start.
	 */
	@SuppressFBWarnings(value={"IS2_INCONSISTENT_SYNC"}, justification="value is written once before it is ever read")
	private String startIFDSIMArgs;
	/**
	 * In ONCE mode 0 means no process was started yet; the value is kept across disconnects so
	 * later connects reuse that process.
	 */
	private long processID;
	@SuppressFBWarnings(value={"IS2_INCONSISTENT_SYNC"}, justification="multi-threaded terminal usage without proper synchronization makes no sense")
	private com.melnerio.ifdsim.api.Card card;

	public IFDSIMUSBTerminal(final String subtype) { super(subtype); }

	synchronized com.melnerio.ifdsim.api.Card getCard() { return card; }
	
	@Override
	public void configure(final ConfigSection mySection, final Configuration allConfig) 
	{
		startIFDSIM = mySection.getValue(KEY_StartIFDSIM, StartMode.NEVER);
		startIFDSIMArgs = mySection.getValue(KEY_StartIFDSIMArgs, (String) null);
	}

	@Override
	@NotLogged
	public String getTerminalVersion() { return card != null ? card.terminal.toString() : ""; }

	@Override
	public USBSession createSession(TestContext context, int epSend, int epReceive) 
	{
		return context.createSession(IFDSIMUSBSession.class, this, epSend, epReceive);
	}

	synchronized com.melnerio.ifdsim.api.Card connect() 
	{
		if (card != null)
			throw new IllegalStateException("cannot connect, already connected to terminal"); 

		try {
			switch (startIFDSIM) {
			case NEVER:
				// NEVER expects a simulator that is already running and only connects to it.
				processID = com.melnerio.ifdsim.api.Ifdsim.connect(0);
				break;
			case ONCE:
				if (processID == 0) {
					processID = com.melnerio.ifdsim.api.Ifdsim.startProcessAndConnect(startIFDSIMArgs);
					// The hook reads processID when the JVM shuts down, stopping the process
					// started here once for the whole run.
					Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
						@Override
						public void run() { com.melnerio.ifdsim.api.Ifdsim.stopProcess(processID); }
					}));
				} else {
					// The process is still running, but disconnect dropped the connection to it.
					com.melnerio.ifdsim.api.Ifdsim.connect(0);
				}
				break;
			case ON_CONNECT:
				processID = com.melnerio.ifdsim.api.Ifdsim.startProcessAndConnect(startIFDSIMArgs);
				break;
			default:
				assert false : "unsupported StartIFDSIM mode: " + startIFDSIM;
			}
		}
		catch (Exception x) {
			// Any failure to start or reach the simulator, checked or unchecked, becomes an
			// IllegalStateException with the original as its cause; card is still null then, so
			// connect can be called again.
			throw new IllegalStateException("failed to connect to IFDSIM", x);
		}

		// The USB virtual card: IFDSIMUSBSession uses the card only as a UsbCard.
		card = com.melnerio.ifdsim.api.Ifdsim.getUsbVirtualCard(0);
		try {
			// A failing first activation is retried once; if the retry throws too, the connection
			// is dropped and the terminal no longer counts as connected.
			card.activate();
		} catch (RuntimeException rx) {
			try {
				card.activate();
			} catch (RuntimeException rx2) {
				card = null;
				com.melnerio.ifdsim.api.Ifdsim.disconnect();
				// Only ON_CONNECT stops the process here; in ONCE the process keeps running for
				// later connects and the shutdown hook.
				if (startIFDSIM == StartMode.ON_CONNECT)
					com.melnerio.ifdsim.api.Ifdsim.stopProcess(processID);
				throw rx2;
			}
		}
		return card;
	}

	synchronized com.melnerio.ifdsim.api.Card reset() 
	{
		if (card == null)
			throw new IllegalStateException("currently not connected to terminal");
		
		// The card is reset in place and the same object returned, so the session reads the new
		// ATR from it.
		card.reset();
		return card;
	}

	synchronized void disconnect() 
	{
		if (card == null)
			throw new IllegalStateException("currently not connected to terminal");
		
		// Deactivation comes before dropping the connection; card is cleared only at the end, so
		// if any of these calls throws, the terminal still counts as connected.
		card.deactivate();

		switch (startIFDSIM) {
		case NEVER:
		case ONCE:
			com.melnerio.ifdsim.api.Ifdsim.disconnect();
			break;
		case ON_CONNECT:
			com.melnerio.ifdsim.api.Ifdsim.disconnect();
			com.melnerio.ifdsim.api.Ifdsim.stopProcess(processID);
			break;
		default:
			assert false : "unsupported StartIFDSIM mode: " + startIFDSIM;
		}

		card = null;
	}
}
