/*
 * Drives a simulated ISO-7816 card entirely through reflective IFDSIMInvoker calls. Connecting
 * first applies any positive manual timing overrides to the card and its settings, then resets the
 * card. A reset cold-starts or warm-resets the card and reads its ATR. It then either enables the
 * protocol the ATR announces or sends a PPS. APDUs and PPS requests are converted to SCData and
 * timed around the card call, using the card's own reported command timings. The inherited
 * currentProtocol field is updated after every ATR and again after every PPS answer.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.CommandTimings;
import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.Sequence;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A APDU session for a virtual ICC via the {@link com.melnerio.offcard.trex.smartcard.ifdsim.IFDSIMISO7816Terminal}.
 * 
 */
public class IFDSIMISO7816APDUSession extends IFDSIMAPDUSession<Iso7816Card, IFDSIMISO7816Terminal> {

	public IFDSIMISO7816APDUSession(IFDSIMISO7816Terminal ifdsimTerminal, @LogFormat(prefix="logical_channel=") int lc) {
		super(ifdsimTerminal, lc);
	}
	
	@Override
	protected ATR connectRaw() throws IOException {
		Iso7816Card card = terminal.getVirtualCard(true);
		
		// set some parameters / timing values that are only required or known at this point and time
		try {
			if (manualATRWaitingTime > 0) {
				// The sequence is read, changed and written back, so only its ATR waiting time is
				// altered.
				Sequence sequence = IFDSIMInvoker.invoke(card, Sequence.class, "getSequence", 1);
				sequence.atrWaitingTime = manualATRWaitingTime;
				IFDSIMInvoker.invoke(card, null, "setSequence", sequence);
			}
			if (manualIWT > 0)
				IFDSIMInvoker.invoke(card.settings, null, "setIwt", manualIWT);
			if (manualWWT > 0)
				IFDSIMInvoker.invoke(card.settings, null, "setWwt", manualWWT);
			if (manualCWT > 0)
				IFDSIMInvoker.invoke(card.settings, null, "setCwt", manualCWT);
			if (manualBWT > 0)
				IFDSIMInvoker.invoke(card.settings, null, "setBwt", manualBWT);
		}
		catch (RuntimeException rx) {
			// Failures of the reflective calls surface as RuntimeExceptions and are wrapped here,
			// so callers only see IOException.
			throw new IOException("failed to apply manual timings", rx);
		}
		// The overrides are applied before the reset, so the activation it triggers already uses
		// them.
		return resetInternal();
	}

	@Override
	protected ATR resetRaw() throws IOException {
		return resetInternal();
	}

