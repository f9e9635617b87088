/*
 * Drives a virtual SWP card through the IFDSIM API for APDU exchange and card reset. Transmission
 * converts each command to SCData, calls "send" reflectively through IFDSIMInvoker and wraps the
 * returned bytes with microsecond timing. A reset registers two services and pushes the four
 * timeout fields into the card settings. It then reports any unsupported reset mode as
 * unsupportedResetBehavior says, performs a cold or warm reset and reads the ATR. configure
 * replaces the four timeouts and timeoutPacket, so it has to run before a reset for configured
 * values to reach the card.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.ifdsim.api.SwpCardSettings;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * IFDSIM APDUSession class (based on {@link com.melnerio.ifdsim.api.SwpCard}).
 *
 * The reset behavior of IFDSIMAPDUGateSession is configurable while the exchange of APDUs is
 * always the same.<br/>
 *
 * The following reset modes are not supported:<br/>
 * {@link IFDSIMAPDUGateSession.ResetMode#RESET_PLUS_PPS}<br/>
 * {@link IFDSIMAPDUGateSession.ResetMode#FULL_RESET}<br/>
 *
 * Both reset types are supported:<br/>
 * {@link IFDSIMAPDUGateSession.ResetType#COLD_RESET}<br/>
 * {@link IFDSIMAPDUGateSession.ResetType#WARM_RESET}<br/>
 */
public class IFDSIMAPDUGateSession extends IFDSIMAPDUSession<SwpCard, IFDSIMAPDUGateTerminal> implements Configurable {
    
    /**
     * Copied into SwpCardSettings.ackTimeout before and after every reset; configure overwrites it
     * from "AcknowledgeTimeout", keeping 5000 when the key is absent.
     */
    int ackTimeout = 5000;

    int cceCmdResponseTimeout = 5000;

    int connectionTimeout = 5000;

    /**
     * Unlike the other three timeouts, this one defaults to 500 both here and in configure.
     */
    int cceActivationTimeout = 500;


    /**
     * Creates an IFDSIMAPDUGateSession. Called by the IFDSIMAPDUGateTerminal.
     *
     * @param terminal the IFDSIMAPDUGateTerminal to use
     * @param lc the session's logical channel index
     */
    public IFDSIMAPDUGateSession(IFDSIMAPDUGateTerminal terminal, @LogFormat(prefix="logical_channel=") int lc) {
        super(terminal, lc);
    }

    @Override
    protected ATR resetRaw() throws IOException {
        // Delegates entirely to resetInternal, so the nested resetRaw call in the warm-reset
        // branch re-enters resetInternal with the temporarily changed mode and type.
        return resetInternal();
    }

