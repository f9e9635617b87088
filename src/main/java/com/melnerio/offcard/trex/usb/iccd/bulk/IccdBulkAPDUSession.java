/*
 * Adapts the generic APDU session lifecycle to an ICCD bulk-transfer reader. The constructor wires
 * a USB terminal looked up by alias, its session, a command set and a data manager. Connect and
 * reset both refresh the device descriptor from the USB session, optionally wait, then send
 * IccPowerOn and wrap its data as an ATR. APDUs pass straight to the command set, and a PPS
 * request is only logged and echoed back. Disconnect powers the card off before closing the USB
 * session.
 */
package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.trex.usb.USBDataManager;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.USBTerminal;

import java.io.IOException;

/**
 * This implementation of APDUSession is used for communication
 * with a reader according to the ICCD specification 1.01 ICC Bulk-Transfer
 * 
 */
public class IccdBulkAPDUSession extends APDUSession {

	protected USBSession usbSession = null;

	protected USBTerminal<?, ?, ?, ?> usbTerminal = null;

	protected IccdBulkCommandSet cmdSet = null;

	protected USBDataManager dataMgr = null;

	/**
	 * The order matters: the USB session must exist before the command set and the data manager
	 * are created from it, and the physical interface ID is read from that same session.
	 */
	protected IccdBulkAPDUSession(int lc) {
		super(lc);
		TestContext context = getTestContext();
		usbTerminal = USBTerminal.getInstanceByAlias("USBTerminal");
		usbSession = usbTerminal.createSession(context);
		cmdSet = context.createCommandSet(IccdBulkCommandSet.class, usbSession);
		dataMgr = cmdSet.createUSBDataManager(usbSession);
		physicalInterfaceID = usbSession.getPhysicalInterfaceID(); // retrieve current Phy interface ID
		// Bulk mode is set once here, so every later power-on, power-off and APDU exchange from
		// the command set runs over bulk transfers.
		usbSession.setTransferMode(USBSession.TRANSFER_MODE_BULK);

	}

	@Override
	protected ATR connectRaw() throws IOException {

		dataMgr.setDeviceDescriptor(usbSession.connect());

		// A zero or negative delay skips the wait. An interrupt ends the sleep early and is
		// swallowed, and the interrupt flag stays cleared.
		if (coldResetDelay > 0) {
			try {
				Thread.sleep(coldResetDelay);
			} catch (InterruptedException ix) {
				// ignore
			}
		}

		// The ATR is the whole response data of IccPowerOn (getApdu would cut two bytes as a status
		// word). It is always tagged as a cold reset.
		IccdBulkResponse response = cmdSet.sendIccPowerOn();
		Timing time = response.getTiming();

		return new ATR(new ATRTiming(time.getTotalTime(), time.getTimeUnit(),
				time.isPrecise(),
				APDUSession.ResetType.COLD_RESET), response.getResponseData()
				.toByteArray());
	}

	@Override
	protected ATR resetRaw() throws IOException {

		if (!isConnected())
			throw new IllegalStateException("terminal is not connected");

		// RESET_ONLY goes straight to the plain reset. RESET_PLUS_PPS and FULL_RESET also end in
		// that same plain reset, after an optional warning or error log, and neither log aborts
		// it.
		switch (resetMode) {
		case RESET_ONLY:
			break;
		case RESET_PLUS_PPS:
		case FULL_RESET:
			switch (unsupportedResetBehavior) {
			case IGNORE:
				break;
			case WARNING:
				LogUtil.logWarning("reset mode " + resetMode.name()
						+ " not supported.");
				break;
			case ERROR:
				LogUtil.logError("reset mode " + resetMode.name()
						+ " not supported.");
				break;
			default:
				throw new IllegalStateException(
						"unknown unsupported reset behavior: "
								+ unsupportedResetBehavior.name());
			}
			break;
		default:
			throw new IllegalStateException("unknown reset mode: "
					+ resetMode.name());
		}

		// A reset yields a new device descriptor, which replaces the one stored by connectRaw.
		dataMgr.setDeviceDescriptor(usbSession.reset());

		if (coldResetDelay > 0) {
			try {
				Thread.sleep(coldResetDelay);
			} catch (InterruptedException ix) {
				// ignore
			}
		}

		IccdBulkResponse response = cmdSet.sendIccPowerOn();
		Timing time = response.getTiming();

		// The ATR is tagged COLD_RESET here as well, because every reset path ends in a fresh
		// IccPowerOn.
		return new ATR(new ATRTiming(time.getTotalTime(), time.getTimeUnit(),
				time.isPrecise(),
				APDUSession.ResetType.COLD_RESET), response.getResponseData()
				.toByteArray());
	}

	@Override
	protected void disconnectRaw() throws IOException {
		// Power-off comes before the USB disconnect. If it throws, the USB session is still
		// disconnected.
		try {
			cmdSet.sendIccPowerOff();
		} finally {
			usbSession.disconnect();
		}
	}

	@Override
	@NotLogged
	public boolean isConnected() throws IOException {
		return usbSession.isConnected();
	}

	@Override
	protected APDUResponse transmitRaw(APDUCommand command) throws IOException {
		return cmdSet.sendApdu(command);
	}

	/**
	 * No PPS exchange takes place. The request is returned unchanged, so callers see it as
	 * accepted as sent.
	 */
	@Override
	protected PPS transmitRaw(PPS request) throws IOException {

		switch (unsupportedResetBehavior) {
		case IGNORE:
			break;
		case WARNING:
			LogUtil.logWarning("sending PPS not supported.");
			break;
		case ERROR:
			LogUtil.logError("sending PPS not supported.");
			break;
		default:
			throw new IllegalStateException(
					"unknown unsupported reset behavior: "
							+ unsupportedResetBehavior.name());
		}

		return request;
	}

}
