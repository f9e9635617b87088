package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base class for implementations of the IChannelMonitor interface.
 */
public abstract class ChannelMonitor implements IChannelMonitor 
{
    /**
     * Creates a new channel monitor (factory method).
     *
     * @param channelConfig A valid IChannelConfig object must be supplied as the configuration.
     *
     * @return A new IChannelMonitor object.
     *
     * @exception java.lang.RuntimeException
     *   This exception can be thrown if the specified channel configuration is <i>null</i>.
     * @exception IllegalArgumentException
     *   This exception can be thrown if the channel configuration does not refer to a valid implementation.
     * @exception com.melnerio.offcard.terminal.TerminalException
     *   This exception can be thrown if the channel monitor could not be opened.
     */
    public static IChannelMonitor open(IChannelConfig channelConfig) throws TerminalException 
    {
        // A null configuration fails here with NullPointerException.
        String creator = channelConfig.getCreator();
        // Only class names ending in ChannelMonitor are loaded. Anything else, including null,
        // reaches the exception at the bottom.
        if ((creator != null) && (creator.endsWith("ChannelMonitor"))) 
        {
            try 
            {
                Class channelClass = Class.forName(creator);
                // The class needs a public open(IChannelConfig) method. It is invoked with a null
                // target, so it must be static, otherwise invoke fails and is reported as
                // IllegalArgumentException below.
                Method open = channelClass.getMethod("open", new Class[] { IChannelConfig.class });
                // A result that is not an IChannelMonitor throws ClassCastException, which also
                // becomes IllegalArgumentException.
                return (IChannelMonitor)open.invoke(null, new Object[] { channelConfig });
            } 
            catch (InvocationTargetException e) 
            {
                // Unwraps failures raised inside the target open method. Terminal and runtime
                // exceptions pass through unchanged, and anything else becomes
                // IllegalArgumentException.
                Throwable cause = e.getTargetException();
                if (cause instanceof TerminalException) 
                { 
                    throw (TerminalException)cause; 
                }
                if (cause instanceof RuntimeException) 
                { 
                    throw (RuntimeException)cause; 
                }
                throw new IllegalArgumentException("invocation exception: " + cause.getMessage()); 
            } 
            catch (Exception e) 
            { 
                // Covers class loading, method lookup and access failures. Exceptions rethrown by
                // the catch above are not caught here, because a sibling catch never sees them.
                // This catch must stay after the InvocationTargetException one.
                throw new IllegalArgumentException("invalid or not accessible channel monitor class specified: " + e.getMessage()); 
            }
        }
        // Reached when the creator is null or does not end in ChannelMonitor.
        throw new IllegalArgumentException("no channel monitor class specified");
    }

    /* members */
    protected boolean _isOpen;
    protected ChannelConfig _modifiableConfig;
    protected IChannelConfig _unmodifiableConfig;
    ApduEventGenerator _apduEventGenerator;

