package com.melnerio.offcard.trex.core.data;

import java.io.IOException;

/**
 * An auto-responder that handles internal events, responses, and exceptions without user interaction.
 * 
 * @param <S> The session class used by the library
 * @param <C> The type of commands passed to the autoresponse handler
 * @param <R> The type of responses processed by the autoresponse handler
 * @param <I> The format of the initial response given in reply to protocol-specific session open/close/reset actions
 * 
 * @see AutoResponseHandlerX
 * @see AutoResponseHandlerXX
 * @see AbstractAutoResponseHandler
 */
public interface AutoResponseHandler<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I>
		extends Cloneable
{
	/**
	 * Action that triggered an auto-response: open, close, reset, transceive data.
	 * 
	 * @see AutoResponseHandler#handleException(Session, Action, DataUnit, IOException, RuntimeException)
	 */
	enum Action
	{
		/** Open (connect) */
		CONNECT
		{
			// Each constant with a body is an instance of its own anonymous subclass of Action.
			// getClass() on a constant is therefore not Action.class; use getDeclaringClass()
			// where the enum type is needed.
			@Override
			public String
					toString()
			{
				// toString only changes how the constant is displayed. name() still returns
				// CONNECT and valueOf accepts only the uppercase names, so valueOf applied to a
				// toString result throws IllegalArgumentException.
				return "connect";
			}
		},

		/** Close (disconnect) */
		DISCONNECT
		{
			@Override
			public String
					toString()
			{
				return "disconnect";
			}
		},

		/** Reset signal */
		RESET
		{
			@Override
			public String
					toString()
			{
				return "reset";
			}
		},

		/** Command transceive */
		TRANSMIT
		{
			@Override
			public String
					toString()
			{
				return "transmit";
			}
		}
	}

	/**
	 * Provides a response in reply to an event that opened the session.
	 * 
	 * @param session The session that triggered an auto response
	 * @param response Initial response to use
	 * @return The connect handler's response
	 * @throws IOException If an exception occurred during the operation
	 */
	I handleConnect(S session, I response) throws IOException;

	/**
	 * Called when the communication with the device was terminated.
	 * 
	 * @param session The session that triggered an auto response
	 * @throws IOException If an exception occurred during the operation
	 */
	void handleDisconnect(S session) throws IOException;

	/**
	 * Provides a response in reply to a reset of the session.
	 * 
	 * @param session The session that triggered an auto response
	 * @param response Initial response to use
	 * @return The reset handler's response
	 * @throws IOException If an exception occurred during the operation
	 */
	I handleReset(S session, I response) throws IOException;

	/**
	 * Provides a response in response to the given command, or replaces the current response if the current session has
	 * been configured to use a transformer.
	 * 
	 * @param session The session that triggered an auto response
	 * @param transformedCommand Command for which a response should be generated. This command may have been
	 *            transformed if the current session has been configured to use a transformer.
	 * @param response Initial response to use
	 * @return The response handler's response
	 * @throws IOException If an exception occurred during the operation
	 */
	R handleResponse(S session, C transformedCommand, R response) throws IOException;

	/**
	 * Handles an {@code IOException} or a {@code RuntimeException} if one occurs.
	 * 
	 * @param session The session that triggered an auto response
	 * @param action Action triggering the call (open, close, reset, or transceive data)
	 * @param transformedCommand Command for which a response should be generated. This command may have been
	 *            transformed if the current session has been configured to use a transformer.
	 * @param iox IOException that occurred, or {@code null} if none. Exactly one of {@code iox} and {@code rx} is
	 *            non-{@code null}.
	 * @param rx RuntimeException that occurred, or {@code null} if none. Exactly one of {@code iox} and {@code rx} is
	 *            non-{@code null}.
	 * @return If an exception handler does not throw, the result is taken as the current operation's response. Its
	 *         type depends on the action argument.
	 * @throws IOException If the exception is to be passed on to the caller
	 */
	Object handleException(S session, Action action, C transformedCommand, IOException iox, RuntimeException rx)
			throws IOException;

	/**
	 * Creates a copy of the current autoresponse handler. Returning {@code this} indicates that the current
	 * autoresponse handler is immutable.
	 * 
	 * @return A copy of the current autoresponse handler, or its own reference
	 */
	AutoResponseHandler<S, C, R, I> clone();

	/**
	 * Compares the current autoresponse handler with another object.
	 * 
	 * @param obj The object to compare with the current autoresponse handler
	 * @return The result of comparing the current autoresponse handler with another object
 	 */
	@Override
	boolean equals(Object obj);
}
