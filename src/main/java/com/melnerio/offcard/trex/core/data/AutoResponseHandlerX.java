package com.melnerio.offcard.trex.core.data;

import java.io.IOException;

/**
 * An auto-responder that handles internal events, responses, and exceptions without user interaction, and that
 * receives both the original and the transformed command.
 *
 * @param <S> The session class used by the library
 * @param <C> The type of commands passed to the autoresponse handler
 * @param <R> The type of responses processed by the autoresponse handler
 * @param <I> The format of the initial response given in reply to protocol-specific session open/close/reset actions
 *
 * @see AutoResponseHandler
 * @see AutoResponseHandlerXX
 */
public interface AutoResponseHandlerX<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I>
    extends AutoResponseHandler<S, C, R, I>
{
    /**
     * Provides a response in response to the given command, or replaces the current response if the current session has
     * been configured to use a transformer.
     *
     * @param session The session that triggered an autoresponse request
     * @param transformedCommand Command for which an autoresponse should be generated. This command may have been
     *            transformed if the current session has been configured to use a transformer.
     * @param response Initial response to use
     * @return The response handler's response
     * @throws IOException If an exception occurred during the operation
     *
     * @deprecated Use {@link #handleResponse(Session, DataUnit, DataUnit, Response)}
     */
    @Override
    @Deprecated
    R handleResponse(S session, C transformedCommand, R response) throws IOException;

    /**
     * Handles an {@code IOException} or a {@code RuntimeException} if one occurs.
     *
     * @param session The session that triggered an autoresponse request
     * @param action Action triggering the call (open, close, reset, or transceive data)
     * @param transformedCommand Command for which an autoresponse should be generated. This command may have been
     *            transformed if the current session has been configured to use a transformer.
     * @param iox IOException that occurred, or {@code null} if none. Exactly one of {@code iox}
     *            and {@code rx} is non-{@code null}.
     * @param rx RuntimeException that occurred, or {@code null} if none. Exactly one of {@code iox}
     *            and {@code rx} is non-{@code null}.
     * @return The handler's result for the current operation
     * @throws IOException If the exception is to be passed on to the caller
     *
     * @deprecated Use {@link #handleException(Session, Action, DataUnit, DataUnit, IOException, RuntimeException)}
     */
    @Override
    @Deprecated
    Object handleException(S session, Action action, C transformedCommand, IOException iox, RuntimeException rx)
        throws IOException;

    /**
     * Provides a response in response to the given command, or replaces the current response if the current session has
     * been configured to use a transformer.
     *
     * @param session The session that triggered an autoresponse request
     * @param originalCommand Original command for which an autoresponse should be generated
     * @param transformedCommand {@code originalCommand} transformed by the current session's transformer
     * @param response Initial response to use
     * @return The response handler's response
     * @throws IOException If an exception occurred during the operation
     */
    R handleResponse(S session, C originalCommand, C transformedCommand, R response) throws IOException;

    /**
     * Handles an {@code IOException} or a {@code RuntimeException} if one occurs.
     *
     * @param session The session that triggered an autoresponse request
     * @param action Action triggering the call (open, close, reset, or transceive data)
     * @param originalCommand Original command for which an autoresponse should be generated
     * @param transformedCommand {@code originalCommand} transformed by the current session's transformer
     * @param iox IOException that occurred, or {@code null} if none. Exactly one of {@code iox}
     *            and {@code rx} is non-{@code null}.
     * @param rx RuntimeException that occurred, or {@code null} if none. Exactly one of {@code iox}
     *            and {@code rx} is non-{@code null}.
     * @return The handler's result for the current operation
     * @throws IOException If the exception is to be passed on to the caller
     */
    Object handleException(S session, Action action, C originalCommand, C transformedCommand, IOException iox,
        RuntimeException rx) throws IOException;
}
