package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

/**
 * Represents a monitor associated to a terminal card slot.
 */
public interface IChannelMonitor extends IController
{
    /**
     * Adds the specified control listener.
     *
     * @param controlListener .
     */
    public abstract void addControlListener(IControlListener controlListener);

    /**
     * Closes the monitor.
     *
     * After the monitor is closed, this object can no longer be used.
     *
     * @throws TerminalException .
     */
    public abstract void close() throws TerminalException;

    /**
     * Sends a control command to the terminal associated
     * with this monitor and returns the response.
     *
     * @param command command data.
     *
     * @return response data.
     *
     * @throws TerminalException .
     */
    @Override
    public abstract Bytes control(Bytes command) throws TerminalException;

    /**
     * Gets the channel configuration used to open this monitor.
     */
    public abstract IChannelConfig getChannelConfig();

    /**
     * Gets connection status.
     *
     * @return connection status.
     *
     * @throws TerminalException .
     */
    public abstract IConnectionStatus getConnectionStatus() throws TerminalException;

    /**
     * Checks, if the monitor is alive.
     *
     * @throws TerminalException .
     */
    public abstract boolean isAlive() throws TerminalException;

    /**
     * Checks, if a card is present in the terminal associated with this monitor.
     *
     * @return true, if a card is present.
     *
     * @throws TerminalException .
     */
    public abstract boolean isCardPresent() throws TerminalException;

    /**
     * Checks, if the terminal associated with the channel is
     * connected or not.
     *
     * @return true, if the terminal associated with the channel is
     * connected, otherwise false.
     *
     * @throws TerminalException .
     */
    public abstract boolean isConnected() throws TerminalException;

    /**
     * Opens card channel.
     *
     * @return card channel.
     *
     * @throws TerminalException .
     */
    public abstract ICardChannel openChannel() throws TerminalException;

    /**
     * Removes all control listeners.
     */
    public abstract void removeAllControlListeners();

    /**
     * Removes the specified control listener.
     *
     * @param controlListener .
     */
    public abstract void removeControlListener(IControlListener controlListener);

    /**
     * Waits the specified amount of time, until no card is present.
     *
     * @param timeout in milliseconds.
     *
     * @return true, if no card is present now. false, if after timeout
     * is expired, a card is still present.
     *
     * @throws TerminalException .
     */
    public abstract boolean waitForCardAbsent(int timeout) throws TerminalException;

    /**
     * Waits the specified amount of time, until a card is present.
     *
     * @param timeout in milliseconds.
     *
     * @return true, if a card is present now. false, if after timeout
     * is expired, no card is present.
     *
     * @throws TerminalException .
     */
    public abstract boolean waitForCardPresent(int timeout) throws TerminalException;

    /**
     * Waits the specified amount of time, until the connection
     * status changes or timeout occurs.
     *
     * @param timeout in milliseconds.
     * @param oldConnectionStatus a previous connection status.
     *
     * @return true if connection status changed, false if timeout occurs.
     *
     * @throws TerminalException .
     */
    public abstract boolean waitForConnectionStatusChange(int timeout, IConnectionStatus oldConnectionStatus) throws TerminalException;
}
