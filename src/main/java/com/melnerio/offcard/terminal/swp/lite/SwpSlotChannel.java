/*
 * Drives one card reader slot through the native SWP binding. The constructor opens a reader
 * context, connect obtains a card handle using the configured share mode and preferred protocols,
 * and APDUs and control commands then go over that handle. Nested exclusive sections are counted
 * so that the native transaction begins only on the first entry and ends on the last exit.
 * Reader-state polls back the wait and status methods, and a clear in-use bit in any poll runs
 * channel cleanup. Native errors pass through swpCleanup, which decides whether the card channel
 * or the whole slot closed.
 */
package com.melnerio.offcard.terminal.swp.lite;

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
import com.melnerio.offcard.terminal.swp.SwpException;
import com.melnerio.offcard.terminal.swp.SwpJni;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * The card state (_hCard, _swpProtocol, _exclusiveCount, _resetInfo, _activeProtocol) is reset
 * together by swpReleaseCard. A zero _hCard means no card channel is open.
 */
public class SwpSlotChannel extends SlotChannel {

    /**
     * Mask tested against reader-state words from getStatus; when none of its bits are set, the
     * reader counts as not in use and the card channel is cleaned up.
     */
    private final static int _ReaderStateInuse = 384;

    /**
     * Maps the configured protocols to native codes in the given order and drops anything but T0
     * and T1. Example: [T1, Unknown, T0] gives size 2 in the first pass and yields {T1 code, T0
     * code}. Null or empty input returns null, which selects the any-protocol path. Input with
     * neither protocol returns an empty array, so connect tries nothing and reports the protocols
     * as unsupported.
     */
    private static int[] getSwpPreferredProtocols(TransportProtocolId[] ids) {
        if (ids == null) {
            return null;
        }
        if (ids.length == 0) {
            return null;
        }

        int size = 0;
        for (int i = 0; i < ids.length; i++) {
            if ((ids[i] == TransportProtocolId.T0)
                    || (ids[i] == TransportProtocolId.T1)) {
                size = size + 1;
            }
        }

        // native protocol codes: 1 = T0, 2 = T1
        int[] swpProtocols = new int[size];
        int j = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == TransportProtocolId.T0) {
                swpProtocols[j++] = SwpJni.Protocol.T0;
            } else if (ids[i] == TransportProtocolId.T1) {
                swpProtocols[j++] = SwpJni.Protocol.T1;
            }
        }
        return swpProtocols;
    }

    /**
     * Only the exact strings Shared and Exclusive are accepted; anything else, null included,
     * throws before the constructor opens a native context.
     */
    private static int getSwpSharedMode(String accessMode) {
        if ("Shared".equals(accessMode)) {
            return SwpJni.ShareMode.Shared;
        } else if ("Exclusive".equals(accessMode)) {
            return SwpJni.ShareMode.Exclusive;
        }
        throw new java.lang.IllegalArgumentException("illegal access mode");
    }

    /**
     * Nesting depth of exclusive sections; the native transaction is held while it is above zero.
     */
    private volatile int _exclusiveCount = 0;
    private volatile long _hCard = 0;
    private final SwpJni _swp;
    private final long _context;
    private volatile int _swpProtocol;

    /**
     * Converted preferences kept from the last connect, so reset retries them in the same order.
     */
    private volatile int[] _preferredProtocols = null;
    private final int _shareMode;

    SwpSlotChannel(IChannelConfig channelConfig)
            throws TerminalException {
        super(channelConfig);

        _shareMode = getSwpSharedMode(getChannelConfig().getAccessMode());
        _swp = new SwpJni();

        int scope = SwpJni.Scope.from(channelConfig.getParameter("Scope"));
        _context = _swp.establishContext(scope);
        // The zero-timeout probe with an Unaware known state checks that the named reader can be
        // queried. On failure the new context is released, ignoring any release error, and the
        // original error is rethrown.
        try {
            _swp.getStatus(_context,
                    0,
                    getChannelConfig().getName(),
                    SwpJni.ReaderState.Unaware);
        } catch (SwpException e) {
            try {
                _swp.releaseContext(_context);
            } catch (SwpException ignore) {
            }
            throw e;
        }
    }

    /**
     * Ends the native transaction only when a handle exists and depth is above zero, ignoring
     * failures. Depth is reset to zero in every case. It runs before disconnect, release or
     * reconnect so the transaction does not outlive the handle.
     */
    private void assertEndExclusive() {
        if (_hCard != 0) {
            if (_exclusiveCount > 0) {
                try {
                    _swp.endTransaction(_hCard, SwpJni.Disposition.Leave);
                } catch (Exception ignore) {
                }
            }
        }
        _exclusiveCount = 0;
    }

    private int getDispositionResetMode(String disposition) {
        if ("Leave".equals(disposition)) {
            return SwpJni.Disposition.Leave;
        } else if ("Reset".equals(disposition)) {
            return SwpJni.Disposition.Reset;
        } else if ("Unpower".equals(disposition)) {
            return SwpJni.Disposition.Unpower;
        } else if ("Eject".equals(disposition)) {
            return SwpJni.Disposition.Eject;
        }
        throw new IllegalArgumentException("unsupported disposition: " + disposition);
    }

    /**
     * Unlike the disconnect dispositions, Eject is not accepted here, so resetting with Eject
     * throws IllegalArgumentException.
     */
    private int getInitializationResetMode(String initialization) {
        if ("Leave".equals(initialization)) {
            return SwpJni.Disposition.Leave;
        } else if ("Reset".equals(initialization)) {
            return SwpJni.Disposition.Reset;
        } else if ("Unpower".equals(initialization)) {
            return SwpJni.Disposition.Unpower;
        }
        throw new IllegalArgumentException("unknown initialization: " + initialization);
    }

    @Override
    protected SlotChannelManager getManager() {
        return SwpSlotChannelManager.getInstance();
    }

    /**
     * Only the step from depth 0 to 1 calls beginTransaction. Example: begin, begin, end, end
     * moves the depth 0,1,2,1,0 and issues one begin and one end. The write lock keeps the handle
     * check, the depth update and the native call together.
     */
    @Override
    protected void internalBeginExclusive()
            throws TerminalException {

        try {
            this._channelLock.lockWrite();
            try {
                assertOpen(false);
                if (_hCard != 0) {
                    if (_exclusiveCount == 0) {
                        _swp.beginTransaction(_hCard);
                    }
                    _exclusiveCount = _exclusiveCount + 1;
                } else {
                    throw new ChannelStateException("card channel is closed");
                }
            } finally {
                this._channelLock.unlock();
            }
        } catch (SwpException e) {
            // True from swpCleanup means the failure closed the channel, so it is surfaced as
            // ChannelClosedException.
            if (this.swpCleanup(e)) {
                throw new ChannelClosedException(e);
            }
            throw e;
        }
    }

    /**
     * Powered, Negotiable and Specific keep the channel open; any other state ends the
     * transaction, releases the handle and returns true. A slot-closed error escalates, a
     * card-closed error releases the handle, and other native errors count as still open.
     */
    @Override
    protected boolean internalCheckChannelClosed()
            throws ChannelClosedException {
        if (_hCard == 0) {
            _swpProtocol = 0;
            _exclusiveCount = 0;
            return true;
        }

        try {
            int[] status = new int[1];
            _swp.status(_hCard, status);

            // card states in which the card channel is still usable
            switch (status[0]) {
                case SwpJni.Status.Powered:
                case SwpJni.Status.Negotiable:
                case SwpJni.Status.Specific:
                    return false;
            }
            assertEndExclusive();
            swpReleaseCard();
            return true;
        } catch (SwpException e) {
            if (e.isSlotChannelClosed()) {
                throw new ChannelClosedException(e);
            }
            if (e.isCardChannelClosed()) {
                assertEndExclusive();
                swpReleaseCard();
                return true;
            }
            return false;
        }
    }

    /**
     * Polls without waiting. A clear in-use bit or a card-closed error drops the handle and
     * channel if a channel object exists. Returns true only when the native call reports the slot
     * itself closed.
     */
    @Override
    protected boolean internalCheckSlotClosed() {
        try {
            int status = _swp.getStatus(_context,
                    0,
                    getChannelConfig().getName(),
                    SwpJni.ReaderState.Unaware);

            if ((status & _ReaderStateInuse) == 0) {
                if (_channel != null) {
                    assertEndExclusive();
                    swpReleaseCard();
                    invalidateChannel();
                }
            }
        } catch (SwpException e) {
            if (e.isSlotChannelClosed()) {
                return true;
            }
            if (e.isCardChannelClosed()) {
                if (_channel != null) {
                    assertEndExclusive();
                    swpReleaseCard();
                    invalidateChannel();
                }
            }
        }
        return false;
    }

    /**
     * The transaction and card handle are ended before the context they belong to is released;
     * errors from releasing the context are ignored.
     */
    @Override
    protected void internalCloseSlot()
            throws TerminalException {
        assertEndExclusive();
        swpReleaseCard();

        if (_context != 0) {
            try {
                _swp.releaseContext(_context);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * With preferences, protocols are tried in order until one connects. A failed try releases any
     * partial handle: no-card becomes TerminalTimeoutException and slot-closed becomes
     * ChannelClosedException at once, while other errors are kept and the next protocol is tried.
     * If none connects, the last kept error is thrown. Without preferences, one any-protocol
     * connect is made.
     */
    @Override
    protected void internalConnect(IChannelConfig channelConfig)
            throws TerminalException {
        SwpException connectException;

        _preferredProtocols = getSwpPreferredProtocols(getChannelConfig().getPreferredProtocols());
        waitForCardToConnect(channelConfig);

        int[] protocol = new int[1];
        if (_preferredProtocols != null) {
            connectException = null;
            for (int i = 0; i < _preferredProtocols.length; i++) {
                try {
                    protocol[0] = _preferredProtocols[i];
                    _hCard = _swp.connect(_context,
                            getChannelConfig().getName(),
                            _shareMode,
                            protocol);
                    _exclusiveCount = 0;
                    _resetInfo = new Atr(_swp.status(_hCard, null));
                    // protocol[0] is read back after connect and taken as the negotiated protocol.
                    updateActiveProtocol(protocol[0]);
                    break;
                } catch (SwpException e) {
                    swpReleaseCard();
                    if (e.noSmartCard()) {
                        throw new com.melnerio.offcard.terminal.TerminalTimeoutException(e);
                    }
                    if (e.isSlotChannelClosed()) {
                        throw new ChannelClosedException(e);
                    }
                    connectException = e;
                }
            }
            if (_hCard == 0) {
                if (connectException != null) {
                    throw connectException;
                }
                throw new TerminalException("preferred protocol(s) not supported");
            }
        } else {
            try {
                // any protocol
                protocol[0] = 3;
                _hCard = _swp.connect(_context,
                        getChannelConfig().getName(),
                        _shareMode,
                        protocol);
                _exclusiveCount = 0;
                _resetInfo = new Atr(_swp.status(_hCard, null));
                updateActiveProtocol(protocol[0]);
            } catch (SwpException e) {
                swpReleaseCard();
                if (e.noSmartCard()) {
                    throw new TerminalTimeoutException(e);
                }
                if (e.isSlotChannelClosed()) {
                    throw new ChannelClosedException(e);
                }
                throw e;
            }
        }
    }

    /**
     * The first four bytes are the control code and the rest is the payload. Example: a six-byte
     * command gives a code from bytes 0 to 3 and a two-byte payload. An open card handle is
     * required. Native errors pass through swpCleanup but are rethrown unchanged, and other
     * failures are wrapped in TerminalException.
     */
    @Override
    protected Bytes internalControl(Bytes command)
            throws TerminalException {
        if (command.getLength() < 4) {
            throw new IllegalArgumentException("control code not specified");
        }

        if (_hCard == 0) {
            throw new com.melnerio.offcard.terminal.TerminalException("control commands not supported without open card channel");
        }

        try {
            int controlCode = (int) command.getLong(0, 4);
            Bytes controlCommand = command.getMid(4, -1);

            return _swp.control(_hCard,
                    controlCode,
                    controlCommand);
        } catch (SwpException e) {
            this.swpCleanup(e);
            throw e;
        } catch (Exception e) {
            throw new com.melnerio.offcard.terminal.TerminalException(e);
        }
    }

    @Override
    protected SlotCardChannel internalCreateChannel(IChannelConfig channelConfig) {
        return new SwpCardChannel_ori(channelConfig, this);
    }

    @Override
    protected SlotChannelMonitor internalCreateMonitor(IChannelConfig channelConfig) {
        return new SwpChannelMonitor(channelConfig, this);
    }

    @Override
    protected void internalDisconnect(String disposition)
            throws TerminalException {
        // The disposition is checked before the handle, so an unknown value throws
        // IllegalArgumentException even when no card is connected.
        final int dispo = this.getDispositionResetMode(disposition);

        if (_hCard == 0) {
            throw new ChannelStateException("inconsistent channel state");
        }

        this.assertEndExclusive();

        try {
            _swp.disconnect(_hCard, dispo);
            _hCard = 0;
            _swpProtocol = 0;
        } catch (SwpException e) {
            // When the card channel is already closed, the handle is still cleared and the channel
            // invalidated before the error is reported.
            if (e.isCardChannelClosed()) {
                _hCard = 0;
                _swpProtocol = 0;
                invalidateChannel();
                throw new ChannelClosedException(e);
            }
            throw e;
        }
    }

    /**
     * Mirror of internalBeginExclusive: endTransaction runs only at depth exactly 1. Depth never
     * drops below zero, so an extra end at depth 0 does nothing.
     */
    @Override
    protected void internalEndExclusive()
            throws TerminalException {

        try {
            this._channelLock.lockWrite();
            try {
                assertOpen(false);
                if (_hCard != 0) {
                    if (_exclusiveCount == 1) {
                        _swp.endTransaction(_hCard, SwpJni.Disposition.Leave);
                    }
                    if (_exclusiveCount > 0) {
                        _exclusiveCount = _exclusiveCount - 1;
                    }
                } else {
                    throw new ChannelStateException("card channel closed");
                }
            } finally {
                this._channelLock.unlock();
            }
        } catch (SwpException e) {
            if (this.swpCleanup(e)) {
                throw new ChannelClosedException(e);
            }
            throw e;
        }
    }

    @Override
    protected IConnectionStatus internalGetConnectionStatus()
            throws TerminalException {
        int status = swpGetStatus();
        return new SwpConnectionStatus(status);
    }

    /**
     * Only ChannelClosedException counts as not alive; other terminal errors propagate.
     */
    @Override
    protected boolean internalIsAlive()
            throws TerminalException {
        try {
            this.swpGetStatus();
            return true;
        } catch (ChannelClosedException e) {
            return false;
        }
    }

    @Override
    protected boolean internalIsCardPresent()
            throws TerminalException {
        int status = swpGetStatus();
        return ((status & SwpJni.ReaderState.Present) == SwpJni.ReaderState.Present);
    }

    /**
     * A usable card state returns true. Any other state runs cleanupChannel and reports connected
     * only if that returns false. A native error reports disconnected when swpCleanup says the
     * channel closed or throws.
     */
    @Override
    protected boolean internalIsConnected()
            throws TerminalException {
        if (_hCard == 0) {
            return false;
        }

        try {
            int[] status = new int[1];
            _swp.status(_hCard, status);

            // card states in which the card channel is still usable
            switch (status[0]) {
                case SwpJni.Status.Powered:
                case SwpJni.Status.Negotiable:
                case SwpJni.Status.Specific:
                    return true;
            }
        } catch (SwpException e) {
            try {
                if (this.swpCleanup(e)) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        } catch (Exception e) {
            throw new com.melnerio.offcard.terminal.TerminalException("status information not available", e);
        }
        try {
            if (this.cleanupChannel()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The exclusive depth is saved and the transaction ended before reconnecting. Preferred
     * protocols are retried in order, skipping failures other than slot-closed, and an
     * any-protocol reconnect is the fallback. One transaction is then begun and the saved depth
     * restored. Example: at depth 2, the reset ends the transaction, reconnects, begins once and
     * sets the depth back to 2.
     */
    @Override
    protected void internalReset(String initialization)
            throws TerminalException {
        int init = this.getInitializationResetMode(initialization);

        try {
            this._channelLock.lockWrite();
            try {
                assertOpen(true);
                if (_hCard != 0) {
                    int previousExclusiveCount = _exclusiveCount;

                    this.assertEndExclusive();

                    boolean isReconnected = false;
                    int[] protocol = new int[1];
                    if (_preferredProtocols != null) {
                        for (int i = 0; i < _preferredProtocols.length; i++) {
                            try {
                                protocol[0] = _preferredProtocols[i];
                                _swp.reconnect(_hCard,
                                        _shareMode,
                                        init,
                                        protocol);
                                _resetInfo = new Atr(_swp.status(_hCard, null));
                                updateActiveProtocol(protocol[0]);
                                isReconnected = true;
                                break;
                            } catch (SwpException e) {
                                if (e.isSlotChannelClosed()) {
                                    throw e;
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }

                    if (!isReconnected) {
                        // any protocol
                        protocol[0] = 3;
                        _swp.reconnect(_hCard,
                                _shareMode,
                                init,
                                protocol);
                        _resetInfo = new Atr(_swp.status(_hCard, null));
                        updateActiveProtocol(protocol[0]);
                    }

                    if (previousExclusiveCount > 0) {
                        _swp.beginTransaction(_hCard);
                        _exclusiveCount = previousExclusiveCount;
                    }
                } else {
                    throw new ChannelStateException("card channel is closed");
                }
            } finally {
                this._channelLock.unlock();
            }
        } catch (ChannelStateException e) {
            // Caught before the generic handler, so state errors pass unchanged instead of being
            // wrapped in TerminalException.
            throw e;
        } catch (SwpException e) {
            if (this.swpCleanup(e)) {
                throw new ChannelClosedException(e);
            }
            throw e;
        } catch (Exception e) {
            throw new TerminalException(e);
        }
    }

    /**
     * Under T0, a case 4 command (data and Le) is re-encoded without Le. Commands of five bytes or
     * fewer have no data and are sent as given. If parsing fails, the original bytes are sent. The
     * re-encoded buffer is zero-filled after transmit, and the raw response is returned without
     * status checks.
     */
    @Override
    protected Bytes internalSend(Bytes command)
            throws TerminalException {
        if (_hCard == 0) {
            throw new ChannelClosedException();
        }

        Bytes t0Case4Command = null;
        try {
            // T0 case 4 commands are sent without Le
            if (_swpProtocol == SwpJni.Protocol.T0) {
                if (command.getLength() > 5) {
                    try {
                        CommandApdu apdu = new CommandApdu(command);
                        if ((apdu.getData().getLength() > 0) && apdu.isLePresent()) {
                            apdu.unsetLe();
                            t0Case4Command = apdu.toBytes();
                        }
                        apdu.getData().zeroFill();
                    } catch (Exception ignore) {
                    }
                }
            }
            final Bytes cmdBuffer = (t0Case4Command != null) ? t0Case4Command : command;
            return _swp.transmit(_hCard, _swpProtocol, cmdBuffer);
        } catch (SwpException e) {
            if (this.swpCleanup(e)) {
                throw new ChannelClosedException(e);
            }
            throw e;
        } finally {
            if (t0Case4Command != null) {
                t0Case4Command.zeroFill();
            }
        }
    }

    /**
     * Same T0 rule as the byte variant, but Le is removed on a clone. The serialized buffer is
     * zero-filled in the finally block, and the response is built by ResponseApdu.createChecked.
     */
    @Override
    protected ResponseApdu internalSend(CommandApdu command)
            throws TerminalException {
        if (_hCard == 0) {
            throw new ChannelClosedException();
        }

        Bytes cmdBuffer = null;
        try {
            if ((_swpProtocol == SwpJni.Protocol.T0) &&
                    (command.getData().getLength() > 0) &&
                    command.isLePresent()) {
                CommandApdu cmd = (CommandApdu) command.clone();
                cmd.unsetLe();
                cmdBuffer = cmd.toBytes();
                cmd.getData().zeroFill();
            } else {
                cmdBuffer = command.toBytes();
            }

            Bytes response = _swp.transmit(_hCard,
                    _swpProtocol,
                    cmdBuffer);

            return ResponseApdu.createChecked(response);
        } catch (SwpException e) {
            if (this.swpCleanup(e)) {
                throw new com.melnerio.offcard.terminal.ChannelClosedException(e);
            }
            throw e;
        } catch (TerminalException e) {
            throw e;
        } finally {
            if (cmdBuffer != null) {
                cmdBuffer.zeroFill();
            }
        }
    }

    /**
     * A non-blocking poll comes first; a blocking second poll is made only if a card is present,
     * passing the first word as the known state. A negative timeout is passed as -1. A clear
     * in-use bit runs cleanupChannel. Returns true when the final word lacks part of the Present
     * mask.
     */
    @Override
    protected boolean internalWaitForCardAbsent(int timeout)
            throws TerminalException {
        int status = 0;
        try {
            status = _swp.getStatus(_context,
                    0,
                    getChannelConfig().getName(),
                    SwpJni.ReaderState.Unaware);

            if ((status & SwpJni.ReaderState.Present) == SwpJni.ReaderState.Present) {
                int swpTimeout = (timeout < 0) ? -1 : timeout;

                status = _swp.getStatus(_context,
                        swpTimeout,
                        getChannelConfig().getName(),
                        status);
            }
        } catch (SwpException e) {
            this.swpCleanup(e);
            throw e;
        }

        if ((status & _ReaderStateInuse) == 0) {
            this.cleanupChannel();
        }

        return ((status & SwpJni.ReaderState.Present) != SwpJni.ReaderState.Present);
    }

    /**
     * Counterpart of internalWaitForCardAbsent: it blocks only when no card is seen at first and
     * returns true when the full Present mask is set.
     */
    @Override
    protected boolean internalWaitForCardPresent(int timeout)
            throws TerminalException {
        int status = 0;
        try {
            status = _swp.getStatus(_context,
                    0,
                    getChannelConfig().getName(),
                    SwpJni.ReaderState.Unaware);

            if ((status & SwpJni.ReaderState.Present) != SwpJni.ReaderState.Present) {
                int swpTimeout = (timeout < 0) ? -1 : timeout;

                status = _swp.getStatus(_context,
                        swpTimeout,
                        getChannelConfig().getName(),
                        status);
            }
        } catch (SwpException e) {
            this.swpCleanup(e);
            throw e;
        }

        if ((status & _ReaderStateInuse) == 0) {
            this.cleanupChannel();
        }

        return ((status & SwpJni.ReaderState.Present) == SwpJni.ReaderState.Present);
    }

    /**
     * The caller's stored word is the known state for one blocking poll. When the returned word
     * differs, it is written back into the caller's object, so that object can be passed again for
     * the next change, and true is returned.
     */
    @Override
    protected boolean internalWaitForConnectionStatusChange(int timeout,
                                                            IConnectionStatus status)
            throws TerminalException {
        if (!(status instanceof SwpConnectionStatus)) {
            throw new IllegalArgumentException("Illegal connection status");
        }

        final SwpConnectionStatus swpStatus = (SwpConnectionStatus) status;

        int swpTimeout = (timeout < 0) ? -1 : timeout;

        final int encoding = swpStatus.getEncoding();
        int currentEncoding = 0;
        try {
            currentEncoding = _swp.getStatus(_context,
                    swpTimeout,
                    getChannelConfig().getName(),
                    encoding);
        } catch (SwpException e) {
            this.swpCleanup(e);
            throw e;
        }

        if ((currentEncoding & _ReaderStateInuse) == 0) {
            this.cleanupChannel();
        }

        if (encoding != currentEncoding) {
            swpStatus.setEncoding(currentEncoding);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same name and id mean the same slot, which is compatible only with an identical access mode.
     * A different mode throws instead of returning false.
     */
    @Override
    protected boolean isCompatibleConfig(IChannelConfig config)
            throws TerminalException {
        if ((this.getChannelConfig().getName().equals(config.getName()))
                && (this.getChannelConfig().getId() == config.getId())) {
            if (this.getChannelConfig().getAccessMode().equals(config.getAccessMode())) {
                return true;
            } else {
                throw new ChannelStateException("slot in use with different access mode");
            }
        }
        return false;
    }

    /**
     * Slot closed: cleanupSlot runs, and if it returns true, ChannelClosedException is thrown
     * here; otherwise the result is whether no channel object remains. Card closed: returns
     * cleanupChannel's result. Any other error returns false. Callers treat true as the channel
     * having closed.
     */
    private boolean swpCleanup(SwpException exception)
            throws ChannelClosedException {
        if (exception.isSlotChannelClosed()) {
            if (this.cleanupSlot()) {
                throw new ChannelClosedException(exception);
            }
            return (_channel == null);
        }

        if (exception.isCardChannelClosed()) {
            return this.cleanupChannel();
        }
        return false;
    }

    /**
     * Non-blocking poll shared by the status, presence and liveness queries. A clear in-use bit
     * runs cleanupChannel before the raw word is returned.
     */
    private int swpGetStatus()
            throws TerminalException {
        int status = 0;
        try {
            status = _swp.getStatus(_context,
                    0,
                    getChannelConfig().getName(),
                    SwpJni.ReaderState.Unaware);
        } catch (SwpException e) {
            this.swpCleanup(e);
            throw e;
        }

        if ((status & _ReaderStateInuse) == 0) {
            this.cleanupChannel();
        }

        return status;
    }

    /**
     * Disconnects with Leave, ignoring errors, and resets all card state even without a handle, so
     * it can follow a half-finished connect.
     */
    private void swpReleaseCard() {
        if (_hCard != 0) {
            try {
                _swp.disconnect(_hCard, SwpJni.Disposition.Leave);
            } catch (Exception ignore) {
            }
            _hCard = 0;
        }
        _swpProtocol = 0;
        _exclusiveCount = 0;
        _resetInfo = null;
        _activeProtocol = null;
    }

    /**
     * A code other than T0 or T1 leaves the active protocol Unknown, while _swpProtocol keeps the
     * raw code.
     */
    private void updateActiveProtocol(int protocol) {
        _swpProtocol = protocol;
        _activeProtocol = TransportProtocolId.Unknown;
        switch (_swpProtocol) {
            case SwpJni.Protocol.T0:
                _activeProtocol = TransportProtocolId.T0;
                break;
            case SwpJni.Protocol.T1:
                _activeProtocol = TransportProtocolId.T1;
                break;
        }
    }

    /**
     * An open timeout of zero skips waiting. Otherwise, if no card is present, a second poll is
     * made with that timeout and the first word as the known state. Errors are ignored, and
     * connect reports the outcome.
     */
    private void waitForCardToConnect(IChannelConfig channelConfig) {
        int timeout = channelConfig.getOpenTimeout();
        if (timeout != 0) {
            try {
                int status = _swp.getStatus(_context,
                        0,
                        this.getChannelConfig().getName(),
                        SwpJni.ReaderState.Unaware);
                if ((status & SwpJni.ReaderState.Present) == 0) {
                    int swpTimeout = (timeout < 0) ? -1 : timeout;

                    _swp.getStatus(_context,
                            swpTimeout,
                            this.getChannelConfig().getName(),
                            status);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Wraps a raw reader-state word that the wait method updates in place.
     */
    public class SwpConnectionStatus implements IConnectionStatus {

        int _encoding;

        SwpConnectionStatus(int encoding) {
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
            // True when any in-use bit is set, whereas isPresent needs every Present bit.
            if ((_encoding & _ReaderStateInuse) != 0) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isPresent() {
            if ((_encoding & SwpJni.ReaderState.Present) == SwpJni.ReaderState.Present) {
                return true;
            }
            return false;
        }

        void setEncoding(int encoding) {
            _encoding = encoding;
        }
    }

}
