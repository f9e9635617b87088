/*
 * A handle on a slot that forwards status, control and wait calls to its SlotChannel after
 * checking that it is still valid. While registered, it keeps the slot open without owning a card
 * connection. SlotChannel invalidates it on close or teardown. After that, forwarding calls throw
 * ChannelStateException, listener calls silently do nothing, and channel state is read from and
 * written to a local snapshot.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

/**
 * A <code>SlotChannelMonitor</code> is the base class for a monitor
 * on a slot of an off-card terminal.
 */
public class SlotChannelMonitor implements IChannelMonitor {

	/**
	 * Snapshot of the slot's channel state taken at invalidation; after that it replaces the
	 * slot's state for both getChannelState and setChannelState.
	 */
	protected volatile Object _closedState;

	protected volatile boolean _isValid;

	protected final SlotChannel _slotChannel;

	protected final ChannelConfig _modifiableConfig;

	protected final IChannelConfig _unmodifiableConfig;

	protected SlotChannelMonitor(IChannelConfig config, SlotChannel slotChannel) {
		_slotChannel = slotChannel;
		_modifiableConfig = config.modifiableClone();
		_unmodifiableConfig = _modifiableConfig.unmodifiable();
		_isValid = true;
	}

	@Override
	public void addControlListener(IControlListener listener) {
		if (_isValid)
			_slotChannel.addChannelListener(listener);
	}

	protected void assertValid() throws TerminalException {
		if (!_isValid)
			throw new ChannelStateException("channel monitor is closed");
	}

	@Override
	public void close() throws TerminalException {
		assertValid();
		_slotChannel.closeMonitor(this);
	}

	@Override
	public Bytes control(Bytes command) throws TerminalException {
		assertValid();
		return _slotChannel.control(command);
	}

	@Override
	public IChannelConfig getChannelConfig() {
		return _unmodifiableConfig;
	}

	public Object getChannelState() {
		if (_isValid)
			return _slotChannel.getChannelState();
		return _closedState;
	}

	@Override
	public IConnectionStatus getConnectionStatus() throws TerminalException {
		assertValid();
		return _slotChannel.getConnectionStatus();
	}

	/**
	 * Only the first call snapshots the state; SlotChannel calls this while holding its
	 * _monitorLock.
	 */
	void invalidate() {
		if (_isValid) {
			_closedState = _slotChannel.getChannelState();
			_isValid = false;
		}
	}

	/**
	 * Answers false instead of throwing when the monitor is invalid or the slot reports
	 * ChannelStateException or ChannelClosedException; any other TerminalException propagates.
	 */
	@Override
	public boolean isAlive() throws TerminalException {
		if (!_isValid) {
			return false;
		}
		try {
			return _slotChannel.isAlive();
		} catch (ChannelStateException e) {
			return false;
		} catch (ChannelClosedException e) {
		}
		return false;
	}

	@Override
	public boolean isCardPresent() throws TerminalException {
		assertValid();
		return _slotChannel.isCardPresent();
	}

	@Override
	public boolean isConnected() throws TerminalException {
		assertValid();
		return _slotChannel.isConnected();
	}

	/**
	 * Opens the card channel directly on this monitor's slot with the monitor's own config,
	 * without the manager's compatibility lookup.
	 */
	@Override
	public ICardChannel openChannel() throws TerminalException {
		assertValid();
		return _slotChannel.openChannel(_unmodifiableConfig);
	}

	@Override
	public void removeAllControlListeners() {
		if (_isValid)
			_slotChannel.removeAllChannelListeners();
	}

	@Override
	public void removeControlListener(IControlListener listener) {
		if (_isValid)
			_slotChannel.removeChannelListener(listener);
	}

	/**
	 * Writes go to the live slot while valid, and otherwise only to the local snapshot.
	 */
	public void setChannelState(Object state) {
		if (_isValid)
			_slotChannel.setChannelState(state);
		else
			_closedState = state;
	}

	@Override
	public boolean waitForCardAbsent(int timeout) throws TerminalException {
		assertValid();
		return _slotChannel.waitForCardAbsent(timeout);
	}

	@Override
	public boolean waitForCardPresent(int timeout) throws TerminalException {
		assertValid();
		return _slotChannel.waitForCardPresent(timeout);
	}

	@Override
	public boolean waitForConnectionStatusChange(int timeout,
			IConnectionStatus status) throws TerminalException {
		assertValid();
		return _slotChannel.waitForConnectionStatusChange(timeout, status);
	}

}
