package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IConnectionStatus;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Stopwatch;
import com.melnerio.offcard.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * VOP slot channel implementation.
 */
class VopSlotChannel extends SlotChannel
{
    /**
     * VOP commands used to manage a card channel.
     */
    abstract static class Command
    {
        /**
         * Single-byte commands sent through manage in standard protocol. The first byte of each
         * reply is a status.
         */
        final public static int IsCardPresent = 0x48;

        final public static int PowerOff = 0x41;

        final public static int PowerOn = 0x40;

        final public static int PowerOnReset = 0x43;

        /**
         * Protocol switches are sent by manageProtocol directly, without first establishing a
         * protocol.
         */
        final public static int ProprietaryProtocol = 0xC1;

        final public static int Reset = 0x42;

        final public static int StandardProtocol = 0xC0;
    }

    /**
     * VOP status codes returned by commands.
     */
    abstract static class Status
    {
        /**
         * The last command was executed successfully.
         */
        final public static int Ok = 0x20;

        /**
         * a card is present in the reader but has not been initialized.
         */
        final public static int Present = 0x21;

        /**
         * A card is present in the reader and has been initialized.
         */
        final public static int PresentPowerOn = 0xE1;

        /**
         * The card channel is closed.
         */
        final public static int NonResponsive = 0xE1;
    }


    /**
     * Implementation of connection status which can be used by the monitor class
     * to detect connection status change.
     */
    private class VopConnectionStatus implements IConnectionStatus
    {
        /**
         * Raw status byte last returned by IsCardPresent. updateConnectionStatus compares it as an
         * int.
         */
        int _encoding;

        /**
         * Creates a connection status instance using a specified status
         * encoding.
         *
         * @param encoding the status encoding to save
         */
        VopConnectionStatus(int encoding)
        {
            _encoding = encoding;
        }

        /**
         * Creates a copy of the connection status object.
         *
         * @return the clone instance
         *
         * @throws RuntimeException if cloning the connection status
         *         instance fails.
         */
        public Object clone()
        {
            // The copy holds its own _encoding, so a later setEncoding on the original does not
            // change it.
            try
            {
                return super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new RuntimeException(
                    "internal error while cloning a PcctiConnectionStatus");
            }
        }

        /**
         * Returns the status encoding saved within this object.
         *
         * @return the encoding used to save the connection status which
         *         actually only is used by this class instances
         */
        int getEncoding()
        {
            return _encoding;
        }

        /**
         * Returns whether the card is in use.
         *
         * @return <code>true</code> - a card is present and powered on,
         *         or <code>false</code> otherwise
         */
        public boolean isInUse()
        {
            // Present alone does not count as in use.
            if (_encoding == Status.PresentPowerOn)
            {
                return true;
            }
            return false;
        }

        /**
         * Returns whether a card is present inside the reader.
         *
         * @return <code>true</code> - a card is present in the reader, not
         *                      taking into account whether the card can be
         *                      identified as valid or not
         *         <code>false</code> - no card present
         */
         public boolean isPresent()
         {
             // Any other status byte, including Ok, reports no card.
             if ((_encoding == Status.PresentPowerOn)
                  || (_encoding == Status.Present))
             {
                 return true;
             }
             return false;
         }

        /**
         * Updates the connection status.
         *
         * @param encoding the encoding to save to the connection status
         */
        void setEncoding(int encoding)
        {
            _encoding = encoding;
        }
    }


    /**
     * Tracks the daemon's current mode. It is changed only inside the synchronized establish
     * methods. It starts false, so the first standard-protocol command sends no switch.
     */
    private volatile boolean _isProprietaryProtocol = false;

    private InputStream _in;

    private OutputStream _out;

    private Socket _socket;

    /**
     * Polling interval in milliseconds for the wait methods. The timeout is checked only between
     * polls, so a 1000 ms timeout returns false after about 1800 ms.
     */
    private static final int _pollingInterval = 900;