    /**
     * This is the standard constructor of this class.
     *
     * @param config The IChannelConfig object, which describes this terminal channel monitor.
     */
    protected ChannelMonitor(IChannelConfig config) 
    {
        // A new monitor starts open. Nothing in this class sets _isOpen back to false, so calls
        // keep passing assertOpen until a subclass clears it.
        _isOpen = true;
        // Works on a private copy, so later changes to the caller's configuration never reach this
        // monitor.
        _modifiableConfig = config.modifiableClone();
        // This is a live view of that copy. Changes a subclass makes through _modifiableConfig are
        // visible to every holder of the view.
        _unmodifiableConfig = _modifiableConfig.unmodifiable();
        // The event generator only ever receives the read-only view.
        _apduEventGenerator = new ApduEventGenerator(_unmodifiableConfig);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#addControlListener(com.melnerio.offcard.terminal.lite.IControlListener)
     */
    public void addControlListener(IControlListener listener) 
    {
        // The listener methods do not call assertOpen and keep working after close.
        _apduEventGenerator.addListener(listener);
    }

    /**
     * Throws a TerminalException, if the channel monitor is not open.
     * 
     * @throws com.melnerio.offcard.terminal.TerminalException if the channel is not open.
     */
    protected void assertOpen() throws TerminalException 
    {
        if (!_isOpen) 
        { 
            throw new ChannelStateException("channel monitor not open"); 
        }
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#close()
     */
    public void close() throws TerminalException 
    {
        // Throws ChannelStateException when not open, so internalClose runs only for an open
        // monitor.
        assertOpen();
        internalClose();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#control(com.melnerio.offcard.util.Bytes)
     */
    public Bytes control(Bytes command) throws TerminalException 
    {
        assertOpen();
        // Listeners get copies, so they cannot alter the command sent or the response returned. A
        // null command fails here before any notification.
        _apduEventGenerator.notifyControlSent((Bytes)command.clone());
        // If this throws, listeners have seen the sent command but are never told of a response.
        Bytes response = internalControl(command);
        _apduEventGenerator.notifyControlReceived((Bytes)response.clone());
        return response;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#getChannelConfig()
     */
    public IChannelConfig getChannelConfig() 
    { 
        // Returns the read-only view, so callers cannot change the monitor's configuration through
        // it.
        return _unmodifiableConfig; 
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#getConnectionStatus()
    */
    public IConnectionStatus getConnectionStatus() throws TerminalException
    {
        assertOpen();
        return internalGetConnectionStatus();
    }

    /* pure virtuals */
    protected abstract void internalClose() throws TerminalException;
    protected abstract Bytes internalControl(Bytes command) throws TerminalException;
    protected abstract IConnectionStatus internalGetConnectionStatus() throws TerminalException;
    protected abstract boolean internalIsCardPresent() throws TerminalException;
    protected abstract boolean internalIsAlive() throws TerminalException;
    protected abstract boolean internalIsConnected() throws TerminalException;
    protected abstract boolean internalWaitForCardAbsent(int timeout) throws TerminalException;
    protected abstract boolean internalWaitForCardPresent(int timeout) throws TerminalException;
    protected abstract boolean internalWaitForConnectionStatusChange(int timeout, IConnectionStatus status) throws TerminalException;
    protected abstract ICardChannel internalOpenChannel() throws TerminalException;

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#isAlive()
     */
    public boolean isAlive() throws TerminalException 
    {
        // Unlike the other queries, this reports a closed monitor as not alive instead of
        // throwing.
        if (_isOpen == false) { return false; }
        return internalIsAlive();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#isCardPresent()
     */
    public boolean isCardPresent() throws TerminalException 
    {
        assertOpen();
        return internalIsCardPresent();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#isConnected()
     */
    public boolean isConnected() throws TerminalException 
    {
        assertOpen();
        return internalIsConnected();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#openChannel()
     */
    public ICardChannel openChannel() throws TerminalException 
    {
        assertOpen();
        return internalOpenChannel();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#removeAllControlListeners()
     */
    public void removeAllControlListeners() 
    {
        _apduEventGenerator.removeAllListeners();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#removeControlListener(com.melnerio.offcard.terminal.lite.IControlListener)
     */
    public void removeControlListener(IControlListener listener) 
    {
        _apduEventGenerator.removeListener(listener);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#waitForCardAbsent(int)
     */
    public boolean waitForCardAbsent(int timeout) throws TerminalException 
    {
        assertOpen();
        return internalWaitForCardAbsent(timeout);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#waitForCardPresent(int)
     */
    public boolean waitForCardPresent(int timeout) throws TerminalException
    {
        assertOpen();
        return internalWaitForCardPresent(timeout);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#waitForConnectionStatusChange(int, com.melnerio.offcard.terminal.lite.IConnectionStatus)
     */
    public boolean waitForConnectionStatusChange(int timeout, IConnectionStatus oldStatus) throws TerminalException 
    {
        assertOpen();
        return internalWaitForConnectionStatusChange(timeout, oldStatus);
    }
}
