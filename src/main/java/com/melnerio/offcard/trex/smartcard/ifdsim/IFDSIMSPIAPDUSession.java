/*
 * Session for IFDSIM virtual SPI cards, following the same reset shape as the PC/SC session. A
 * reset sets NAD on the card, handles resetMode and resetType, and reads the ATR only for its
 * timing before replacing the bytes with a fixed minimal ATR. Because the card reference in
 * resetInternal is null, every reset ends at the not-connected check and surfaces as IOException.
 * transmitRawIFDSIM returns null after an empty timing. The SPI frequency is pushed in by the
 * terminal after construction, PPS requests are logged according to unsupportedResetBehavior and
 * echoed back.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A session with an IFDSIMSPITerminal. Not yet implemented: no virtual card
 * is attached, so resets fail and transmissions return no response.
 */

public class IFDSIMSPIAPDUSession extends IFDSIMAPDUSession{

    /**
     * Set through setSPIFrequency from the terminal's Frequency setting, where -1 means not
     * configured; it holds 0 until that call.
     */
    private int SPIfrequency;

    public IFDSIMSPIAPDUSession(IFDSIMSPITerminal terminal, int lc) {
        super(terminal, lc);
    }

    @Override
    protected ATR resetInternal() throws IOException {

        try {
            ATR result = null;
            // card stays null, so the check below throws on every call and the catch at the end
            // turns that into IOException "failed to reset SPI virtual card".
            Object card = null;

            ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);

            if (card == null) // not yet implemented!
                throw new IllegalStateException("terminal is not connected");

            IFDSIMInvoker.invoke(card, null, "setNad",(short)0x21); // always sets NAD 0x21 on the virtual card

            // The branch body is empty, so a configured frequency does not change how the reset
            // proceeds.
            if (SPIfrequency != -1) {
                // not yet implemented!
            }

            // Unlike in the PC/SC session, FULL_RESET is accepted silently here; only
            // RESET_PLUS_PPS goes through unsupportedResetBehavior.
            switch (resetMode) {
                case RESET_ONLY:
                case FULL_RESET:
                    break;
                case RESET_PLUS_PPS:
                    switch (unsupportedResetBehavior) {
                        case IGNORE:
                            break;
                        case WARNING:
                            LogUtil.logWarning("reset mode " +
                                    resetMode.name() + " not supported.");
                            break;
                        case ERROR:
                            LogUtil.logError("reset mode " +
                                    resetMode.name() + " not supported.");
                            break;
                        default:
                            throw new IllegalStateException("unknown unsupported reset behavior: " +
                                    unsupportedResetBehavior.name());
                    }
                    break;
                default:
                    throw new IllegalStateException("unknown reset mode: " + resetMode.name());
            }

            switch (resetType) {
                case COLD_RESET: {
                    if (IFDSIMInvoker.invoke(card, Boolean.class, "isActivated"))
                        IFDSIMInvoker.invoke(card, null, "deactivate");
                    // An interrupt during the millisecond delay is caught and ignored, and the
                    // reset continues with activation.
                    if (coldResetDelay > 0) {
                        try {
                            Thread.sleep(coldResetDelay);
                        } catch (InterruptedException ix) {
                            // shouldn't happen
                        }
                    }
                    // cold reset: call activate and provide timing info
                    timing.start();
                    // There is a single activate attempt with no retry; a runtime failure becomes
                    // IOException.
                    IFDSIMInvoker.invoke(card, null, "activate");
                    timing.stop(ResetType.COLD_RESET);
                }
                break;
                case WARM_RESET: {
                    // warm reset: call reset and provide timing info
                    if (!IFDSIMInvoker.invoke(card, Boolean.class, "isActivated")) {
                        // card not active: do a plain cold reset first
                        final APDUSession.ResetMode origMode = resetMode;
                        // The nested resetRaw runs as a plain cold reset, and the finally block
                        // restores the caller's mode and sets the type back to WARM_RESET even if
                        // it throws.
                        resetMode = ResetMode.RESET_ONLY;
                        resetType = ResetType.COLD_RESET;
                        try {
                            resetRaw();
                        } finally {
                            resetMode = origMode;
                            resetType = ResetType.WARM_RESET;
                        }
                    }
                    timing.start();
                    IFDSIMInvoker.invoke(card, null, "reset");
                    timing.stop(ResetType.WARM_RESET);
                }
                break;
                default:
                    throw new IllegalStateException("unknown reset type: " + resetType.name());
            }

            final SCData atr = IFDSIMInvoker.invoke(card, SCData.class, "getATR");

            // reconstruct ATR from card
            result = new ATR(timing, IFDSIMMultiInterfaceTerminal.toByteArray(atr));
            // The timing is logged from the ATR built from the card's bytes, before those bytes
            // are replaced.
            LogUtil.logTiming(result.getTiming());

            // report a fixed minimal ATR (3B 00) with the measured timing
            result = new ATR(result.getTiming(),
                    (byte) 0x3B,
                    (byte)0x00
                    );

            return result;
        } catch (RuntimeException rx) {
            // Runtime failures, including the not-connected check, become IOException; an
            // IOException from the nested resetRaw passes through unchanged.
            throw new IOException("failed to reset SPI virtual card", rx);
        }
    }

    @Override
    protected APDUResponse transmitRawIFDSIM(APDUCommand command) throws IOException {
        try {
            // The timer is started and stopped back to back, so no transfer time is measured and
            // null is returned as the response.
            APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);

            timing.start();
            timing.stop();
            return null;
        } catch (Exception x) {
            throw (x instanceof IOException ? (IOException) x :
                    new IOException("failed to send APDU " + command, x));
        }
    }


    @Override
    protected ATR resetRaw() throws IOException {
        // Delegates to resetInternal, which is what lets the warm-reset fallback reuse the
        // cold-reset path.
        return resetInternal();
    }

    @Override
    protected PPS transmitRaw(PPS request) throws IOException {
        // No PPS is exchanged; depending on unsupportedResetBehavior the request is ignored,
        // warned about or logged as an error, and then echoed back.
        switch (unsupportedResetBehavior) {
            case IGNORE: break;
            case WARNING:
                LogUtil.logWarning("sending PPS not supported.");
                break;
            case ERROR:
                LogUtil.logError("sending PPS not supported.");
                break;
            default:
                throw new IllegalStateException("unknown unsupported reset behavior: " +
                        unsupportedResetBehavior.name());
        }
        return request;
    }

    /**
     * Called by IFDSIMSPITerminal.createSession right after the session is created, before any
     * reset.
     */
    public void setSPIFrequency(int frequency)
    {
        this.SPIfrequency=frequency;
    }

}