    @Override
    @NotLogged
    protected APDUResponse transmitRawIFDSIM(APDUCommand command) throws IOException {
        try {
            APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);

            // Passing false never creates a card here; the card is expected to exist from
            // connectRaw.
            SwpCard card = terminal.getVirtualCard(false);

            SCData data = IFDSIMMultiInterfaceTerminal.toSCData(command);

            // Timing brackets only the send call, not the SCData conversions before and after it.
            timing.start();
            data = IFDSIMInvoker.invoke(card, SCData.class,
                "send", data);
            timing.stop();

            return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(data));
        } catch (Exception x) {
            // IOExceptions pass through unchanged; any other exception, including runtime failures
            // of the invoker, is wrapped with the command text in the message.
            throw (x instanceof IOException) ? (IOException) x : new IOException("failed to send APDU " + command, x);
        }
    }

    @Override
    protected PPS transmitRaw(PPS request) {
        // PPS can never be sent; this switch only decides whether the attempt is silent, a warning
        // or an error.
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
                throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
        }

        // The request is echoed back unchanged, so callers see the proposed parameters as if they
        // had been accepted.
        return request;
    }

    /**
     * Resets the card. Modifies the card's ATR bytes.
     *
     * @return the new ATR
     * @throws IOException if a communication error occurs
     */
    @Override
    @NotLogged
    protected ATR resetInternal() throws IOException {
        try {
            ATR result = null;
            SwpCard card = terminal.getVirtualCard(false);

            ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);

            // getVirtualCard(false) yields null until a connect has created the card.
            if (card == null) {
                throw new IllegalStateException("terminal is not connected");
            }

            card.registerService(2, "41");
            card.registerService(1, "41");
            SwpCardSettings settings = card.getSettings();
            settings.ackTimeout = ackTimeout;
            settings.cceCmdResponseTimeout = cceCmdResponseTimeout;
            settings.connectionTimeout = connectionTimeout;
            settings.cceActivationTimeout = cceActivationTimeout;
            // The settings are applied before the reset switches below, so activation and warm
            // reset already run with the configured timeouts.
            card.setSettings(settings);

            // PPS cannot be sent, so RESET_PLUS_PPS and FULL_RESET are reported as unsupported
            // and otherwise handled like RESET_ONLY.
            switch (resetMode) {
                case RESET_ONLY:
                    // Perform reset, as configured for resetType
                    break;
                case RESET_PLUS_PPS:
                    // No difference to resetMode RESET_ONLY -- as PPS cannot be sent
                    // No break
                case FULL_RESET:
                    // No difference to resetMode RESET_ONLY -- as PPS cannot be sent
                    switch (unsupportedResetBehavior) {
                        case IGNORE:
                            break;
                        case WARNING:
                            LogUtil.logWarning("reset mode " + resetMode.name() + " not supported.");
                            break;
                        case ERROR:
                            LogUtil.logError("reset mode " + resetMode.name() + " not supported.");
                            break;
                        default:
                            throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
                    }
                    break;
                default:
                    throw new IllegalStateException("unknown reset mode: " + resetMode.name());
            }

            switch (resetType) {
                case COLD_RESET:

                    // Deactivates only an active card, so a cold reset on a card that is already
                    // off goes straight to the delay and activation.
                    if (IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue()) {
                        IFDSIMInvoker.invoke(card, null, "deactivate");
                    }
                    // wait some time if desired
                    if (coldResetDelay > 0) {
                        try {
                            // Thread.sleep takes milliseconds; if interrupted, the wait ends early
                            // and the reset continues.
                            Thread.sleep(coldResetDelay);
                        }
                        catch (InterruptedException ix) {
                            // Nothing to be done
                        }
                    }

                    // Started after the optional delay, so the delay is not counted in the ATR
                    // timing.
                    timing.start();

                    // Retry activation once if the first attempt fails
                    try {
                        IFDSIMInvoker.invoke(card, null, "activate");
                    } catch (RuntimeException rx) {
                        // The second attempt is not guarded; if it also throws, the
                        // RuntimeException becomes the IOException raised at the end.
                        IFDSIMInvoker.invoke(card, null, "activate");
                    }

                    timing.stop(ResetType.COLD_RESET);

                    break;
                case WARM_RESET: {
                    // A warm reset needs an active card; an inactive one is first brought up by a
                    // full nested cold reset.
                    if (!IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue()) {
                        // Perform recursive COLD_RESET once
                        ResetMode origMode = resetMode;
                        // RESET_ONLY keeps the nested call from reporting an unsupported mode a
                        // second time, and COLD_RESET sends it down the cold branch; its own ATR
                        // is discarded.
                        resetMode = ResetMode.RESET_ONLY;
                        resetType = ResetType.COLD_RESET;
                        try {
                            resetRaw();
                        } finally {
                            resetMode = origMode;
                            // The finally block restores WARM_RESET and the original mode even
                            // when the nested cold reset throws.
                            resetType = ResetType.WARM_RESET;
                        }
                    }
                    // Timing covers only the "reset" call, not any nested cold reset before it.
                    timing.start();
                    IFDSIMInvoker.invoke(card, null, "reset");
                    timing.stop(ResetType.WARM_RESET);
                    break;
                }
                default:
                    throw new IllegalStateException("unknown reset type: " + resetType.name());
            }

            // The ATR is read from the card after the reset and paired with the timing of the
            // reset step.
            result = new ATR(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(card, SCData.class, "getATR")));

            LogUtil.logTiming(result.getTiming());

            // The timeouts are written to the card settings a second time after the reset, so they
            // hold the configured values when this method returns.
            settings = card.getSettings();
            settings.ackTimeout = ackTimeout;
            settings.cceCmdResponseTimeout = cceCmdResponseTimeout;
            settings.connectionTimeout = connectionTimeout;
            settings.cceActivationTimeout = cceActivationTimeout;
            card.setSettings(settings);

            return result;
        } catch (RuntimeException rx) {
            // Only RuntimeExceptions are wrapped here; an IOException from getVirtualCard or the
            // nested reset propagates as is.
            throw new IOException("failed to reset PC/SC virtual card", rx);
        }
    }

    @Override
    @NotLogged
    public void configure(ConfigSection mySection, Configuration allConfig) {
        // Looked up by this section's own name; every missing key falls back to the same default
        // as the field initializer.
        ConfigSection subTypeSection = allConfig.getSection(mySection.getName());
        ackTimeout = subTypeSection.getValue("AcknowledgeTimeout", 5000);
        cceCmdResponseTimeout = subTypeSection.getValue("CceCmdResponseTimeout", 5000);
        timeoutPacket = cceCmdResponseTimeout; // transmit timeout follows the CCE command response timeout
        connectionTimeout = subTypeSection.getValue("ConnectionTimeout", 5000);
        cceActivationTimeout = subTypeSection.getValue("CceActivationTimeout", 500);
    }
}
