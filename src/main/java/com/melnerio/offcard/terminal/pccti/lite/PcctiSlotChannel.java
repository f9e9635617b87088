package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Ats;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IConnectionStatus;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;
import com.melnerio.offcard.terminal.pccti.PcctiException;
import com.melnerio.offcard.terminal.pccti.PcctiJni;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Stopwatch;

/**
 * PC/CTI card slot channel class.
 */
class PcctiSlotChannel extends SlotChannel {

    /** Polling delay in milliseconds. */
    private static final int _pollingInterval = 700;

    /**
     * Information about the PC/CTI connection status.
     */
    private class PcctiConnectionStatus implements IConnectionStatus {

        /** Encoding for the connection status. */
        int _encoding;

        /**
         * Constructs an associated PC/CTI connection status instance.
         *
         * @param encoding
         *            Connection status encoding.
         */
        PcctiConnectionStatus(int encoding) {
            _encoding = encoding;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.melnerio.offcard.terminal.lite.IConnectionStatus#clone()
         */
        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException exception) {
                throw new RuntimeException("internal error while cloning a PcctiConnectionStatus");
            }
        }

        /**
         * Gets the connection status encoding.
         *
         * @return Status encoding information.
         */
        int getEncoding() {
            return _encoding;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.melnerio.offcard.terminal.lite.IConnectionStatus#isInUse()
         */
        @Override
        public boolean isInUse() {
            // Encodings above 3 count as in use; those above 1 count as present, so every in-use
            // status is also present.
            if (_encoding > 3) {
                return true;
            }
            return false;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.melnerio.offcard.terminal.lite.IConnectionStatus#isPresent()
         */
        @Override
        public boolean isPresent() {
            if (_encoding > 1) {
                return true;
            }
            return false;
        }

        /**
         * Sets the connection status encoding.
         *
         * @param encoding
         *            Internal connection status encoding.
         */
        void setEncoding(int encoding) {
            _encoding = encoding;
        }
    }

    /**
     * Derives the card response (Answer To Reset) information from the given response data.
     *
     * @param resetInfo
     *            Card Answer To Reset data.
     * @return The card Answer To Reset, either the card outgoing Answer To Reset or for a T=CL card the actual Answer To
     *         Select.
     */
    private static IResetInfo createResetInfo(Bytes resetInfo) {
        // A valid ATS takes precedence; any other data is treated as an ATR.
        Ats ats = new Ats(resetInfo);
        if (ats.isValid()) {
            return ats;
        }
        return new Atr(resetInfo);
    }

    /** PC/CTI access control reference counter. */
    private volatile int _exclusiveCount = 0;

    /** Internal PC/CTI Card Slot Channel handler. */
    private final PcctiSlotChannelManager _pccti;

    /** Internal PC/CTI terminal handler. */
    private final int _hCt;

    /** Internal PC/CTI card handler. */
    private final int _hCard;

    /**
     * Constructs an associated channel for the given PC/CTI card slot.
     *
     * @param channelConfig
     *            Associated card slot configuration.
     * @param pccti
     *            Associated PC/CTI card slot channel manager.
     * @param hCt
     *            PC/CTI terminal handler.
     * @param hCard
     *            PC/CTI card handler.
     */
    PcctiSlotChannel(IChannelConfig channelConfig, PcctiSlotChannelManager pccti, int hCt, int hCard) {
        // The manager is required; the two handles are stored as given without checks.
        super(channelConfig);
        if (pccti == null) {
            throw new NullPointerException("pccti slot channel manager must not be null");
        }
        _pccti = pccti;
        _hCt = hCt;
        _hCard = hCard;
    }

    /**
     * Releases any exclusive access held on the card and resets the reference counter.
     */
    private void assertEndExclusive() {
        // Used on cleanup paths, so a failed release is swallowed. The counter is zeroed anyway,
        // so the next begin requests access again.
        if (_exclusiveCount > 0) {
            try {
                _pccti.setAccessControl(_hCard, PcctiJni.AccessControl.Unlock, 0);
            } catch (Exception ignore) {
            }
        }
        _exclusiveCount = 0;
    }

    /**
     * Gets the card handle of the PC/CTI card slot channel.
     *
     * @return PC/CTI card handle.
     */
    int getCardHandle() {
        return _hCard;
    }

    /**
     * Gets the PC/CTI disposition reset mode corresponding to the given disposition type.
     *
     * @param disposition
     *            Disposition type (Reset, Unpower, etc.).
     * @return PC/CTI Reset Mode.
     */
    private int getDispositionResetMode(String disposition) {
        // Leave and Reset share mode 8. A null or unknown disposition throws
        // IllegalArgumentException.
        if ("Leave".equals(disposition)) {
            return PcctiJni.EjectMode.LeaveIcc;
        } else if ("Reset".equals(disposition)) {
            return PcctiJni.EjectMode.LeaveIcc;
        } else if ("Unpower".equals(disposition)) {
            return PcctiJni.EjectMode.KeepIcc;
        } else if ("Eject".equals(disposition)) {
            return PcctiJni.EjectMode.EjectIcc;
        }
        throw new IllegalArgumentException("unsupported disposition: " + disposition);
    }

    /**
     * Gets the PC/CTI initialization reset mode corresponding to the given initialization type.
     *
     * @param initialization
     *            Type of initialization being performed (Reset, Unpower, etc.).
     * @return PC/CTI Reset Mode.
     */
    private int getInitializationResetMode(String initialization) {
        // Unlike the disposition mapping, Eject is not accepted here and throws.
        if ("Leave".equals(initialization)) {
            return PcctiJni.EjectMode.LeaveIcc;
        } else if ("Reset".equals(initialization)) {
            return PcctiJni.EjectMode.LeaveIcc;
        } else if ("Unpower".equals(initialization)) {
            return PcctiJni.EjectMode.KeepIcc;
        }
        throw new IllegalArgumentException("unknown initialization: " + initialization);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#getManager()
     */
    @Override
    protected SlotChannelManager getManager() {
        return _pccti;
    }

    /**
     * Builds the terminal command that sets the preferred transport protocols of the given configuration.
     *
     * @param config
     *            Channel configuration.
     * @return The command, or <code>null</code> if no preferred protocols are configured.
     */
    private Bytes getSetPreferredProtocolCommand(IChannelConfig config) {
        TransportProtocolId[] preferredProtocols = config.getPreferredProtocols();
        // Returns null when no protocols are preferred, so internalConnect skips the terminal
        // command entirely.
        if (preferredProtocols.length == 0) { // no preference set
            return null;
        }

        // One leading 16 byte, then one byte per protocol: T0 gives 0, T1 gives 1, and any other
        // protocol is skipped. For example, [T1, T0] yields 16, 1, 0.
        Bytes preferredProtocolData = new Bytes(0, preferredProtocols.length + 1);
        preferredProtocolData.append(16);
        for (int i = 0; i < preferredProtocols.length; i++) {
            if (preferredProtocols[i] == TransportProtocolId.T0) {
                preferredProtocolData.append(0);
            }
            if (preferredProtocols[i] == TransportProtocolId.T1) {
                preferredProtocolData.append(1);
            }
        }

        // The channel id is passed as P1, so the setting targets this slot on the terminal.
        CommandApdu setPreferredProtocols = new CommandApdu(
                0x80, 23,
                config.getId(), 16,
                preferredProtocolData);

        return setPreferredProtocols.toBytes();
    }

    /**
     * Gets the terminal handle of the PC/CTI slot channel.
     *
     * @return PC/CTI terminal handle.
     */
    int getTerminalHandle() {
        return _hCt;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalBeginExclusive()
     */
    @Override
    protected void internalBeginExclusive() throws TerminalException {
        try {
            // The write lock keeps the count and the card access state in step with concurrent
            // begin, end and reset calls.
            _channelLock.lockWrite();
            try {
                assertOpen(false);
                if (_channel == null) {
                    throw new ChannelStateException("card channel is closed");
                }

                if (_exclusiveCount == 0) {
                    _pccti.setAccessControl(_hCard, PcctiJni.AccessControl.Lock, 0);
                }
                // Incremented only after setAccessControl succeeds, so a failed first begin leaves
                // the count at 0.
                _exclusiveCount++;

            } finally {
                _channelLock.unlock();
            }

        } catch (PcctiException exception) {
            if (pcctiCleanup(exception)) {
                throw new ChannelClosedException(exception);
            }
            throw exception;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalCheckChannelClosed()
     */
    @Override
    protected boolean internalCheckChannelClosed() throws ChannelClosedException {
        if (_channel == null) {
            return true;
        }
        try {
            // Status 0 means the card is fine. Any other status closes the channel and drops
            // exclusive access.
            int status = _pccti.iccStatus(_hCard);
            if (status == 0) {
                return false;
            }
            assertEndExclusive();
            return true;

        } catch (PcctiException exception) {
            if (exception.isSlotChannelClosed()) {
                throw new ChannelClosedException(exception);
            } else if (exception.isChannelClosed()) {
                assertEndExclusive();
                return true;
            }
            // Other PC/CTI errors are reported as still open.
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalCheckSlotClosed()
     */
    @Override
    protected boolean internalCheckSlotClosed() {
        // Returns true only when the exception reports the slot closed. A card status change or a
        // closed channel only invalidates the channel.
        try {
            int status = _pccti.iccStatus(_hCard);
            if (status != 0 && _channel != null) {
                assertEndExclusive();
                invalidateChannel();
            }

        } catch (PcctiException exception) {
            if (exception.isSlotChannelClosed()) {
                return true;
            } else if (exception.isChannelClosed()) {
                if (_channel != null) {
                    assertEndExclusive();
                    invalidateChannel();
                }
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalCloseSlot()
     */
    @Override
    protected void internalCloseSlot() throws TerminalException {
        assertEndExclusive();
        _resetInfo = null;
        _activeProtocol = null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalConnect(com.melnerio.
     * offcard.terminal.lite.IChannelConfig)
     */
    @Override
    protected void internalConnect(IChannelConfig channelConfig) throws TerminalException {
        // The preferred protocols go to the terminal handle before the card is requested. A
        // failure there does not stop the connect.
        Bytes preferredProtocolCommand = getSetPreferredProtocolCommand(channelConfig);
        if (preferredProtocolCommand != null) {
            try {
                _pccti.send(_hCt, preferredProtocolCommand);
            } catch (Exception ignore) {
                // failure to set the preferred protocols is ignored
            }
        }
        try {
            Bytes resetResponse = _pccti.requestIcc(_hCard, channelConfig.getOpenTimeout());
            _resetInfo = createResetInfo(resetResponse);
            // A fresh connection never inherits exclusive access; on failure the reset info and
            // protocol are cleared as well.
            _exclusiveCount = 0;
            updateActiveProtocol();

        } catch (PcctiException exception) {
            _exclusiveCount = 0;
            _resetInfo = null;
            _activeProtocol = null;
            // Error code 1 is reported as a timeout, a closed slot as ChannelClosedException, and
            // anything else unchanged.
            if (exception.errorCode() == PcctiException.ErrorCode.NoIcc) {
                throw new TerminalTimeoutException(exception);
            } else if (exception.isSlotChannelClosed()) {
                throw new ChannelClosedException(exception);
            }
            throw exception;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalControl(com.melnerio.offcard.util
     * .Bytes)
     */
    @Override
    protected Bytes internalControl(Bytes command) throws TerminalException {
        try {
            // Control commands go to the terminal handle, not the card. The cleanup result is
            // ignored and the original exception is rethrown.
            return _pccti.send(_hCt, command);

        } catch (PcctiException exception) {
            pcctiCleanup(exception);
            throw exception;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalCreateChannel(com.melnerio.
     * offcard.terminal.lite.IChannelConfig)
     */
    @Override
    protected SlotCardChannel internalCreateChannel(IChannelConfig channelConfig) {
        return new PcctiCardChannel(channelConfig, this);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalCreateMonitor(com.melnerio.
     * offcard.terminal.lite.IChannelConfig)
     */
    @Override
    protected SlotChannelMonitor internalCreateMonitor(IChannelConfig channelConfig) {
        return new PcctiChannelMonitor(channelConfig, this);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalDisconnect(java.lang.String)
     */
    @Override
    protected void internalDisconnect(String disposition) throws TerminalException {
        // Resolved first, so an unsupported disposition throws before exclusive access is
        // released.
        int mode = getDispositionResetMode(disposition);
        assertEndExclusive();

        try {
            if ("Leave".equals(disposition)) {
                _pccti.ejectIcc(_hCard, mode);
            } else if ("Reset".equals(disposition)) {
                // Reset refreshes the reset info and active protocol before ejecting with the
                // shared Leave/Reset mode.
                _resetInfo = createResetInfo(_pccti.reset(_hCard));
                updateActiveProtocol();
                _pccti.ejectIcc(_hCard, mode);
            } else if ("Unpower".equals(disposition)) {
                _pccti.ejectIcc(_hCard, mode);
            } else if ("Eject".equals(disposition)) {
                _pccti.ejectIcc(_hCard, mode);
            }

        } catch (PcctiException exception) {
            if (exception.isChannelClosed()) {
                invalidateChannel();
                throw new ChannelClosedException(exception);
            }
            throw exception;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalEndExclusive()
     */
    @Override
    protected void internalEndExclusive() throws TerminalException {
        try {
            _channelLock.lockWrite();
            try {
                assertOpen(false);

                if (_channel == null) {
                    throw new ChannelStateException("card channel closed");
                }

                // Access control is released only when the last nesting level ends. Extra ends at
                // 0 do nothing and do not go negative.
                if (_exclusiveCount == 1) {
                    _pccti.setAccessControl(_hCard, PcctiJni.AccessControl.Unlock, 0);
                }
                if (_exclusiveCount > 0) {
                    _exclusiveCount--;
                }

            } finally {
                _channelLock.unlock();
            }

        } catch (PcctiException exception) {
            if (pcctiCleanup(exception)) {
                throw new ChannelClosedException(exception);
            }
            throw exception;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalGetConnectionStatus()
     */
    @Override
    protected IConnectionStatus internalGetConnectionStatus() throws TerminalException {
        int status = pcctiGetStatus();
        return new PcctiConnectionStatus(status);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalIsAlive()
     */
    @Override
    protected boolean internalIsAlive() throws TerminalException {
        try {
            // Only ChannelClosedException means not alive; other terminal errors propagate to the
            // caller.
            pcctiGetIccStatus();
            return true;

        } catch (ChannelClosedException exception) {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalIsCardPresent()
     */
    @Override
    protected boolean internalIsCardPresent() throws TerminalException {
        // Statuses of 3 and above count as a card present. pcctiGetStatus may close an open
        // channel as a side effect.
        int status = pcctiGetStatus();
        return status >= 3;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalIsConnected()
     */
    @Override
    protected boolean internalIsConnected() throws TerminalException {
        try {
            int status = _pccti.iccStatus(_hCard);
            if (status == 0) {
                return true;
            }
        } catch (PcctiException exception) {
            try {
                // The cleanup decides the answer. If cleanup itself throws, for example on a
                // closed slot, the channel is reported as not connected.
                if (pcctiCleanup(exception)) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }

        }

        // A non-zero card status triggers channel cleanup; the channel is connected only if
        // cleanup leaves it open.
        try {
            if (cleanupChannel()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalReset(java.lang.String)
     */
    @Override
    protected void internalReset(String initialization) throws TerminalException {
        // Resolved before locking, so a bad initialization throws without touching the card or the
        // exclusive state.
        int mode = getInitializationResetMode(initialization);

        try {
            _channelLock.lockWrite();
            try {
                assertOpen(true);

                if (_channel == null) {
                    throw new ChannelStateException("card channel is closed");
                }

                // The nesting depth is saved so exclusive access can be re-established after the
                // reset, which ends it on the card.
                int previousExclusiveCount = _exclusiveCount;
                assertEndExclusive();

                if ("Reset".equals(initialization)) {
                    _resetInfo = createResetInfo(_pccti.reset(_hCard));
                    updateActiveProtocol();
                } else {
                    // The card is unpowered and then requested again. If the request fails, the
                    // channel is invalidated and closed, and the catch below releases the slot.
                    _pccti.ejectIcc(_hCard, mode);
                    _resetInfo = null;
                    _activeProtocol = null;
                    try {
                        _resetInfo = createResetInfo(_pccti.requestIcc(_hCard, 0));
                        updateActiveProtocol();
                    } catch (PcctiException exception) {
                        invalidateChannel();
                        throw new ChannelClosedException(exception);
                    }
                }

                // The depth is restored only after access control succeeds. If it fails, the count
                // stays 0, matching the card.
                if (previousExclusiveCount > 0) {
                    _pccti.setAccessControl(_hCard, PcctiJni.AccessControl.Lock, 0);
                    _exclusiveCount = previousExclusiveCount;
                }

            } finally {
                _channelLock.unlock();
            }

        } catch (ChannelStateException exception) {
            throw exception;

        } catch (ChannelClosedException exception) {
            // A closed channel during reset also releases the slot.
            releaseSlot();
            throw exception;

        } catch (PcctiException exception) {
            if (pcctiCleanup(exception)) {
                throw new ChannelClosedException(exception);
            }
            throw exception;

        } catch (Exception exception) {
            throw new TerminalException(exception);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalSend(com.melnerio.offcard.util
     * .Bytes)
     */
    @Override
    protected Bytes internalSend(Bytes command) throws TerminalException {
        if (_channel == null) {
            throw new ChannelClosedException();
        }

        try {
            // APDUs go to the card handle; control and protocol commands use the terminal handle.
            return _pccti.send(_hCard, command);
        } catch (PcctiException exception) {
            if (pcctiCleanup(exception)) {
                throw new ChannelClosedException(exception);
            }
            throw exception;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalWaitForCardAbsent(int)
     */
    @Override
    protected boolean internalWaitForCardAbsent(int timeout) throws TerminalException {
        Stopwatch timer = new Stopwatch();
        timer.start();

        // Checked before the loop, so an already absent card returns true even with a timeout of
        // 0.
        if (!internalIsCardPresent()) {
            return true;
        }

        // wait for card absent
        do {
            // A negative timeout waits indefinitely. A timeout of 0 returns false here without
            // sleeping. An interrupt does not end the wait.
            if (timeout >= 0 && timer.getElapsedTime() >= timeout) {
                return false;
            }
            // delay
            try {
                Thread.sleep(_pollingInterval);
            } catch (InterruptedException exception) {
                // no action on interrupt
            }
        } while (internalIsCardPresent());

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalWaitForCardPresent(int)
     */
    @Override
    protected boolean internalWaitForCardPresent(int timeout) throws TerminalException {
        Stopwatch timer = new Stopwatch();
        timer.start();

        // Checked before the loop, so a present card returns true even with a timeout of 0.
        if (internalIsCardPresent()) {
            return true;
        }

        // wait for card present
        do {
            // A negative timeout waits indefinitely; an interrupt does not end the wait.
            if (timeout >= 0 && timer.getElapsedTime() >= timeout) {
                return false;
            }
            // delay
            try {
                Thread.sleep(_pollingInterval);
            } catch (InterruptedException exception) {
                // no action on interrupt
            }
        } while (!internalIsCardPresent());

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melnerio.offcard.terminal.lite.SlotChannel#internalWaitForConnectionStatusChange (int,
     * com.melnerio.offcard.terminal.lite.IConnectionStatus)
     */
    @Override
    protected boolean internalWaitForConnectionStatusChange(int timeout, IConnectionStatus status)
            throws TerminalException {
        // Only statuses created by this class carry an encoding to compare against.
        if (!(status instanceof PcctiConnectionStatus)) {
            throw new IllegalArgumentException("Illegal connection status");
        }
        PcctiConnectionStatus pcctiStatus = (PcctiConnectionStatus) status;

        Stopwatch timer = new Stopwatch();
        timer.start();

        // check if status is already different
        if (updateConnectionStatus(pcctiStatus)) {
            return true;
        }

        // poll for connection status change
        do {
            if (timeout >= 0 && timer.getElapsedTime() >= timeout) {
                return false;
            }
            // delay
            try {
                Thread.sleep(_pollingInterval);
            } catch (InterruptedException exception) {
                // no action on interrupt
            }
        } while (!updateConnectionStatus(pcctiStatus));

        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#isCompatibleConfig(com.melnerio.
     * offcard.terminal.lite.IChannelConfig)
     */
    @Override
    protected boolean isCompatibleConfig(IChannelConfig config) throws TerminalException {
        // The same name with a different id is another slot on the same reader, so it is not
        // compatible. The same slot with a different access mode throws instead of returning
        // false.
        if (getChannelConfig().getName().equals(config.getName())) {
            if (getChannelConfig().getId() != config.getId()) {
                return false;
            } else if (getChannelConfig().getAccessMode().equals(config.getAccessMode())) {
                return true;
            }
            throw new ChannelStateException("slot in use with different access mode");
        }
        return false;
    }

    /**
     * Verifies that the configuration given for an instance is compatible with the configuration of the associated
     * terminal.
     *
     * @param config
     *            Card slot compatibility configuration.
     * @return <code>true</code> if the current channel parameters are compatible with the specified card slot
     *         configuration, or <code>false</code> otherwise.
     * @throws TerminalException
     *             Incompatibility discovered.
     */
    boolean isCompatibleTerminal(IChannelConfig config) throws TerminalException {
        // Unlike isCompatibleConfig, the slot id is ignored, since only the reader and access mode
        // are compared.
        if (getChannelConfig().getName().equals(config.getName())) {
            if (getChannelConfig().getAccessMode().equals(config.getAccessMode())) {
                return true;
            }
            throw new ChannelStateException("slot in use with different access mode");
        }
        return false;
    }

    /**
     * Performs PC/CTI specific cleanup (invalidate channel if required) for a specific PC/CTI exception.
     *
     * @param exception
     *            PC/CTI exception.
     * @return <code>true</code> if the channel is closed.
     * @throws ChannelClosedException
     *             if the channel (and now also slot) channel are closed
     */
    private boolean pcctiCleanup(PcctiException exception) throws ChannelClosedException {
        // The first group of codes closes only the channel. The second also checks the slot and
        // throws if the slot is closed. Unlisted codes leave state alone and return false.
        switch (exception.errorCode()) {

        case PcctiException.ErrorCode.NoIcc:
        case PcctiException.ErrorCode.StateErr:
        case PcctiException.ErrorCode.CommErrIcc:
        case PcctiException.ErrorCode.ResetErr:
        case PcctiException.ErrorCode.IccNotRemoved:
        case PcctiException.ErrorCode.IccNotReq:
            return cleanupChannel();

        case PcctiException.ErrorCode.CommErrCt:
        case PcctiException.ErrorCode.ComxErr:
        case PcctiException.ErrorCode.CthErr:
        case PcctiException.ErrorCode.MemErr:
        case PcctiException.ErrorCode.ServCls:
        case PcctiException.ErrorCode.NotInitial:
            if (cleanupSlot()) {
                throw new ChannelClosedException(exception);
            }
            return _channel == null;

        default:
            break;
        }
        return false;
    }

    /**
     * Gets status information for the current card/ICC (Integrated Circuit Card).
     *
     * @return ICC status code, with the value 0 indicating that no error has occurred with the card.
     * @throws TerminalException
     *             Failure in PC/CTI connection.
     */
    private int pcctiGetIccStatus() throws TerminalException {
        int status = -1;
        try {
            status = _pccti.iccStatus(_hCard);
        } catch (PcctiException exception) {
            pcctiCleanup(exception);
            throw exception;
        }
        // The status is returned even after a non-zero value has closed the channel.
        if (status != 0) {
            cleanupChannel();
        }
        return status;
    }

    /**
     * Gets the card status of the slot associated with this card slot channel.
     *
     * @return Slot status code.
     * @throws TerminalException
     *             Channel, slot or card failure.
     */
    private int pcctiGetStatus() throws TerminalException {
        int status = -1;
        try {
            // Slot ids are 1-based: id 1 reads element 0. An id outside the returned array ends up
            // as "status information not available".
            status = _pccti.getStatus(_hCt)[getChannelConfig().getId() - 1];
        } catch (PcctiException exception) {
            pcctiCleanup(exception);
            throw exception;
        } catch (Exception exception) {
            throw new TerminalException("status information not available", exception);
        }

        // Any status other than 5 closes an open channel.
        if (status != 5) {
            if (_channel != null) {
                cleanupChannel();
            }
        }
        return status;
    }

    /**
     * Updates the current active protocol (if unknown or changed).
     */
    private void updateActiveProtocol() {
        // Set first, so any failure below, including a rejected status word, leaves the protocol
        // Unknown.
        _activeProtocol = TransportProtocolId.Unknown;

        try {
            // Sent to the terminal handle with the slot id as P1. The first response data byte 0
            // means T0, 1 means T1, and any other value stays Unknown.
            CommandApdu getActiveProtocol = new CommandApdu(
                    0x80, 22,
                    getChannelConfig().getId(), 17, 0x00);

            ResponseApdu response = new ResponseApdu(
                    _pccti.send(_hCt, getActiveProtocol.toBytes()));
            response.checkLengthAndStatus(1, 0x9000, null);
            switch (response.getData().get(0)) {
            case 0x00:
                _activeProtocol = TransportProtocolId.T0;
                break;
            case 0x01:
                _activeProtocol = TransportProtocolId.T1;
                break;
            default:
                break;
            }

        } catch (Exception ignore) {
            // active protocol stays unknown
        }
    }

    /**
     * Updates the connection status for the associated PC/CTI card slot.
     *
     * @param pioStatus
     *            PC/CTI connection status.
     * @return <code>true</code> if the status has been updated.
     * @throws TerminalException
     *             Failed to obtain the current connection status.
     */
    private boolean updateConnectionStatus(PcctiConnectionStatus pioStatus) throws TerminalException {
        // Mutates the caller's status object so repeated waits track successive changes.
        PcctiConnectionStatus currentStatus = (PcctiConnectionStatus) internalGetConnectionStatus();
        if (pioStatus.getEncoding() != currentStatus.getEncoding()) {
            pioStatus.setEncoding(currentStatus.getEncoding());
            return true;
        }
        return false;
    }
}