    /**
     * Creates a VOP slot channel.
     *
     * @param channelConfig the channel configuration identifying the card
     *        channel
     *
     * @throws TerminalTimeoutException if creating the socket connection or
     *         streams timed out
     * @throws TerminalException if creating the socket connection or getting
     *                           the streams failed otherwise
     */
    VopSlotChannel(IChannelConfig channelConfig)
        throws TerminalException
    {
        super(channelConfig);

        // Uses literal keys and defaults, so a configuration without host or port connects to
        // localhost:2000.
        String host = Util.assign(channelConfig.getParameter("Host"),
                                  "localhost");

        // A non-numeric port throws NumberFormatException here, outside the try, so it is not
        // wrapped in TerminalException.
        int port = Integer.parseInt(
                       Util.assign(channelConfig.getParameter("Port"),
                                   "2000"));

        try
        {
            // The configuration's open timeout bounds the connect.
            _socket = Legacy.createSocket(host,
                                          port,
                                          channelConfig.getOpenTimeout());

            _in = _socket.getInputStream();
            _out = _socket.getOutputStream();
        }
        catch (TerminalTimeoutException e)
        {
            // Closes what was opened before the failure. The timeout exception is rethrown
            // unchanged so callers can tell it apart from other failures.
            Util.close(_out);
            Util.close(_in);
            Util.close(_socket);
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as an unresolvable host, is wrapped in TerminalException.
            Util.close(_out);
            Util.close(_in);
            Util.close(_socket);
            throw new TerminalException(e);
        }
    }


    /**
     * Checks whether the specified disposition reset mode is supported.
     *
     * @param disposition the reset mode to check
     */
    private void assertDispositionResetMode(String disposition)
    {
        // Any value not listed, including null, throws IllegalArgumentException.
        if ("Leave".equals(disposition))
        {
            return;
        }

        if ("Reset".equals(disposition))
        {
            return;
        }

        if ("Unpower".equals(disposition))
        {
            return;
        }

        if ("Eject".equals(disposition))
        {
            return;
        }

        throw new IllegalArgumentException("unsupported disposition: "
                                           + disposition);
    }

    /**
     * Checks whether the specified initialization reset mode is supported.
     *
     * @param initialization the reset mode to check
     */
    private void assertInitializationResetMode(String initialization)
    {
        // Same values as for disposition, but without Eject.
        if ("Leave".equals(initialization))
        {
            return;
        }

        if ("Reset".equals(initialization))
        {
            return;
        }

        if ("Unpower".equals(initialization))
        {
            return;
        }

        throw new IllegalArgumentException("unknown initialization: "
                                           + initialization);
    }

    /**
     * Closes the card channel by closing the socket connection. This method
     * doesn't call release of channel, any VOP specific releasing is performed
     * here to close the channel.
     */
    private synchronized void closeSocket()
    {
        // Fields are nulled so that afterwards transmit throws ChannelClosedException and
        // internalCheckSlotClosed returns true.
        Util.close(_out);
        Util.close(_in);
        Util.close(_socket);

        _in = null;
        _out = null;
        _socket = null;
    }

    /**
     * Ensures proprietary protocol at the underlying VOP daemon (which
     * is essential for transmitting of free data). Internal synchronization of
     * established protocol is necessary to avoid several concurrent setting
     * of the same underlying protocol and related paths.
     *
     * @throws TerminalException if the VOP administration protocol couldn't be
     *         negotiated
     */
    private synchronized void establishProprietaryProtocol()
        throws TerminalException
    {
        // The check and the switch happen under the object lock, so concurrent callers send the
        // switch once. The flag is set only after an Ok reply, so a failed switch is retried on
        // the next call.
        if (!_isProprietaryProtocol)
        {
            manageProtocol(Command.ProprietaryProtocol);
            _isProprietaryProtocol = true;
        }
    }