	@Override
	@NotLogged
	protected APDUResponse transmitRawIFDSIM(APDUCommand command) throws IOException {
		try {
			IFDSIMISO7816APDUTiming timing = new IFDSIMISO7816APDUTiming();
			Iso7816Card card = terminal.getVirtualCard(false);
			SCData data = IFDSIMMultiInterfaceTerminal.toSCData(command);

			timing.start();
			data = IFDSIMInvoker.invoke(card, SCData.class, "send", data);
			// Besides the card's command timings, the terminal and protocol values are passed on
			// so IFDSIMISO7816APDUTiming can drop implausible working times.
			timing.stop(
				IFDSIMInvoker.invoke(card, CommandTimings.class, "getCommandTimings"),
				IFDSIMInvoker.invoke(card, Integer.class, "getTerminal").intValue(),
				IFDSIMInvoker.invoke(card, Integer.class, "getProtocol").intValue()
			);
			return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(data));
		}
		catch (Exception x) {
			// IOExceptions pass through unchanged; any other exception, checked or unchecked, is
			// wrapped with the command in its message.
			throw (x instanceof IOException) ? (IOException)x : new IOException("failed to send APDU " + command, x);
		}
	}

	@Override
	protected PPS transmitRaw(PPS request) throws IOException {
		try {
			IFDSIMISO7816PPSTiming timing = new IFDSIMISO7816PPSTiming();
			Iso7816Card card = terminal.getVirtualCard(false);
			SCData data = IFDSIMMultiInterfaceTerminal.toSCData(request);
			PPS result = null;
			
			timing.start();
			IFDSIMInvoker.invoke(card, null, "pps", data);
			timing.stop(IFDSIMInvoker.invoke(card, CommandTimings.class, "getCommandTimings"));
			
			// The PPS answer is taken from the card's tpduout. The protocol it selects replaces
			// the one taken from the ATR and is then enabled on the card, which resetInternal had
			// left at protocol 0.
			result = new PPS(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(card.tpduout, SCData.class, "get")));
			currentProtocol = result.getProtocol();
			IFDSIMInvoker.invoke(card, null, "setProtocol", currentProtocol.getProtocolNumber());
			return result;
		}
		catch (RuntimeException rx) {
			throw new IOException("failed to send PPS " + request, rx);
		}
	}

	@Override
	@NotLogged
	protected ATR resetInternal() throws IOException {
		try {
			ATR result = null;
			Iso7816Card card = terminal.getVirtualCard(false);
			ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);

			// This IllegalStateException is turned into an IOException by the catch at the end.
			if (card == null)
				throw new IllegalStateException("terminal is not connected");

			// disable ISO-7816 protocol support in the card facade to handle all APDUs the card
			// sends after reset properly. the protocol will be enabled again as soon as it is
			// known and the ATR has been handled
			IFDSIMInvoker.invoke(card, null, "setProtocol", 0);
			
			// The divider is reset to 372 on every reset. Frequency and voltage are set only for
			// FULL_RESET, with clock multiplied by 1000, e.g. a clock of 3570 is passed as
			// 3570000.
			IFDSIMInvoker.invoke(card.settings, null, "setClockDivider", 372);
			if (resetMode == ResetMode.FULL_RESET) {
				IFDSIMInvoker.invoke(card.settings, null, "setFrequency", clock * 1000);
				IFDSIMInvoker.invoke(card.settings, null, "setVoltage", voltage);
			}
			
			switch (resetType) {
				case COLD_RESET:
					if (IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue()) {
						IFDSIMInvoker.invoke(card, null, "deactivate");
					}
					// InterruptedIOException is an IOException, so the RuntimeException handler
					// does not wrap it. The interrupt flag is restored first.
					if (coldResetDelay > 0) try {
						Thread.sleep(coldResetDelay);
					}
					catch (InterruptedException ix) {
						Thread.currentThread().interrupt();
						throw new InterruptedIOException("interrupted during cold reset delay");
					}
					// Only activation is timed; deactivation and the cold reset delay are
					// excluded.
					timing.start();
					IFDSIMInvoker.invoke(card, null, "activate");
					timing.stop(APDUSession.ResetType.COLD_RESET);
					break;
				case WARM_RESET:
					// A warm reset needs an active card, so a cold reset in RESET_ONLY mode is run
					// first by recursing through resetRaw. That inner run activates the card,
					// reads the ATR and enables its protocol without a PPS. The finally block
					// restores both fields even if the inner reset fails.
					if (!IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue()) {
						ResetMode origMode = resetMode;
						
						// card is not activated -> first perform a cold reset (but without PPS).
						resetMode = ResetMode.RESET_ONLY;
						resetType = ResetType.COLD_RESET;
						try {
							resetRaw();	// this will cause recursion of resetInternal
						}
						finally {
							resetMode = origMode;
							resetType = ResetType.WARM_RESET;
						}

						// reset the protocol and also restore other library internal states
						IFDSIMInvoker.invoke(card, null, "setProtocol", 0);
						IFDSIMInvoker.invoke(card.settings, null, "setClockDivider", 372);
						if (resetMode == ResetMode.FULL_RESET) {
							IFDSIMInvoker.invoke(card.settings, null, "setFrequency", clock * 1000);
							IFDSIMInvoker.invoke(card.settings, null, "setVoltage", voltage);
						}
					}
					timing.start();
					IFDSIMInvoker.invoke(card, null, "reset");
					timing.stop(APDUSession.ResetType.WARM_RESET);
					break;
				default:
					throw new IllegalStateException("unknown reset type: " + resetType.name());
			}
			result = new ATR(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(card, SCData.class, "getATR")));
			LogUtil.logTiming(result.getTiming());
			
			// The ATR's protocol is kept even when a PPS follows, because building the PPS request
			// below needs the ATR.
			currentProtocol = result.getProtocolAfterATR();
			
			switch (resetMode)
			{
				// With no PPS to negotiate, this is where the card's protocol is switched back on.
				case RESET_ONLY:
					// enable ISO-7816 protocol, because we don't send PPS
					IFDSIMInvoker.invoke(card, null, "setProtocol", currentProtocol.getProtocolNumber());
					break;
				case RESET_PLUS_PPS:
				case FULL_RESET:
					// send a PPS request with given protocol, clock divider and library options
					PPS request = new PPS(protocol, divider, result);
					transmit(request);
					break;
				// Any other mode leaves the card at protocol 0.
				default:
					break;
			}
			return result;
		}
		catch (RuntimeException rx) {
			// This also covers the IllegalStateExceptions for a missing card or an unknown reset
			// type.
			throw new IOException("failed to reset ISO-7816 virtual card", rx);
		}
	}
}
