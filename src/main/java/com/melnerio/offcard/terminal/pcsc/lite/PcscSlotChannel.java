package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IConnectionStatus;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;
import com.melnerio.offcard.terminal.pcsc.PcscException;
import com.melnerio.offcard.terminal.pcsc.PcscJni;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Slot channel backed by one PCSC context per instance. It holds at most one card handle at a time
 * in _hCard, and 0 means no card channel is open.
 */
class PcscSlotChannel extends SlotChannel {
    // Reader state bits signalling that the card is in use (0x100 | 0x80)
    private final static int _ReaderStateInuse = 384;

    private final long _context;

    private final int _shareMode;

    private final PcscJni _pcsc;

    /**
     * Nesting depth of exclusive access. The PCSC transaction is held only while this is above 0.
     */
    private volatile int _exclusiveCount = 0;

    private volatile long _hCard = 0;

    private volatile int _pcscProtocol;

    /**
     * PCSC protocol codes in the caller's order, or null to let PCSC choose.
     */
    private volatile int[] _preferredProtocols = null;

    /**
     * Wraps a raw reader state value. isInUse tests the 384 mask and isPresent tests bit 0x20.
     */
    private class PcscConnectionStatus implements IConnectionStatus {

        int _encoding;

        PcscConnectionStatus(int encoding) {
            _encoding = encoding;
        }

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException("internal error while cloning a PcctiConnectionStatus");
            }
        }

        int getEncoding() {
            return _encoding;
        }

        @Override
        public boolean isInUse() {
            if ((_encoding & _ReaderStateInuse) != 0x00) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isPresent() {
            if ((_encoding & 0x20) == 0x20) {
                return true;
            }
            return false;
        }

        void setEncoding(int encoding) {
            _encoding = encoding;
        }
    }

    /**
     * Maps to PCSC codes, keeping the order and dropping any id other than T0 or T1. Example: {T1,
     * Unknown, T0} gives {2, 1}. Without any T0 or T1 the result is an empty array, not null, so
     * connecting tries nothing and fails.
     */
    private static int[] getPcscPreferredProtocols(TransportProtocolId[] ids) {
        if (ids == null) {
            // No specific protocol was requested...
            // ... allow PCSC to select the most appropriate
            return null;
        }
        if (ids.length == 0) {
            // Empty array = any protocol
            return null;
        }
        // Copy the requested protocols into PCSC array
        int size = 0;
        // The first pass only counts, so the array is sized exactly.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == TransportProtocolId.T0 || ids[i] == TransportProtocolId.T1) {
                size++;
            }
        }
        int[] pcscProtocols = new int[size];
        for (int i = 0, j = 0; i < ids.length; i++) {
            if (ids[i] == TransportProtocolId.T0) {
                pcscProtocols[j++] = 1;
            } else if (ids[i] == TransportProtocolId.T1) {
                pcscProtocols[j++] = 2;
            }
        }
        return pcscProtocols;
    }

    /**
     * Only "Shared" (2) and "Exclusive" (1) are accepted. The match is case-sensitive, and null
     * throws.
     */
    private static int getPcscSharedMode(String accessMode) {
        if ("Shared".equals(accessMode)) {
            return 2;
        } else if ("Exclusive".equals(accessMode)) {
            return 1;
        }
        throw new IllegalArgumentException("illegal access mode");
    }

    PcscSlotChannel(IChannelConfig channelConfig) throws TerminalException {
        super(channelConfig);

        // Determine the access mode of the channel and check it for conformance
        _shareMode = getPcscSharedMode(getChannelConfig().getAccessMode());

        // This enters PCSC resource management
        _pcsc = new PcscJni();
        // Determine the desired scope of the channel
        int scope = PcscJni.Scope.from(channelConfig.getParameter("Scope"));
        // The context is established only after the access mode was accepted. From here on, every
        // failure path must release it.
        _context = _pcsc.establishContext(scope);

        // Check whether the slot channel we are trying to open is actually
        // present in the system
        // This makes sure that an attempt (that will fail later) to open a
        // non-existent card channel will immediately throw essentially a "slot not found"
        // exception in createChannel() rather than deferring this error
        // up to the first call to connect()
        try {
            // Timeout 0 and state 0 make this a non-blocking query. Its result is discarded; only
            // the exception matters.
            _pcsc.getStatus(_context, 0, getChannelConfig().getName(), 0);
        } catch (PcscException e) {
            // The context is released before rethrowing because a constructor that throws leaves
            // no object to close it later.
            try { // make sure to release our PCSC context in case we return from here
                _pcsc.releaseContext(_context);
            } catch (PcscException ignore) {
            }
            throw e;
        }
    }

    /**
     * Ends a held PCSC transaction and resets the count. It needs _hCard still set, so callers
     * must run it before pcscReleaseCard; after release it only zeroes the count. Errors from
     * ending are swallowed.
     */
    private void assertEndExclusive() {
        if (_hCard == 0 || _exclusiveCount <= 0) {
            // card channel closed or not locked
            _exclusiveCount = 0;
            return;
        }

        try {
            _pcsc.endTransaction(_hCard, 0);
        } catch (Exception ignore) {
            // Nothing to do ...
            // channel closed, invalid handle ...
            // we will get notified anyway if run into trouble in
            // other channel operations
        }

        _exclusiveCount = 0;
    }

    /**
     * Codes 0 to 3 for Leave, Reset, Unpower and Eject. Anything else, including null, throws.
     */
    private int getDispositionResetMode(String disposition) {
        if ("Leave".equals(disposition)) {
            return 0;
        } else if ("Reset".equals(disposition)) {
            return 1;
        } else if ("Unpower".equals(disposition)) {
            return 2;
        } else if ("Eject".equals(disposition)) {
            return 3;
        }
        throw new IllegalArgumentException("unsupported disposition: " + disposition);
    }

    /**
     * Same as the disposition mapping but without "Eject".
     */
    private int getInitializationResetMode(String initialization) {
        if ("Leave".equals(initialization)) {
            return 0;
        } else if ("Reset".equals(initialization)) {
            return 1;
        } else if ("Unpower".equals(initialization)) {
            return 2;
        } else {
            throw new IllegalArgumentException("unknown initialization: " + initialization);
        }
    }

    @Override
    protected SlotChannelManager getManager() {
        return PcscSlotChannelManager.getInstance();
    }

    /**
     * JNI Protect!
     */
    @Override
    protected void internalBeginExclusive() throws TerminalException {
        // The write lock keeps the handle and count stable against other operations on this slot.
        // It is released before the PcscException handler runs, so cleanup happens unlocked.
        try {
            // Enter write lock to stop other activities
            _channelLock.lockWrite();

            try {
                assertOpen(false);
                // Check whether this particular card channel is closed
                if (_hCard == 0) {
                    throw new ChannelStateException("card channel is closed");
                }
                // Only the step from 0 to 1 calls beginTransaction; deeper calls just count.
                // Example: begin, begin, end leaves the count at 1 with the transaction still
                // held.
                if (_exclusiveCount == 0) {
                    // Only really allowed to acquire exclusive access if we
                    // do not currently have exclusive access, because bouncing
                    // is not allowed
                    // This is only upper layer bookkeeping!!!
                    _pcsc.beginTransaction(_hCard);
                }
                _exclusiveCount++;
            } finally {
                // Free our internal lock
                _channelLock.unlock();
            }
        } catch (PcscException e) {
            // This will probably never happen on exclusive acquisition, but
            // nevertheless, to be sure update the internal state of the API
            if (pcscCleanup(e)) {
                // true from pcscCleanup means the card channel is gone, so the caller sees a
                // closed channel rather than the raw PCSC error.
                throw new ChannelClosedException(e);
            } else {
                throw e;
            }
        }
    }

    @Override
    protected boolean internalCheckChannelClosed() throws ChannelClosedException {
        if (_hCard == 0) {
            // Card handle already released => Channel closed
            _pcscProtocol = 0;
            _exclusiveCount = 0;
            return true;
        }
        try {
            int[] status = new int[1];
            _pcsc.status(_hCard, status);
            // Only states 4, 5 and 6 count as usable. Any other state releases the handle so later
            // calls see a closed channel.
            switch (status[0]) {
            case 4:
            case 5:
            case 6:
                // Card channel still usable
                return false;
            default:
                // Slot closed, channel closed
                // In this case, make sure our internal handles are closed as well
                assertEndExclusive();
                pcscReleaseCard();
                break;
            }
            return true;
        } catch (PcscException e) {
            // A closed slot is reported to the caller. A closed card is cleaned up locally and
            // reported as true. Any other error leaves the channel counted as open.
            if (e.isSlotChannelClosed()) {
                // TODO better to distinguish between slot and card channel closed (invalid handle => hCard)
                throw new ChannelClosedException(e);
            } else if (e.isCardChannelClosed()) {
                // TODO better to distinguish between slot and card channel closed (invalid handle => hCard)
                // Status unknown but card channel closed
                // In this case, make sure our internal handles are closed as well
                assertEndExclusive();
                pcscReleaseCard();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected boolean internalCheckSlotClosed() {
        try {
            // Check the slot status and cleanup if necessary
            int status = _pcsc.getStatus(_context, 0, getChannelConfig().getName(), 0);
            // Cleanup happens only when the reader is not in use and this slot has a card channel
            // object. The handle and channel are dropped so another channel can get the card.
            if ((status & _ReaderStateInuse) == 0 && _channel != null) {
                // If the card is currently "free", make sure to close ongoing exclusive access for this channel
                // this enables card sharing between channels
                assertEndExclusive();
                // It may happen that multiple threads have done
                // status request (_channel != null) but only
                // one is holding the status lock at a time.
                pcscReleaseCard();
                invalidateChannel();
            }
        } catch (PcscException e) {
            if (e.isSlotChannelClosed()) {
                return true;
            } else if (e.isCardChannelClosed() && _channel != null) {
                // Try to cleanup
                assertEndExclusive();
                pcscReleaseCard();
                invalidateChannel();
            }
        }
        // Returns true only when PCSC reports the slot itself closed.
        return false;
    }

    @Override
    protected void internalCloseSlot() throws TerminalException {
        // Cleanup PCSC resources on the PCSC level
        assertEndExclusive();
        pcscReleaseCard();
        // _context is final and set in the constructor. Release errors are ignored so closing
        // always completes.
        if (_context != 0) {
            try {
                _pcsc.releaseContext(_context);
            } catch (Exception ignore) {
                // Nothing to do ...
                // a) OS will cleanup for us
                // b) we have no more threads accessing the resource anyway due to
                //    proper reference counting
                // no rethrow
            }
        }
    }

    @Override
    protected void internalConnect(IChannelConfig channelConfig) throws TerminalException {

        // Query the preferred protocols
        // appropriately mapped to PCSC protocol codes
        _preferredProtocols = getPcscPreferredProtocols(getChannelConfig().getPreferredProtocols());

        // Check whether card is present if custom timeout specified
        waitForCardToConnect(channelConfig);

        // Establish the connection to the card
        int[] protocol = new int[1];
        // Each preferred protocol is tried in order until one connect succeeds. Each failure
        // releases the partial handle first, so _hCard is 0 after a failed attempt.
        if (_preferredProtocols != null) {
            PcscException connectException = null;
            for (int i = 0; i < _preferredProtocols.length; i++) {
                try {
                    protocol[0] = _preferredProtocols[i];
                    _hCard = _pcsc.connect(_context, getChannelConfig().getName(), _shareMode, protocol);
                    // A fresh handle holds no transaction, so the nesting count starts over.
                    _exclusiveCount = 0;
                    _resetInfo = new Atr(_pcsc.status(_hCard, null));
                    updateActiveProtocol(protocol[0]);
                    break;
                } catch (PcscException e) {
                    // Make sure to release all the resources we may have collected
                    pcscReleaseCard();

                    // No card or a closed slot ends the loop at once. Other errors are kept, and
                    // the next protocol is tried.
                    if (e.noSmartCard()) {
                        throw new TerminalTimeoutException(e);
                    } else if (e.isSlotChannelClosed()) {
                        // The slot has been closed underneath us, the error fits
                        throw new ChannelClosedException(e);
                    }
                    connectException = e;
                }
            }
            // Still 0 means no protocol connected. The last kept PCSC error is thrown, or a
            // generic one when the list was empty.
            if (_hCard == 0) {
                if (connectException != null) {
                    throw connectException;
                }
                throw new TerminalException("preferred protocol(s) not supported");
            }
        } else {
            try {
                // Any protocol (T=0 | T=1)
                protocol[0] = 3;
                _hCard = _pcsc.connect(_context, getChannelConfig().getName(), _shareMode, protocol);
                _exclusiveCount = 0;
                // TODO detect and handle the case where switching from T0 to T1 or T1 to T0 happens
                _resetInfo = new Atr(_pcsc.status(_hCard, null));
                updateActiveProtocol(protocol[0]);
            } catch (PcscException e) {
                // Make sure to release all the resources we may have collected
                pcscReleaseCard();

                if (e.noSmartCard()) {
                    throw new TerminalTimeoutException(e);
                } else if (e.isSlotChannelClosed()) {
                    // The slot has been closed underneath us, the error fits
                    throw new ChannelClosedException(e);
                }
                // All other failures except timeout
                throw e;
            }
        }
    }

    /**
     * Special code for engineering and other purposes.
     *
     * JNI Protect!
     */
    @Override
    protected Bytes internalControl(Bytes command) throws TerminalException {
        // The first four bytes carry the control code, so shorter commands are rejected. The bytes
        // after it are passed as the control payload.
        if (command.getLength() < 4) {
            throw new IllegalArgumentException("control code not specified");
        }

        if (_hCard == 0) {
            throw new TerminalException("control commands not supported without open card channel");

        }
        try {
            int controlCode = (int) command.getLong(0, 4);
            Bytes controlCommand = command.getMid(4, -1);
            return _pcsc.control(_hCard, controlCode, controlCommand);
        } catch (PcscException e) {
            // The cleanup result is ignored, and the PCSC error is rethrown either way. Other
            // failures are wrapped.
            pcscCleanup(e);
            throw e;
        } catch (Exception e) {
            throw new TerminalException(e);
        }
    }

    @Override
    protected SlotCardChannel internalCreateChannel(IChannelConfig channelConfig) {
        return new PcscCardChannel(channelConfig, this);
    }

    @Override
    protected SlotChannelMonitor internalCreateMonitor(IChannelConfig channelConfig) {
        return new PcscChannelMonitor(channelConfig, this);
    }

    @Override
    protected void internalDisconnect(String disposition) throws TerminalException {
        // The disposition is checked first, so an unknown value throws IllegalArgumentException
        // even when no card channel is open.
        int dispo = getDispositionResetMode(disposition);
        if (_hCard == 0) {
            throw new ChannelStateException("inconsistent channel state");
        }
        // Cleanup internal exclusive state
        assertEndExclusive();

        try {
            // The handle is zeroed only after disconnect succeeds. On other errors it stays set.
            _pcsc.disconnect(_hCard, dispo);
            _hCard = 0;
            _pcscProtocol = 0;
        } catch (PcscException e) {
            // When the card was already closed, state is cleared and the channel invalidated, but
            // the caller still gets ChannelClosedException.
            if (e.isCardChannelClosed()) {
                // In case the disconnect went wrong because the card
                // was already closed, not an issue for us ...
                // make sure that we invalidate the channel now
                _hCard = 0;
                _pcscProtocol = 0;
                invalidateChannel();
                throw new ChannelClosedException(e);
            } else {
                throw e;
            }
        }
    }

    @Override
    protected void internalEndExclusive() throws TerminalException {
        try {
            _channelLock.lockWrite();
            try {
                assertOpen(false);
                if (_hCard == 0) {
                    throw new ChannelStateException("card channel closed");
                }
                // If this is not just a bouncing block in ...
                if (_exclusiveCount == 1) {
                    _pcsc.endTransaction(_hCard, 0);
                }
                if (_exclusiveCount > 0) {
                    _exclusiveCount--;
                }
            } finally {
                _channelLock.unlock();
            }
        } catch (PcscException e) {
            if (pcscCleanup(e)) {
                throw new ChannelClosedException(e);
            } else {
                throw e;
            }
        }
    }

    @Override
    protected IConnectionStatus internalGetConnectionStatus() throws TerminalException {
        // Every status query may drop the card channel as a side effect when the reader reports no
        // use (see pcscGetStatus).
        int status = pcscGetStatus();
        return new PcscConnectionStatus(status);
    }

    @Override
    protected boolean internalIsAlive() throws TerminalException {
        // Only ChannelClosedException counts as dead; other terminal errors propagate.
        try {
            pcscGetStatus();
            return true;
        } catch (ChannelClosedException e) {
            return false;
        }
    }

    @Override
    protected boolean internalIsCardPresent() throws TerminalException {
        int status = pcscGetStatus();
        // Card is present based on the present bit of PCSC state
        return (status & 0x20) == 0x20;
    }

    @Override
    protected boolean internalIsConnected() throws TerminalException {
        if (_hCard == 0) {
            // already closed
            return false;
        }

        try {
            int[] status = new int[1];
            _pcsc.status(_hCard, status);
            // States 4 to 6 return true directly. Any other state falls through to the channel
            // cleanup below.
            switch (status[0]) {
            // Only these states keep the card channel open
            case 4:
            case 5:
            case 6:
                return true;
            }
        } catch (PcscException e) {
            // If cleanup itself throws, for example on a closed slot, the channel is reported as
            // not connected.
            try {
                if (pcscCleanup(e)) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        } catch (Exception e) {
            throw new TerminalException("status information not available", e);
        }

        try {
            if (cleanupChannel()) {
                // our internal cleanup has shown a closed card channel
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void internalReset(String initialization) throws TerminalException {
        // This is checked before locking, so a bad initialization value throws without touching
        // the channel.
        int init = getInitializationResetMode(initialization);
        try {
            _channelLock.lockWrite();
            try {
                assertOpen(true);
                if (_hCard == 0) {
                    throw new ChannelStateException("card channel is closed");
                }
                // Ensure to end exclusive before trying to Reconnect
                int previousExclusiveCount = _exclusiveCount;
                // The transaction must end before reconnecting. The saved depth is restored
                // afterwards, so callers holding exclusive access still hold it after the reset.
                assertEndExclusive();
                boolean isReconnected = false;
                int[] protocol = new int[1];
                if (_preferredProtocols != null) {
                    // Protocols are tried in order. Only a closed slot aborts; any other failure
                    // moves on to the next protocol and finally to code 3.
                    for (int i = 0; i < _preferredProtocols.length; i++) {
                        try {
                            protocol[0] = _preferredProtocols[i];
                            _pcsc.reconnect(_hCard, _shareMode, init, protocol);
                            _resetInfo = new Atr(_pcsc.status(_hCard, null));
                            updateActiveProtocol(protocol[0]);
                            isReconnected = true;
                            break;
                        } catch (PcscException e) {
                            if (e.isSlotChannelClosed()) {
                                // The slot has been closed underneath us, the error fits
                                throw e;
                            }
                        } catch (Exception ignored) {
                            // Exceptions while getting the card information
                            // don't matter anymore now
                        }
                    }
                }
                if (!isReconnected) {
                    // FIXME When available, full reset should be selected (ATR specifically says)
                    protocol[0] = 3;
                    _pcsc.reconnect(_hCard, _shareMode, init, protocol);
                    _resetInfo = new Atr(_pcsc.status(_hCard, null));
                    updateActiveProtocol(protocol[0]);
                }
                // beginTransaction runs once, then the full nesting depth is restored so existing
                // end calls stay balanced.
                if (previousExclusiveCount > 0) {
                    // Bring back the previous state if the channel was exclusively locked
                    // prior to calling the reset() operation
                    _pcsc.beginTransaction(_hCard);
                    _exclusiveCount = previousExclusiveCount;
                }
            } finally {
                _channelLock.unlock();
            }
        } catch (ChannelStateException e) {
            throw e;
        } catch (PcscException e) {
            if (pcscCleanup(e)) {
                throw new ChannelClosedException(e);
            } else {
                throw e;
            }
        } catch (Exception e) {
            throw new TerminalException(e);
        }
    }

    /**
     * JNI Protect!
     */
    @Override
    protected Bytes internalSend(Bytes command) throws TerminalException {
        if (_hCard == 0) {
            throw new ChannelClosedException();
        }
        Bytes t0Case4Command = null;
        try {
            // FIXME Why does this only apply for T0 protocol? Why is Le required? Leave out tracing?
            if (_pcscProtocol == 1 && command.getLength() > 5) {
                try {
                    CommandApdu apdu = new CommandApdu(command);
                    if (apdu.getData().getLength() > 0 && apdu.isLePresent()) {
                        t0Case4Command = apdu.toBytes();
                    }
                    apdu.getData().zeroFill();
                } catch (Exception ignore) {
                    // No offense to protocol, may just be some special command
                    // transfer should work anyways
                }
            }
            Bytes cmdBuffer = (t0Case4Command != null ? t0Case4Command : command);
            return _pcsc.transmit(_hCard, _pcscProtocol, cmdBuffer);
        } catch (PcscException e) {
            if (pcscCleanup(e)) {
                throw new ChannelClosedException(e);
            } else {
                throw e;
            }
        } finally {
            // Because the CommandBuffer may have been stored and we don't know
            if (t0Case4Command != null) {
                // The serialized copy is wiped after every transmit, whether it succeeded or not.
                t0Case4Command.zeroFill();
            }
        }
    }

    /**
     * JNI Protect!
     */
    @Override
    protected ResponseApdu internalSend(CommandApdu command) throws TerminalException {
        if (_hCard == 0) {
            throw new ChannelClosedException();
        }
        Bytes cmdBuffer = null;

        try {
            // Special case T=0 and Case 4 where some implementations behave weird -> Workaround
            // FIXME Shouldn't we rather use transmitExtended=true than modify the C-APDU?
            if (_pcscProtocol == 1 && command.getData().getLength() > 0 && command.isLePresent()) {
                // Case 4, T=0 command: work on a private copy
                CommandApdu cmd = (CommandApdu) command.clone();
                cmdBuffer = cmd.toBytes();
                cmd.getData().zeroFill();
            } else {
                // No such need, simply give me the normal command
                cmdBuffer = command.toBytes();
            }

            // cmdBuffer is wiped in the finally block on every path, so its bytes must not be used
            // once this method returns.
            Bytes response = _pcsc.transmit(_hCard, _pcscProtocol, cmdBuffer);
            return ResponseApdu.createChecked(response);

        } catch (PcscException e) {
            if (pcscCleanup(e)) {
                throw new ChannelClosedException(e);
            } else {
                throw e;
            }
        } catch (TerminalException e) {
            throw e; // already prepared
        } finally {
            // Better throw the buffer away by overwriting with a '00' digit
            if (cmdBuffer != null) {
                cmdBuffer.zeroFill();
            }
        }
    }

    @Override
    protected boolean internalWaitForCardAbsent(int timeout) throws TerminalException {
        int status = 0;
        try {
            // Retrieve initial status value
            // Note: Call must complete immediately
            status = _pcsc.getStatus(_context, 0, getChannelConfig().getName(), 0);
            // First a non-blocking read of the current state, then a blocking wait starting from
            // that state. The wait is skipped when the card is already absent. A negative timeout
            // becomes -1, which waits without limit.
            if ((status & 0x20) == 0x20) {
                // Card is present => Wait for card absent event
                int pcscTimeout = (timeout < 0 ? -1 : timeout);
                // Call must only return on certain card removed event
                status = _pcsc.getStatus(_context, pcscTimeout, getChannelConfig().getName(), status);
            }
        } catch (PcscException e) {
            pcscCleanup(e);
            throw e;
        }
        if ((status & _ReaderStateInuse) == 0) {
            // If the card is currently "free", clean up if I have a channel
            cleanupChannel();
        }
        // Card is absent based on the present bit of PCSC state
        return (status & 0x20) != 0x20;
    }

    /**
     *
     * @param timeout If < 0 -> unlimited timeout
     * @return true if card present, false otherwise
     * @throws TerminalException
     */
    @Override
    protected boolean internalWaitForCardPresent(int timeout) throws TerminalException {
        int status = 0;
        try {
            // Retrieve initial status value
            // Note: Call must complete immediately
            status = _pcsc.getStatus(_context, 0, getChannelConfig().getName(), 0);
            // Same two-step pattern as waiting for absence; the wait is skipped when the card is
            // already present.
            if ((status & 0x20) != 0x20) {
                // Card is absent => Wait for card present event
                int pcscTimeout = (timeout < 0 ? -1 : timeout);
                // Call must only return on certain card inserted event
                status = _pcsc.getStatus(_context, pcscTimeout, getChannelConfig().getName(), status);
            }
        } catch (PcscException e) {
            pcscCleanup(e);
            throw e;
        }
        if ((status & _ReaderStateInuse) == 0) {
            // If the card is currently "free", then silently cleanup an
            // existing card channel
            cleanupChannel();
        }
        // Card is present based on the present bit of PCSC state
        return (status & 0x20) == 0x20;
    }

    /**
     *
     * @param timeout Maximum wait time in milliseconds, if < 0 -> unlimited timeout.
     * @return true if status changed
     * @throws TerminalException
     */
    @Override
    protected boolean internalWaitForConnectionStatusChange(int timeout, IConnectionStatus status)
            throws TerminalException {
        // Only objects from internalGetConnectionStatus are accepted. The given object is updated
        // in place on a change, so passing it again waits for the next change.
        if (!(status instanceof PcscConnectionStatus)) {
            throw new IllegalArgumentException("Illegal connection status");
        }
        PcscConnectionStatus pcscStatus = (PcscConnectionStatus) status;
        int pcscTimeout = (timeout < 0 ? -1 : timeout);

        int encoding = pcscStatus.getEncoding();
        int currentEncoding = 0;
        try {
            // Update the status, the method blocks unless a status change occurs
            // to the value provided in encoding=<previousENC>
            currentEncoding = _pcsc.getStatus(_context, pcscTimeout, getChannelConfig().getName(), encoding);
        } catch (PcscException e) {
            // Clean up if something goes wrong here
            pcscCleanup(e);
            throw e;
        }
        if ((currentEncoding & _ReaderStateInuse) == 0) {
            // If the card was busy until this point in time but now is no longer
            // in use, we potentially need to clean up our own internal locks
            cleanupChannel();
        }
        // Whole state values are compared, so any bit change counts, not only presence.
        if (encoding != currentEncoding) {
            // Event detected, store the new value in the given status
            pcscStatus.setEncoding(currentEncoding);
            return true;
        }
        return false;
    }

    @Override
    protected boolean isCompatibleConfig(IChannelConfig config) throws TerminalException {
        // Name and id must match for reuse. A matching slot with another access mode throws
        // instead of returning false.
        if (!getChannelConfig().getName().equals(config.getName()) || getChannelConfig().getId() != config.getId()) {
            return false;
        }
        if (getChannelConfig().getAccessMode().equals(config.getAccessMode())) {
            return true;
        }
        // FIXME This should be reviewed to allow different access modes if compatible
        // But the edge case where a channel to an existing slot is supposed to have more
        // permissions cannot happen.
        throw new ChannelStateException("slot in use with different access mode");
    }

    /**
     * Returns true when the card channel is to be treated as closed. A closed slot whose cleanup
     * reports true throws ChannelClosedException instead of returning.
     */
    private boolean pcscCleanup(PcscException e) throws ChannelClosedException {
        if (e.isSlotChannelClosed()) {
            // The slot has been closed underneath us, the error fits
            // But make sure to perform cleanup
            if (cleanupSlot()) {
                throw new ChannelClosedException(e);
            }
            // All others try to keep the slot open, card closure might be critical
            return (_channel == null);
        }
        // If it is a card error, then we need to take the same action early ...
        if (e.isCardChannelClosed()) {
            // Invalidate the card channel if not already done
            return cleanupChannel();
        }
        return false;
    }

    private int pcscGetStatus() throws TerminalException {
        int status = 0;

        try {
            status = _pcsc.getStatus(_context, 0, getChannelConfig().getName(), 0);
        } catch (PcscException e) {
            // Clean up if something goes wrong here
            pcscCleanup(e);
            throw e;
        }
        // Side effect: a reader not in use drops any card channel held by this slot.
        if ((status & _ReaderStateInuse) == 0) {
            // If the card is currently "free", clean up if I have a channel
            cleanupChannel();
        }
        return status;
    }

    /**
     * Releases the card handle while only taking into account PCSC interface objects
     */
    private void pcscReleaseCard() {
        // Per-card state is reset even when no handle was held. Disconnect uses code 0, which this
        // class maps to "Leave", and its errors are ignored.
        if (_hCard != 0) {
            try {
                _pcsc.disconnect(_hCard, 0);
            } catch (Exception ignore) {
                // Nothing to do ...
                // a) OS will cleanup for us
                // b) we have no more threads accessing the resource anyway due to
                //    proper reference counting
                // => no rethrow
            }
            _hCard = 0;
        }
        _pcscProtocol = 0;
        _exclusiveCount = 0;
        _resetInfo = null;
        _activeProtocol = null;
    }

    /**
     * 1 maps to T0, 2 to T1 and anything else to Unknown. The raw code is still stored and passed
     * to transmit.
     */
    private void updateActiveProtocol(int protocol) {
        _pcscProtocol = protocol;
        _activeProtocol = TransportProtocolId.Unknown;
        switch (_pcscProtocol) {
        case 1:
            _activeProtocol = TransportProtocolId.T0;
            break;
        case 2:
            _activeProtocol = TransportProtocolId.T1;
            break;
        }
    }

    /**
     * Waits for insertion only when an open timeout is set; 0 skips the wait. Every failure and a
     * timeout are ignored, so connect reports the outcome.
     */
    private void waitForCardToConnect(IChannelConfig channelConfig) {
        int timeout = channelConfig.getOpenTimeout();
        if (timeout != 0) { // timeout == 0 => connect immediately
            try {
                // Initially retrieve the current status of the slot
                // Note: Call must complete immediately
                int status = _pcsc.getStatus(_context, 0, getChannelConfig().getName(), 0);
                if ((status & 0x20) == 0) {
                    // Card is absent => Wait for card present event
                    int pcscTimeout = (timeout < 0 ? -1 : timeout);
                    // Call must only return on certain card inserted event
                    _pcsc.getStatus(_context, pcscTimeout, getChannelConfig().getName(), status);
                }
            } catch (Exception ignore) {
                // Nothing to do ...
                // Will fail subsequent connect anyway!
            }
        }
    }
}