    /**
     * Ensures standard protocol at the underlying VOP daemon (which
     * is essential for transmitting ATR data). Internal synchronization of
     * established protocol is necessary to avoid several concurrent setting
     * of the same underlying protocol and related paths.
     *
     * @throws TerminalException if the VOP administration protocol couldn't be
     *         negotiated
     */
    private synchronized void establishStandardProtocol()
        throws TerminalException
    {
        // Same rule for the switch back to standard protocol.
        if (_isProprietaryProtocol)
        {
            manageProtocol(Command.StandardProtocol);
            _isProprietaryProtocol = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected SlotChannelManager getManager()
    {
        return VopSlotChannelManager.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    protected void internalBeginExclusive() throws TerminalException
    {
        // nothing to do for VOP
    }

    /**
     * {@inheritDoc}
     */
    protected boolean internalCheckChannelClosed() throws ChannelClosedException
    {
        int status = Status.PresentPowerOn;
        try
        {
            status = manage(Command.IsCardPresent);
            return (status != Status.NonResponsive);
        }
        catch (ChannelClosedException e)
        {
            // A closed socket propagates. Any other failure falls through and reports false.
            throw e;
        }
        catch (Exception ignore)
        {
            // any other exception than a channel close exception
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected synchronized boolean internalCheckSlotClosed()
    {
        // closeSocket is the only place the socket is nulled, so null means the slot was closed,
        // either explicitly or after a transmit failure.
        return (_socket == null);
    }

    /**
     * {@inheritDoc}
     */
    protected void internalCloseSlot() throws TerminalException
    {
        closeSocket();
    }

    /**
     * {@inheritDoc}
     */
    protected void internalConnect(IChannelConfig channelConfig)
        throws TerminalException
    {
        // Connecting powers the card on with reset, and the returned ATR becomes the reset info.
        managePowerOnReset();
    }

    /**
     * See overridden method
     */
    protected Bytes internalControl(Bytes command) throws TerminalException
    {
        // Control data shorter than two bytes is rejected before any protocol switch.
        if (command.getLength() < 2)
        {
            throw new TerminalException("command too short");
        }

        try
        {
            // Holding the lock across the switch and the transmit keeps another thread from
            // switching back to standard protocol in between.
            synchronized (this)
            {
                establishProprietaryProtocol();
                return transmit(command);
            }
        }
        catch (ChannelClosedException e)
        {
            // A lost socket cleans up the whole slot, not just this channel.
            cleanupSlot();
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected SlotCardChannel internalCreateChannel(
                                           IChannelConfig channelConfig)
    {
        return new VopCardChannel(channelConfig, this);
    }

    /**
     * {@inheritDoc}
     */
    protected SlotChannelMonitor internalCreateMonitor(
                                            IChannelConfig channelConfig)
    {
        return new VopChannelMonitor(channelConfig, this);
    }

    /**
     * {@inheritDoc}
     */
    protected void internalDisconnect(String disposition)
        throws TerminalException
    {
        // Validated before the try, so an unsupported value throws before anything is sent.
        assertDispositionResetMode(disposition);

        try
        {
            if ("Leave".equals(disposition))
            {
                return; // do nothing
            }

            if ("Reset".equals(disposition))
            {
                manageReset();
            }
            else
            if ("Unpower".equals(disposition))
            {
                managePowerOff();
            }
            else
            if ("Eject".equals(disposition))
            {
                // Eject is handled like Unpower; the card is only powered off.
                managePowerOff();
            }
        }
        catch(ChannelClosedException e)
        {
            // Here the channel is invalidated, whereas send and control clean up the slot.
            invalidateChannel();
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void internalEndExclusive() throws TerminalException
    {
        // nothing to do for VOP
    }

    /**
     * {@inheritDoc}
     */
    protected IConnectionStatus internalGetConnectionStatus()
        throws TerminalException
    {
        // gets a connection status by using an IsCardPresent command and puts it
        // into a connection status container

        int status = manageIsCardPresent();
        // manageIsCardPresent has already dropped the card channel if the card is not powered on.
        return new VopConnectionStatus(status);
    }

    /**
     * {@inheritDoc}
     */
    protected boolean internalIsAlive() throws TerminalException
    {
        try
        {
            // Only a closed socket counts as not alive. Other TerminalExceptions propagate.
            manageIsCardPresent();
        }
        catch (ChannelClosedException ignore)
        {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean internalIsCardPresent() throws TerminalException
    {
        int status = manageIsCardPresent();
        // Both present statuses count, whatever the power state.
        return (status == Status.Present) || (status == Status.PresentPowerOn);
    }

    /**
     * {@inheritDoc}
     */
    protected boolean internalIsConnected() throws TerminalException
    {
        try
        {
            // Any TerminalException other than ChannelClosedException propagates from here.
            int status = manage(Command.IsCardPresent);
            if (status == Status.PresentPowerOn)
            {
                return true;
            }
        }
        catch (ChannelClosedException e)
        {
            cleanupSlot();
            return false;
        }

        try
        {
            // If cleanupChannel returns true the result is not connected, false means connected,
            // and any exception from it also means not connected.
            if (cleanupChannel())
            {
                return false;
            }

            return true;
        }
        catch (Exception ignore)
        {
            // any failure during cleanup counts as not connected
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void internalReset(String initialization)
        throws TerminalException
    {
        // Validated before the write lock is taken.
        assertInitializationResetMode(initialization);

        try
        {
            // The write lock keeps other channel operations out while the card is reset. unlock
            // runs only after lockWrite has succeeded.
            _channelLock.lockWrite();

            try
            {
                // The card channel must still be attached. A null _channel throws
                // ChannelStateException.
                assertOpen(true);
                if (_channel == null)
                {
                    throw new ChannelStateException("card channel is closed");
                }

                if ("Leave".equals(initialization))
                {
                    return; // do nothing
                }

                if ("Reset".equals(initialization))
                {
                    manageReset();
                }
                else
                if ("Unpower".equals(initialization))
                {
                    // Unpower means power off, then power on with reset.
                    managePowerOffOnReset();
                }
            }
            finally
            {
                _channelLock.unlock();
            }
        }
        catch(ChannelClosedException e)
        {
            // Slot cleanup runs after the finally has released the lock.
            cleanupSlot();
            throw e;
        }
    }

    /**
     * See overridden method
     */
    protected Bytes internalSend(Bytes command) throws TerminalException
    {
        // Commands shorter than two bytes are rejected before any protocol switch.
        if (command.getLength() < 2)
        {
            throw new TerminalException("command too short");
        }

        try
        {
            synchronized (this)
            {
                // Switches back to standard protocol if an earlier control call left the daemon in
                // proprietary mode.
                establishStandardProtocol();
                return transmit(command);
            }
        }
        catch (ChannelClosedException e)
        {
            cleanupSlot();
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    protected boolean internalWaitForCardAbsent(int timeout)
        throws TerminalException
    {
        // initiate watches
        Stopwatch sw = new Stopwatch();
        // Started before the first query so that its duration counts toward the timeout.
        sw.start();

        // check current card state
        if (!internalIsCardPresent())
        {
            return true;
        }

        // A negative timeout waits indefinitely. A zero timeout returns false right after the
        // first check if the card is still present.
        for (;;)
        {
            // check timeout -- include at loop start to ensure immediate
            // timeout check
            if (timeout >= 0 && sw.getElapsedTime() >= timeout)
            {
                return false;
            }

            // wait a specified amount of time
            try
            {
                // An interrupt only cuts the sleep short. Its status is cleared, and the loop
                // continues until the state changes or the timeout expires.
                Thread.sleep(_pollingInterval);
            }
            catch (InterruptedException ignore)
            {
                // allow to wake up immediately by interrupting the thread
            }

            // poll card state
            if (!internalIsCardPresent())
            {
                break;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean internalWaitForCardPresent(int timeout)
        throws TerminalException
    {
        // initiate watches
        Stopwatch sw = new Stopwatch();
        sw.start();

        // check current card state
        if (internalIsCardPresent())
        {
            return true;
        }

        // Same timeout rules as internalWaitForCardAbsent: negative waits indefinitely, zero
        // returns false after one check.
        for (;;)
        {
            // check timeout -- include at loop start to ensure immediate timeout check
            if (timeout >= 0 && sw.getElapsedTime() >= timeout)
            {
                return false;
            }

            // wait a specified amount of time
            try
            {
                Thread.sleep(_pollingInterval);
            }
            catch (InterruptedException ignore)
            {
                // allow to wake up immediately by interrupting the thread
            }

            // poll card state
            if (internalIsCardPresent())
            {
                break;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean internalWaitForConnectionStatusChange(int timeout,
                                                              IConnectionStatus connectionStatus)
        throws TerminalException
    {
        // The passed object is updated in place with each newly seen status.
        if (!(connectionStatus instanceof VopConnectionStatus))
        {
            throw new IllegalArgumentException("Illegal connection status");
        }

        VopConnectionStatus vopConnectionStatus = (VopConnectionStatus)connectionStatus;

        // initiate watches
        Stopwatch sw = new Stopwatch();
        // If the passed status already differs from the card's current status, this returns true
        // at once, and the object then holds the new value.
        sw.start();

        // check current connection status
        if (updateConnectionStatus(vopConnectionStatus))
        {
            return true;
        }

        for (;;)
        {
            // check timeout -- include at loop start to ensure immediate timeout check
            if (timeout >= 0 && sw.getElapsedTime() >= timeout)
            {
                return false;
            }

            // wait a specified amount of time
            try
            {
                Thread.sleep(_pollingInterval);
            }
            catch (InterruptedException ignore)
            {
                // allow to wake up immediately by interrupting the thread
            }

            // poll connection status
            if (updateConnectionStatus(vopConnectionStatus))
            {
                break;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isCompatibleConfig(IChannelConfig channelConfig)
    {
        // A closed slot is never compatible.
        if (_socket == null)
        {
            return false;
        }

        // check parameters
        String host = Util.assign(channelConfig.getParameter("Host"),
                                  "localhost");

        // Same defaults as the constructor, so a configuration without host and port matches a
        // slot on localhost:2000. A non-numeric port throws here, outside the try.
        int port = Integer.parseInt(
                       Util.assign(channelConfig.getParameter("Port"),
                                   "2000"));

        try
        {
            // Resolved addresses are compared, so different host names that resolve to the
            // socket's address match.
            if ((_socket.getPort() == port) &&
                 InetAddress.getByName(host).equals(_socket.getInetAddress()))
            {
                return true; // both socket connection parameters are same
            }

            return false; // any host related parameter deviates
        }
        catch (Exception ignore)
        {
            // host name could not be resolved
            return false;
        }
    }

    /**
     * Issues a single byte VOP management command using the standard protocol.
     *
     * @param command the management command
     *
     * @return the status byte returned for the command
     *
     * @throws ChannelClosedException if the communication socket is closed
     * @throws TerminalException if an error occured while trying to perform
     *         the requested command
     */
    private synchronized int manage(int command) throws TerminalException
    {
        // Management commands use standard protocol, so switch back first if needed. The return
        // value is the first reply byte.
        establishStandardProtocol();

        return transmit(new Bytes(1).assign(command)).get(0);
    }

    /**
     * Issues a VOP command to manage a card channel which returns no data
     * except for the status.
     *
     * @param command the command to manage a channel
     *
     * @throws TerminalException if the status returned with the command is not
     *         Ok
     */
    private void manageChecked(int command)
        throws TerminalException
    {
        // Any status other than Ok throws, with the status shown in hex.
        int status = manage(command);
        if (status != Status.Ok)
        {
            throw new TerminalException("VOP management command failed with"
                    + " status '" + Integer.toHexString(status) + "'");
        }
    }

    /**
     * Issues a VOP command to manage a card channel which returns data
     * following the status, using the standard protocol.
     * If the returned status is not Ok, an exception is thrown.<br/>
     * On success, the data part of the response is passed back, without
     * status.
     *
     * @param command the channel management command
     *
     * @return the data part of the response
     *
     * @throws TerminalException if the exchanged command fails
     */
    private synchronized Bytes manageData(int command)
        throws TerminalException
    {
        establishStandardProtocol();

        // The reply is a status byte followed by data. Only the data after the status is returned.
        Bytes response = transmit(new Bytes(1).assign(command));
        int status = response.get(0);
        if (status != Status.Ok)
        {
            throw new TerminalException("VOP management command failed with"
                    + " status '" + Integer.toHexString(status) + "'");
        }

        return response.truncate(1, -1);
    }

    /**
     * Issues a VOP command to inquire the reader card status.
     *
     * @return the return code of the card inquiry
     *
     * @throws ChannelClosedException if the communication socket is closed;
     *         the slot is cleaned up before
     * @throws TerminalException if an error occured while trying to perform
     *         the requested command
     */
    private int manageIsCardPresent() throws TerminalException
    {
        int status = Status.PresentPowerOn;
        try
        {
            // issue is card present which also verifies whether a channel is alive
            status = manage(Command.IsCardPresent);
        }
        catch (ChannelClosedException e)
        {
            // A lost socket cleans up the whole slot before rethrowing.
            cleanupSlot();
            throw e;
        }

        // card is not powered on, so clean up the card channel
        if (status != Status.PresentPowerOn)
        {
            // Any status other than PresentPowerOn drops the card channel, so a status query can
            // end an open channel after the card is removed or powered down.
            cleanupChannel();
        }
        return status;
    }

    /**
     * Powers off a chip card.
     *
     * @throws ChannelClosedException if the communication socket is closed
     * @throws TerminalException if an error occurred during power off
     *         a chip card
     */
    private synchronized void managePowerOff() throws TerminalException
    {
        manageChecked(Command.PowerOff);

        // Cleared so that no stale ATR or protocol remains after power off.
        _resetInfo = null;
        _activeProtocol = null;
    }

    /**
     * Powers on the chip card and performs a reset.
     *
     * <p>The returned ATR is stored as reset information and the active
     * protocol is updated accordingly.</p>
     *
     * @throws ChannelClosedException if the communication socket is closed
     * @throws TerminalException if an error occurred during power operation
     */
    private synchronized void managePowerOnReset() throws TerminalException
    {
        // manageData throws before _resetInfo is touched, so the previous ATR is kept when the
        // status is not Ok.
        Bytes atr = manageData(Command.PowerOnReset);

        //
        // save ATR information as ATR instance
        //
        _resetInfo = new Atr(atr);

        // save active protocol info
        updateActiveProtocol();
    }

    /**
     * Powers off a chip card and reset it.
     *
     * @throws ChannelClosedException if the communication socket is closed
     *         or powering on again fails
     * @throws TerminalException if an error occurred during unpower
     * operation
     */
    private synchronized void managePowerOffOnReset()
        throws TerminalException
    {
        // A power-off failure propagates unchanged and leaves the channel valid. Only a failure in
        // the power-on step invalidates it.
        managePowerOff();

        try
        {
            managePowerOnReset();
        }
        catch(ChannelClosedException e)
        {
            invalidateChannel();
            throw e;
        }
        catch(TerminalException e)
        {
            // Any power-on failure is reported as ChannelClosedException, because the card is now
            // unpowered and the channel has been invalidated.
            invalidateChannel();
            throw new ChannelClosedException(e);
        }
    }

    /**
     * Sets a VOP protocol.
     *
     * @param command the protocol to set
     *
     * @throws TerminalException if setting the specified protocol fails
     */
    private void manageProtocol(int command)
        throws TerminalException
    {
        // Sent directly through transmit rather than manage, because manage calls
        // establishStandardProtocol and would recurse.
        int status = transmit(new Bytes(1).assign(command)).get(0);
        if (status != Status.Ok)
        {
            throw new TerminalException("VOP management protocol command failed"
                    + " with status '" + Integer.toHexString(status) + "'");
        }
    }

    /**
     * Resets a chip card.
     *
     * @throws ChannelClosedException if the communication socket is closed
     * @throws TerminalException if an error occurred during reset
     *         of a chip card
     */
    private synchronized void manageReset() throws TerminalException
    {
        // As with power-on reset, the ATR is replaced only after an Ok status.
        Bytes atr = manageData(Command.Reset);

        //
        // save ATR information as ATR instance
        //
        _resetInfo = new Atr(atr);

        // save active protocol info
        updateActiveProtocol();
    }

    /**
     * Sends data to the underlying device using the established VOP TCP
     * connection and returns the result received from the reader.
     *
     * @param command the data to send
     * @return the result received from the VOP daemon
     *
     * @throws ChannelClosedException if the communication with the remote
     *         system is terminated
     * @throws TerminalException if a protocol error occured
     */
    private synchronized Bytes transmit(Bytes command)
        throws TerminalException
    {
        // check command validity
        if (command.isEmpty())
        {
            // Empty commands are rejected before the socket state is checked.
            throw new TerminalException(
                            "transmission of empty command not supported");
        }

        // check pre-constraints
        if (_in == null || _out == null)
        {
            // Once closeSocket has run, every transmit fails here with ChannelClosedException.
            throw new ChannelClosedException(
                "communication socket is already closed");
        }

        Bytes response = null;
        try
        {
            // transmit command to VOP daemon
            _out.write(command.getInternalBuffer(true),
                       0,
                       command.getLength());
            // Flushed so the daemon receives the whole command before the reply is read.
            _out.flush();

            response = Util.read(_in, -300);
        }
        catch (SocketException e)
        {
            // Socket errors close the socket and become ChannelClosedException. Other failures
            // become a plain TerminalException and leave the socket open.
            closeSocket();
            throw new ChannelClosedException(
                "communication socket has been closed during socket access", e);
        }
        catch (Exception e)
        {
            throw new TerminalException(e);
        }

        // An empty reply is taken as end of stream, and the socket is closed.
        if (response.isEmpty())
        {
            closeSocket();
            throw new ChannelClosedException(
                    "communication socket has been closed (end of stream)");
        }

        return response;
    }

    /**
     * Updates the active protocol identification depending on the ATR
     * negotiated protocol.
     */
    private void updateActiveProtocol()
    {
        // Stays Unknown if the ATR is invalid, lists no protocols, or throws while parsing.
        _activeProtocol = TransportProtocolId.Unknown;

        try
        {
            Atr atr = (Atr)_resetInfo;
            if (atr.isValid())
            {
                ITransportProtocolId[] protocolIdArray =
                                                atr.getTransportProtocolIds();
                if (protocolIdArray.length > 0)
                {
                    // The first listed protocol is taken as the active one.
                    _activeProtocol = protocolIdArray[0];
                }
            }
        }
        catch (Exception ignore)
        {
            // reset info may be missing or not parseable
        }
    }

    /**
     * Updates connection status and returns true if connection status changed.
     *
     * @param vopConnectionStatus the connection status to compare and update
     * @return <code>true</code> if connection status changed since last
     *         notification
     * @throws TerminalException if the card status could not be inquired
     */
    private boolean updateConnectionStatus(VopConnectionStatus vopConnectionStatus)
        throws TerminalException
    {
        // This also drops the card channel when the card is not powered on.
        int currentEncoding = manageIsCardPresent();

        // The caller's object is updated, so the next call compares against the new value.
        if (vopConnectionStatus.getEncoding() != currentEncoding)
        {
            vopConnectionStatus.setEncoding(currentEncoding);
            return true;
        }
        return false;
    }

}
