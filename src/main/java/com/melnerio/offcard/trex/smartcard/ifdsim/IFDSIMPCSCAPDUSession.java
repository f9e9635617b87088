/*
 * Drives an IFDSIM virtual PC/SC card through reflective calls on the terminal's current Card. A
 * cold reset deactivates and then activates the card, a warm reset calls reset, and both end by
 * reading the card's ATR. APDUs are converted to SCData, sent, and converted back. resetRaw
 * delegates to resetInternal, so a warm reset on an inactive card re-enters resetRaw as a cold
 * reset, with the inherited resetMode and resetType fields temporarily swapped. PPS exchange and
 * every reset mode other than RESET_ONLY are only reported according to unsupportedResetBehavior,
 * and runtime failures surface as IOException.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A session with an IFDSIMPCSCTerminal, i.e. an IFDSIM simulation of physical
 * PC/SC smart card. This variant allows to communicate with IFDSIM virtual cards.
 * The {@link com.melnerio.ifdsim.api.Card} interface is used to transfer
 * APDUs to the device and to reset the device (via
 * methods activate/deactivate/reset).
 */
public class IFDSIMPCSCAPDUSession extends IFDSIMAPDUSession<Card, IFDSIMPCSCTerminal> {

    /**
     * Creates a new instance managed by {@code terminal}.
     *
     * @param terminal the managing terminal
     * @param lc the logical channel number to use, passed by the managing terminal
     */
    public IFDSIMPCSCAPDUSession(IFDSIMPCSCTerminal terminal, @LogFormat(prefix = "logical_channel=") int lc) {
        // The logical channel number goes to the base session unchanged; this class declares no
        // fields of its own.
        super(terminal, lc);
    }

    @Override
    protected ATR resetRaw() throws IOException {
        // Raw and internal resets share one implementation, so the warm-reset fallback, which
        // calls resetRaw, lands back in resetInternal.
        return resetInternal();
    }

    @NotLogged
    @Override
    protected APDUResponse transmitRawIFDSIM(APDUCommand command) throws IOException {
        // Any exception, including a runtime failure from the reflective invoke, leaves as an
        // IOException; an IOException passes through unchanged.
        try {
            // use APDUTiming to exclude time needed to convert APDUs to SCData and back
            APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
            // The card is fetched from the terminal on every transmit rather than kept in the
            // session.
            Card card = terminal.getVirtualCard(false);

            SCData data = IFDSIMMultiInterfaceTerminal.toSCData(command);
            // Timing brackets only the send call, so the SCData conversions before and after it
            // are not counted in the measured microseconds.
            timing.start();
            data = IFDSIMInvoker.invoke(card, SCData.class, "send", data);
            timing.stop();

            // The response bytes come from the SCData returned by send, converted back with the
            // same helper class used for the command.
            return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(data));
        } catch (Exception x) {
            throw (x instanceof IOException ? (IOException) x :
                    new IOException("failed to send APDU " + command, x));
        }
    }


    @Override
    protected PPS transmitRaw(PPS request) {
        // No PPS reaches the virtual card; the switch only decides whether the request is accepted
        // silently, with a warning or with an error log, and an unlisted enum value throws.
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
        // The request object is returned as the response, so callers see the PPS as if the card
        // had echoed it unchanged.
        return request;
    }

    @NotLogged
    @Override
    protected ATR resetInternal() throws IOException {
        try {
            ATR result = null;
            Card card = terminal.getVirtualCard(false);
            ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);

            // A null card means the terminal is not connected; the IllegalStateException is caught
            // below and rethrown as IOException.
            if (card == null)
                throw new IllegalStateException("terminal is not connected");

            // This switch only logs, and the reset steps below are the same for every mode because
            // RESET_PLUS_PPS and FULL_RESET are not emulated.
            switch (resetMode) {
                case RESET_ONLY:
                    break;
                case RESET_PLUS_PPS:
                case FULL_RESET:
                    switch (unsupportedResetBehavior) {
                        case IGNORE: break;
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
                    // Deactivating first makes the later activate a full power cycle; a card that
                    // is already inactive goes straight to the delay.
                    if (IFDSIMInvoker.invoke(card, Boolean.class, "isActivated"))
                        IFDSIMInvoker.invoke(card, null, "deactivate");
                    // coldResetDelay is passed to Thread.sleep, so it is in milliseconds, and zero
                    // or a negative value skips the pause. An interrupt restores the thread's
                    // interrupt flag and aborts with InterruptedIOException, which is not a
                    // RuntimeException and so escapes the wrapper at the end of the method.
                    if (coldResetDelay > 0) {
                        try {
                            Thread.sleep(coldResetDelay);
                        } catch (InterruptedException ix) {
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("interrupted during cold reset delay");
                        }
                    }
                    // cold reset: call activate and provide timing info
                    timing.start();
                    try {
                        // Only a RuntimeException from the first activate triggers a second
                        // attempt. If the retry also fails, that failure propagates and becomes an
                        // IOException, and the running timing then spans both attempts.
                        IFDSIMInvoker.invoke(card, null, "activate");
                    }
                    // retry once if the first activation fails
                    catch (RuntimeException rx) {
                        IFDSIMInvoker.invoke(card, null, "activate");
                    }
                    timing.stop(ResetType.COLD_RESET);
                }
                break;
                case WARM_RESET: {
                    // warm reset: call reset and provide timing info
                    if (!IFDSIMInvoker.invoke(card, Boolean.class, "isActivated")) {
                        // card not active: do a plain cold reset first
                        final APDUSession.ResetMode origMode = resetMode;
                        // The swapped fields send the nested resetRaw down the COLD_RESET and
                        // RESET_ONLY path, so the mode is not logged twice. The finally block
                        // restores them even if the cold reset throws, and it can set resetType
                        // back to WARM_RESET because that was its value on entry here.
                        resetMode = ResetMode.RESET_ONLY;
                        resetType = ResetType.COLD_RESET;
                        try {
                            resetRaw();
                        } finally {
                            resetMode = origMode;
                            resetType = ResetType.WARM_RESET;
                        }
                    }
                    // Timing starts only after any fallback cold reset, so it measures just the
                    // reset call.
                    timing.start();
                    IFDSIMInvoker.invoke(card, null, "reset");
                    timing.stop(ResetType.WARM_RESET);
                }
                break;
                default:
                    throw new IllegalStateException("unknown reset type: " + resetType.name());
            }

            // The ATR is read after either reset type, so both paths return the bytes the virtual
            // card itself reports.
            final SCData atr = IFDSIMInvoker.invoke(card, SCData.class, "getATR");

            // reconstruct ATR from card
            result = new ATR(timing, IFDSIMMultiInterfaceTerminal.toByteArray(atr));
            LogUtil.logTiming(result.getTiming());
            // The protocol announced by the ATR becomes the session's current protocol, since no
            // PPS is exchanged that could change it.
            currentProtocol = result.getProtocolAfterATR();

            return result;
        } catch (RuntimeException rx) {
            // Only runtime failures are wrapped here; IOExceptions from the nested resetRaw or
            // from the interrupted delay keep their own type and message.
            throw new IOException("failed to reset PC/SC virtual card", rx);
        }
    }
}
