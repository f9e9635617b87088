package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;

import java.io.IOException;

/**
 * Base class for autoresponse handlers. Provides easy access to the test context and configuration for autoresponse
 * script functions.
 * 
 * @param <S> The session class used by the library
 * @param <C> The type of commands passed to the autoresponse handler
 * @param <R> The type of responses processed by the autoresponse handler
 * @param <I> The format of the initial response given in reply to protocol-specific session open/close/reset actions
 * 
 */
public abstract class AbstractAutoResponseHandler<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I>
        implements AutoResponseHandlerXX<S, C, R, I>
{
	/**
	 * Protected constructor for subclasses.
	 */
	protected AbstractAutoResponseHandler()
	{
		// nothing to do
	}

	/**
	 * Returns the test context for the currently executing test run.
	 * 
	 * @return The test context
	 */
	protected final TestContext getTestContext()
	{
		// The run is looked up on every call instead of being stored in the handler. A handler
		// instance reused across test runs therefore always sees the run that is current when it
		// is called.
		return TRex.getCurrentTestRun().getContext();
	}

	/**
	 * Returns the configuration for the currently executing test run.
	 * 
	 * @return The configuration
	 */
	protected final Configuration getConfiguration()
	{
		// This is looked up on every call for the same reason as getTestContext; the handler
		// stores no configuration.
		return TRex.getCurrentTestRun().getConfiguration();
	}

	/**
	 * No-op implementation of {@link AutoResponseHandler#handleConnect(Session, Object)}.
	 * 
	 * @param session Ignored
	 * @param initialResponse Returned as the handler's response
	 * @return <code>initialResponse</code> as received
	 * @throws IOException Never thrown
	 * @see com.melnerio.offcard.trex.core.data.AutoResponseHandler#handleConnect(com.melnerio.offcard.trex.core.data.Session, java.lang.Object)
	 */
	@Override
	public I handleConnect(S session, I initialResponse) throws IOException
	{
		return initialResponse;
	}

	/**
	 * No-op implementation of {@link AutoResponseHandler#handleDisconnect(Session)}.
	 * 
	 * @param session Ignored
	 * @see com.melnerio.offcard.trex.core.data.AutoResponseHandler#handleDisconnect(com.melnerio.offcard.trex.core.data.Session)
	 */
	@Override
	public void handleDisconnect(S session) throws IOException
	{
		// nothing to do
	}

	/**
	 * No-op implementation of {@link AutoResponseHandler#handleReset(Session, Object)}.
	 * 
	 * @param session Ignored
	 * @param initialResponse Returned as the handler's response
	 * @return <code>initialResponse</code> as received
	 * @throws IOException Never thrown
	 * @see com.melnerio.offcard.trex.core.data.AutoResponseHandler#handleReset(com.melnerio.offcard.trex.core.data.Session, java.lang.Object)
	 */
	@Override
	public I handleReset(S session, I initialResponse) throws IOException
	{
		return initialResponse;
	}

	/**
	 * No-op implementation of {@link AutoResponseHandler#handleResponse(Session, DataUnit, Response)}.
	 * 
	 * @param session Ignored
	 * @param originalCommand Ignored regardless of whether it was transformed
	 * @param originalResponse Returned as the autoresponse handler's response
	 * @return <code>originalResponse</code> as received
	 * @throws IOException Never thrown
	 * @see com.melnerio.offcard.trex.core.data.AutoResponseHandler#handleResponse(com.melnerio.offcard.trex.core.data.Session, com.melnerio.offcard.trex.core.data.DataUnit, com.melnerio.offcard.trex.core.data.Response)
	 */
	@Override
	@Deprecated
	public R handleResponse(S session, C originalCommand, R originalResponse) throws IOException
	{
		return originalResponse;
	}

	/**
	 * Implementation of {@link AutoResponseHandlerX#handleResponse(Session, DataUnit, DataUnit, Response)}.
	 * Delegates to {@link #handleResponse(Session, DataUnit, Response)} with the transformed command.
	 * 
	 * @param session Passed on
	 * @param originalCommand Ignored
	 * @param transformedCommand Passed on as the command
	 * @param response Passed on as the response
	 * @return The result of the delegated call
	 * @throws IOException If the delegated call throws it
	 * @see com.melnerio.offcard.trex.core.data.AutoResponseHandlerX#handleResponse(com.melnerio.offcard.trex.core.data.Session, com.melnerio.offcard.trex.core.data.DataUnit, com.melnerio.offcard.trex.core.data.DataUnit, com.melnerio.offcard.trex.core.data.Response)
	 */
	@Override
	@Deprecated
	public R handleResponse(S session, C originalCommand, C transformedCommand, R response) throws IOException
	{
		// Only the transformed command reaches the three-argument method, and the original command
		// is dropped here. A subclass that overrides only the deprecated three-argument method is
		// therefore still reached from the five-argument entry point through this chain.
		return handleResponse(session, transformedCommand, response);
	}

	/**
	 * Implementation of
	 * {@link AutoResponseHandlerXX#handleResponse(Session, DataUnit, DataUnit, Response, Response)}.
	 * Delegates to {@link #handleResponse(Session, DataUnit, DataUnit, Response)}.
	 * 
	 * @param session Passed on
	 * @param originalCommand Passed on
	 * @param transformedCommand Passed on
	 * @param originalResponse Used if not <code>null</code>, otherwise <code>transformedResponse</code> is used
	 * @param transformedResponse Used if <code>originalResponse</code> is <code>null</code> as the autoresponse handler's response
	 * @return The result of the delegated call
	 * @throws IOException If the delegated call throws it
	 * @see com.melnerio.offcard.trex.core.data.AutoResponseHandlerXX#handleResponse(com.melnerio.offcard.trex.core.data.Session, com.melnerio.offcard.trex.core.data.DataUnit, com.melnerio.offcard.trex.core.data.DataUnit, com.melnerio.offcard.trex.core.data.Response, com.melnerio.offcard.trex.core.data.Response)
	 */
	@Override
	public R handleResponse(S session, C originalCommand, C transformedCommand, R originalResponse, R transformedResponse) throws IOException
	{
		// The original response takes precedence, and the transformed response is passed on only
		// when the original is null. The four-argument path sees a single response and cannot tell
		// which of the two it received.
		return handleResponse(session, originalCommand, transformedCommand,
				(originalResponse != null ? originalResponse : transformedResponse));
	}

	/**
	 * No-op implementation of {@link AutoResponseHandler#handleException(Session, Action, DataUnit, IOException, RuntimeException)}.
	 * 
	 * @param session Ignored
	 * @param action Ignored
	 * @param originalCommand Ignored regardless of whether it was transformed
	 * @param iox If not <code>null</code>, thrown to the caller
	 * @param rx If <code>iox</code> is <code>null</code>, thrown to the caller
	 * @return <code>null</code> (never returned as one of the exceptions is always thrown)
	 * @throws IOException If <code>iox</code> is not <code>null</code>
	 * @see com.melnerio.offcard.trex.core.data.AutoResponseHandler#handleException(com.melnerio.offcard.trex.core.data.Session, com.melnerio.offcard.trex.core.data.AutoResponseHandler.Action, com.melnerio.offcard.trex.core.data.DataUnit, java.io.IOException, java.lang.RuntimeException)
	 */
	@Override
	@Deprecated
	public Object handleException(S session, Action action, C originalCommand, IOException iox, RuntimeException rx)
			throws IOException
	{
		// The default rethrows unchanged, so it never turns an exception into a response. Callers
		// must pass exactly one non-null exception. If both are null, throwing rx raises a
		// NullPointerException instead.
		if (iox != null)
			throw iox;
		else
			throw rx;
	}

	/**
	 * Implementation of
	 * {@link AutoResponseHandlerX#handleException(Session, Action, DataUnit, DataUnit, IOException, RuntimeException)}.
	 * Delegates to {@link #handleException(Session, Action, DataUnit, IOException, RuntimeException)} with the
	 * transformed command.
	 * 
	 * @param session Passed on
	 * @param action Passed on
	 * @param originalCommand Ignored
	 * @param transformedCommand Passed on as the command
	 * @param iox Passed on
	 * @param rx Passed on
	 * @return The result of the delegated call
	 * @throws IOException If the delegated call throws it
	 * @see com.melnerio.offcard.trex.core.data.AutoResponseHandlerX#handleException(com.melnerio.offcard.trex.core.data.Session, com.melnerio.offcard.trex.core.data.AutoResponseHandler.Action, com.melnerio.offcard.trex.core.data.DataUnit, com.melnerio.offcard.trex.core.data.DataUnit, java.io.IOException, java.lang.RuntimeException)
	 */
	@Override
	public Object handleException(S session, Action action, C originalCommand, C transformedCommand, IOException iox,
			RuntimeException rx) throws IOException
	{
		// Like handleResponse, this forwards the transformed command and drops the original.
		// Overriding either the deprecated or the current signature is therefore enough.
		return handleException(session, action, transformedCommand, iox, rx);
	}

	/**
	 * Implementation of {@link AutoResponseHandler#clone()}. For immutable subclasses as determined by
	 * {@link ClassUtil#isImmutable(Class)}, returns a reference to the current instance. For other classes, delegates
	 * to {@link Object#clone()} and casts the result.
	 * 
	 * @return A copy of the current autoresponse handler
	 * @throws IllegalStateException If this handler does not support cloning and the handler class is not immutable
	 * @see #equals(Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AutoResponseHandler<S, C, R, I> clone()
	{
		try
		{
			// Immutable handlers are shared rather than copied, and the interface reads returning
			// this as the sign of immutability. Otherwise Object.clone makes a shallow copy, so
			// fields that refer to mutable objects stay shared between the original and the copy.
			return (ClassUtil.isImmutable(getClass()) ? this : (AutoResponseHandler<S, C, R, I>) super.clone());
		}
		catch (CloneNotSupportedException cnsx)
		{
			// The overriding clone declares no checked exception, so CloneNotSupportedException
			// has to be wrapped in an unchecked one.
			throw new IllegalStateException(cnsx);
		}
	}

	/**
	 * Implementation of {@link Object#equals(Object)}. If the current class is immutable as determined by
	 * {@link ClassUtil#isImmutable(Class)}, a comparison by class identity is sufficient; for other classes, an actual
	 * comparison of the members is necessary. The latter must be implemented by overriding this method in subclasses.
	 * 
	 * @param obj To compare <code>this</code> with
	 * @return <code>true</code> if the objects are considered equal; for immutable classes, equality is determined by
	 *         comparing the object classes
	 * @see #clone()
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Immutable handlers of one class are interchangeable, so matching classes are enough.
		// Mutable handlers equal only themselves unless a subclass overrides this. Because clone
		// returns this for immutable classes, such a handler stays equal to its copy.
		return (obj != null && (this == obj || (getClass() == obj.getClass() && ClassUtil.isImmutable(getClass()))));
	}

	/**
	 * Implementation of {@link Object#hashCode()}. The implementation does not consider object members, and it expects
	 * {@link #equals(Object)} to compare classes only. Consequently, the method is final and may not be changed by
	 * concrete classes.
	 * 
	 * @return {@link Object#hashCode()} for the current class
	 * @see #equals(Object)
	 */
	@Override
	public final int hashCode()
	{
		// Hashing by class stays consistent with equals as long as equal objects always share a
		// class. An overriding equals must only return true for objects of the same class, since
		// this method cannot be overridden.
		return getClass().hashCode();
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName();
	}
}
