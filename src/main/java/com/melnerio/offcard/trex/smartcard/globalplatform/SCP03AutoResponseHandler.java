package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.io.IOException;

/**
 * {@link AutoResponseHandler Auto response handler} for cleaning up the
 * {@link AbstractTransformer transformer} chain and other
 * {@link AutoResponseHandler auto response handlers} used for
 * SCP03.
 *
 */
@Immutable
public final class SCP03AutoResponseHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

    /**
     * Default constructor: Does nothing.
     */
    public SCP03AutoResponseHandler() {
    }

    /**
     * Remove all currently active SCP03 {@link AbstractTransformer
     * transformers} and
     * {@link AutoResponseHandler auto response handlers} on the specified
     * session.
     *
     * @param session The session on which SCP03 was initialized.
     * @param answerToReset The answer to reset returned after the connect.
     * @return The unchanged answer to reset.
     */
    @Override
    public ATR handleConnect(Session<APDUCommand, APDUResponse, ATR> session, ATR answerToReset) {
        // After connect, reset or disconnect the card has no secure channel any more, so the
        // off-card state is dropped. The ATR passes through unchanged.
        this.removeSCP03Handling(session);
        return answerToReset;
    }

    /**
     * Remove all currently active SCP03 {@link AbstractTransformer
     * transformers} and
     * {@link AutoResponseHandler auto response handlers} on the specified
     * session.
     *
     * @param session The session on which SCP03 was initialized.
     */
    @Override
    public void handleDisconnect(Session<APDUCommand, APDUResponse, ATR> session) {
        this.removeSCP03Handling(session);
    }

    /**
     * Remove all currently active SCP03 {@link AbstractTransformer
     * transformers} and
     * {@link AutoResponseHandler auto response handlers} on the specified
     * session.
     *
     * @param session The session on which SCP03 was initialized.
     * @param answerToReset The answer to reset returned after the reset.
     * @return The unchanged answer to reset.
     */
    @Override
    public ATR handleReset(Session<APDUCommand, APDUResponse, ATR> session, ATR answerToReset) {
        this.removeSCP03Handling(session);
        return answerToReset;
    }

    /**
     * Remove all currently active SCP03 {@link AbstractTransformer
     * transformers} and
     * {@link AutoResponseHandler auto response handlers} if an error is
     * reported or reset any SCP03 command chaining states.
     *
     * @param originalCommand The command <em>prior</em> to {@link AbstractTransformer transform}ation (never {@code null}).
     * @param transformedCommand The command <em>after</em> all {@link AbstractTransformer transform}ations were performed (never {@code null}).
     * @param originalResponse The most recent response <em>prior</em> to {@link AbstractTransformer transform}ation (may be {@code null}).
     * @param transformedResponse The most recent response <em>after</em> all {@link AbstractTransformer transform}ations were performed (may be {@code null}).
     * @return The original response if present, otherwise the transformed
     * response.
     */
    @Override
    public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand originalCommand, APDUCommand transformedCommand, APDUResponse originalResponse, APDUResponse transformedResponse) {
        // The untransformed response is preferred, so status checks see the card's status word as
        // received.
        APDUResponse response = originalResponse != null? originalResponse: transformedResponse;
        boolean closeSecureChannel = false;

        // Check response status
        if (response.getSW() != (short) 0x9000 && response.getSW1() != 0x61 && response.getSW1() != 0x6c) {
            this.resetSCP03ChainingState(session);
        }

        // Check whether to close secure channel
        if (response.getSW() == 0x6982) {
            closeSecureChannel = true;
        } else if (!transformedCommand.hasSecureMessaging() && transformedCommand.isInterindustry() && transformedCommand.getINS() == (byte) 0xa4) {
            if (response.getSW() == (short) 0x9000 || response.getSW1() == 0x61 || response.getSW1() == 0x6c) {
                // Successful plain interindustry SELECT -> Close secure channel
                closeSecureChannel = true;
            }
        }
        if (closeSecureChannel) {
            this.removeSCP03Handling(session);
        }

        // Done
        return response;
    }

    /**
     * Remove all currently active SCP03 {@link AbstractTransformer
     * transformers} and
     * {@link AutoResponseHandler auto response handlers} if an exception was
     * thrown.
     *
     * @param action The action during which the exception occurred.
     * @param originalCommand The command to execute <em>prior</em> to {@link AbstractTransformer transform}ation (may be {@code null}).
     * @param transformedCommand The command to execute <em>after</em> all {@link AbstractTransformer transform}ations were performed (may be {@code null}).
     * @param iox The I/O exception.
     * @param rx The runtime exception thrown or {@code null} if none.
     * @return The result of the superclass handling.
     * @throws IOException In case an I/O error occurred.
     */
    @Override
    public Object handleException(Session<APDUCommand, APDUResponse, ATR> session, AutoResponseHandler.Action action, APDUCommand originalCommand, APDUCommand transformedCommand, IOException iox, RuntimeException rx) throws IOException {
        // Cleanup happens before delegating, so it takes effect even if the superclass rethrows.
        this.removeSCP03Handling(session);
        return super.handleException(session, action, originalCommand, transformedCommand, iox, rx);
    }

    /**
     * Remove all currently active SCP03 {@link AbstractTransformer
     * transformers} and
     * {@link AutoResponseHandler auto response handlers} on the specified
     * session.
     *
     * @param session The session on which SCP03 was initialized.
     */
    private void removeSCP03Handling(Session<APDUCommand, APDUResponse, ATR> session) {
        // Must run before removal. It looks the transformers up on the session and would find none
        // afterwards.
        this.resetSCP03ChainingState(session);
        session.removeCommandTransformers(SCP03MACTransformer.class);
        session.removeCommandTransformers(SCP03EncryptTransformer.class);
        session.removeResponseTransformers(SCP03MACResponseTransformer.class);
        session.removeResponseTransformers(SCP03EncryptResponseTransformer.class);
        // The handler removes itself last. Later connects, resets or responses do not trigger it
        // again.
        session.removeAutoResponseHandler(this);
    }

    /**
     * Reset all SCP03 encryption and C-MAC chaining states on the specified
     * session.
     *
     * @param session the session on which SCP03 was initialized.
     */
    private void resetSCP03ChainingState(Session<APDUCommand, APDUResponse, ATR> session) {
        // Either transformer may already be absent, for example after a previous cleanup.
        SCP03MACTransformer macTrafo = session.getCommandTransformer(SCP03MACTransformer.class);
        if (macTrafo != null) {
            macTrafo.resetCommandChaining();
        }
        SCP03EncryptTransformer encTrafo = session.getCommandTransformer(SCP03EncryptTransformer.class);
        if (encTrafo != null) {
            encTrafo.resetCommandChaining();
        }
    }

}
