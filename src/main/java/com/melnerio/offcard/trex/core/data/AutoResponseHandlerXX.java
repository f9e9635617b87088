package com.melnerio.offcard.trex.core.data;

import java.io.IOException;

/**
 * An auto-responder that handles internal events, responses, and exceptions without user interaction, and that
 * receives both the original and the transformed response.
 *
 * @param <S> The session class used by the library
 * @param <C> The type of commands passed to the autoresponse handler
 * @param <R> The type of responses processed by the autoresponse handler
 * @param <I> The format of the initial response given in reply to protocol-specific session open/close/reset actions
 *
 * @see AutoResponseHandler
 * @see AutoResponseHandlerX
 */
public interface AutoResponseHandlerXX<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I>
    extends AutoResponseHandlerX<S, C, R, I>
{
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
     *
     * @deprecated Use {@link #handleResponse(Session, DataUnit, DataUnit, Response, Response)}
     */
    @Override
    @Deprecated
    R handleResponse(S session, C originalCommand, C transformedCommand, R response) throws IOException;

    /**
     * Provides a response in response to the given command, or replaces the current response if the current session has
     * been configured to use a transformer.
     *
     * @param session The session that triggered an autoresponse request
     * @param originalCommand Original command for which an autoresponse should be generated
     * @param transformedCommand {@code originalCommand} transformed by the current session's transformer
     * @param originalResponse Original response (can be {@code null})
     * @param transformedResponse Transformed response
     * @return The response handler's response
     *
     * @throws IOException If an exception occurred during the operation
     */
    R handleResponse(S session, C originalCommand, C transformedCommand, R originalResponse, R transformedResponse)
        throws IOException;
}
