/*
 * Shares one terminal slot between at most one card channel and any number of monitors, and
 * delegates all hardware work to the subclass's internal* hooks. Every APDU sent on the slot
 * passes first through a T=0 decorator, then through an event-generating decorator, then reaches
 * the sender inherited from Channel. Locks are taken in a fixed order: the manager's slot lock,
 * then _channelLock, then _monitorLock. When neither the channel nor any monitor remains,
 * releaseSlot asks the manager to close the slot, and the manager calls back into closeSlot.
 * Failed connects or disconnects go through releaseSlot, which turns the error into
 * ChannelClosedException if the slot was dropped.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.util.T0SenderDecorator;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ReadWriteLock;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A <code>SlotChannel</code> is the (abstract) base class for a channel opened
 * to a specific slot of an off-card terminal.
 */
public abstract class SlotChannel extends Channel implements IController {

	/**
	 * Open monitors, guarded by _monitorLock; while this list is non-empty, releaseSlot keeps the
	 * slot alive even without a card channel.
	 */
	private final List _monitors = new ArrayList();

	/**
	 * The single card channel, or null; openChannel sets it and invalidateChannel clears it, in
	 * the shown code always under _channelLock.
	 */
	protected volatile SlotCardChannel _channel = null;

	protected final ReadWriteLock _channelLock = new ReadWriteLock();

	protected final IChannelConfig _unmodifiableConfig;

	protected final ChannelConfig _modifiableConfig;

	protected volatile ITransportProtocolId _activeProtocol;

	protected volatile IResetInfo _resetInfo;

	protected final ReadWriteLock _monitorLock = new ReadWriteLock();

	/**
	 * Fires the listener events for sent and received APDUs; listeners registered through this
	 * slot or its monitors attach to its generator.
	 */
	final ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;

	final T0SenderDecorator _t0Sender;

	/**
	 * The event decorator is built around the inherited _currentSender before _currentSender is
	 * overwritten, so sends go T=0 decorator, then event decorator, then original sender;
	 * reversing these steps would make the event decorator wrap itself. The slot works on
	 * config.modifiableClone() and publishes only its unmodifiable view.
	 */
	protected SlotChannel(IChannelConfig config) {
		_modifiableConfig = config.modifiableClone();
		_unmodifiableConfig = _modifiableConfig.unmodifiable();
		_apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(
				_unmodifiableConfig, _currentSender);
		_t0Sender = new T0SenderDecorator(_apduEventGeneratorSender);
		_currentSender = _t0Sender;
	}

	public void addChannelListener(IChannelListener listener) {
		_apduEventGeneratorSender.getGenerator().addListener(listener);
	}

	public void beginExclusive() throws TerminalException {
		assertOpen(false);
		internalBeginExclusive();
	}

	/**
	 * Returns false if the subclass says the card channel is still open, and true if the channel
	 * was dropped but monitors keep the slot. It throws ChannelClosedException once the slot
	 * itself is closed. _isOpen is tested before locking as a fast exit and again after locking,
	 * since another thread may close the slot meanwhile.
	 */
	protected boolean cleanupChannel() throws ChannelClosedException {
		if (!_isOpen)
			throw new ChannelClosedException();

		if (_channel == null) {
			return true;
		}

		getManager().getLock().lockWrite();
		try {
			if (!_isOpen) {
				throw new ChannelClosedException();
			}

			_channelLock.lockWrite();
			try {
				_monitorLock.lockWrite();
				try {
					if (_channel != null) {
						try {
							if (!internalCheckChannelClosed()) {
								return false;
							}
							invalidateChannel();
							if (_monitors.isEmpty()) {
								managerCloseSlot();
								throw new ChannelClosedException();
							}
							return true;
						} catch (ChannelClosedException e) {
							invalidateChannel();
							invalidateMonitors();
							managerCloseSlot();
							throw e;
						}
					}
					// Reached when another thread cleared _channel while this one waited for the
					// locks.
					if (_monitors.isEmpty()) {
						managerCloseSlot();
						throw new ChannelClosedException();
					}
					return true;
				} finally {
					_monitorLock.unlock();
				}
			} finally {
				_channelLock.unlock();
			}
		} finally {
			getManager().getLock().unlock();
		}
	}

	/**
	 * Unlike releaseSlot(), this also asks the subclass whether the slot is already closed, so it
	 * can drop a slot that still has users.
	 */
	protected boolean cleanupSlot() {
		return releaseSlot(true);
	}

	/**
	 * _state is cleared before any check, so a rejected close still clears it, and the passed
	 * channel is invalidated on every rejected path. Errors are handled by type: a
	 * ChannelStateException is rethrown unchanged, and a ChannelClosedException runs cleanupSlot.
	 * Any other TerminalException runs releaseSlot and becomes ChannelClosedException if that
	 * closed the slot.
	 */
	public void closeChannel(String disposition, SlotCardChannel channel)
			throws TerminalException {
		if (channel == null) {
			throw new ChannelStateException("channel must not be null");
		}
		try {
			_channelLock.lockWrite();
			try {
				_state = null;
				if (!_isOpen) {
					channel.invalidate();
					throw new ChannelStateException("channel not open");
				}
				if (_channel == null) {
					channel.invalidate();
					throw new ChannelStateException(
							"card channel already closed");
				}
				if (_channel != channel) {
					channel.invalidate();
					throw new ChannelStateException(
							"inconsistent channel state");
				}
				internalDisconnect(disposition);
				invalidateChannel();
			} finally {
				_channelLock.unlock();
			}
		} catch (ChannelStateException e) {
			throw e;
		} catch (ChannelClosedException e) {
			cleanupSlot();
			throw e;
		} catch (TerminalException e) {
			if (releaseSlot()) {
				throw new ChannelClosedException(e);
			}
			throw e;
		} catch (RuntimeException e) {
			throw e;
		}

		// After a clean disconnect, the slot is closed here if no monitor remains.
		releaseSlot();
	}

	/**
	 * The monitor is invalidated in the finally block, so the handle stops working even when it
	 * was not in the list. releaseSlot runs only after _monitorLock is released, keeping the
	 * manager, channel, monitor order that releaseSlot itself uses.
	 */
	public void closeMonitor(SlotChannelMonitor monitor)
			throws TerminalException {
		if (monitor == null) {
			throw new ChannelStateException("monitor must not be null");
		}
		_monitorLock.lockWrite();
		try {
			assertOpen(false);
			boolean removed = _monitors.remove(monitor);
			if (!removed) {
				throw new ChannelStateException("inconsistent channel state");
			}
		} finally {
			monitor.invalidate();
			_monitorLock.unlock();
		}
		releaseSlot();
	}

	/**
	 * Called by SlotChannelManager.closeSlot; _isOpen is cleared before the subclass closes the
	 * hardware, so concurrent open checks already fail.
	 */
	void closeSlot() throws TerminalException {
		_isOpen = false;
		internalCloseSlot();
	}

	/**
	 * Listeners receive clones rather than the objects passed to and returned from
	 * internalControl.
	 */
	@Override
	public Bytes control(Bytes command) throws TerminalException {
		assertOpen(true);
		_apduEventGeneratorSender.getGenerator().notifyControlSent(
				(Bytes) command.clone());
		Bytes response = internalControl(command);
		_apduEventGeneratorSender.getGenerator().notifyControlReceived(
				(Bytes) response.clone());
		return response;
	}

	public void endExclusive() throws TerminalException {
		assertOpen(false);
		internalEndExclusive();
	}

	public ITransportProtocolId getActiveProtocol() {
		return _activeProtocol;
	}

	public IChannelConfig getChannelConfig() {
		return _unmodifiableConfig;
	}

	public IConnectionStatus getConnectionStatus() throws TerminalException {
		assertOpen(false);
		return internalGetConnectionStatus();
	}

	protected abstract SlotChannelManager getManager();

	@Override
	public IResetInfo getResetInfo() {
		return _resetInfo;
	}

	public boolean getT0Handling() {
		return _t0Sender.isEnabled();
	}

	protected abstract void internalBeginExclusive() throws TerminalException;

	protected abstract boolean internalCheckChannelClosed()
			throws ChannelClosedException;

	protected abstract boolean internalCheckSlotClosed();

	protected abstract void internalCloseSlot() throws TerminalException;

	protected abstract void internalConnect(IChannelConfig config)
			throws TerminalException;

	protected abstract Bytes internalControl(Bytes command)
			throws TerminalException;

	protected SlotCardChannel internalCreateChannel(IChannelConfig config) {
		return new SlotCardChannel(config, this);
	}

	protected SlotChannelMonitor internalCreateMonitor(IChannelConfig config) {
		return new SlotChannelMonitor(config, this);
	}

	protected abstract void internalDisconnect(String disposition)
			throws TerminalException;

	protected abstract void internalEndExclusive() throws TerminalException;

	protected abstract IConnectionStatus internalGetConnectionStatus()
			throws TerminalException;

	protected abstract boolean internalIsAlive() throws TerminalException;

	protected abstract boolean internalIsCardPresent() throws TerminalException;

	protected abstract boolean internalIsConnected() throws TerminalException;

	protected abstract boolean internalWaitForCardAbsent(int timeout)
			throws TerminalException;

	protected abstract boolean internalWaitForCardPresent(int timeout)
			throws TerminalException;

	protected abstract boolean internalWaitForConnectionStatusChange(
			int timeout, IConnectionStatus status) throws TerminalException;

	/**
	 * Reset info, active protocol and state belong to the card connection, so they are dropped
	 * together with it; shown callers hold _channelLock.
	 */
	protected void invalidateChannel() {
		if (_channel != null) {
			_channel.invalidate();
			_channel = null;
		}
		_resetInfo = null;
		_activeProtocol = null;
		_state = null;
	}

	/**
	 * Shown callers hold _monitorLock; each monitor snapshots the channel state before being
	 * dropped.
	 */
	private void invalidateMonitors() {
		Iterator iter = _monitors.iterator();
		while (iter.hasNext()) {
			SlotChannelMonitor monitor = (SlotChannelMonitor) iter.next();
			monitor.invalidate();
		}
		_monitors.clear();
	}

	public boolean isAlive() throws TerminalException {
		if (!_isOpen) {
			return false;
		}
		return internalIsAlive();
	}

	public boolean isCardPresent() throws TerminalException {
		assertOpen(false);
		return internalIsCardPresent();
	}

	protected abstract boolean isCompatibleConfig(IChannelConfig config)
			throws TerminalException;

	/**
	 * Without a card channel this answers false and does not query the hardware.
	 */
	public boolean isConnected() throws TerminalException {
		if (!_isOpen) {
			return false;
		}

		if (_channel == null) {
			return false;
		}

		return internalIsConnected();
	}

	/**
	 * Swallows every exception so that cleanup paths can still rethrow the error that started
	 * them.
	 */
	private void managerCloseSlot() {
		try {
			getManager().closeSlot(this);
		} catch (Exception ignore) {
		}
	}

	/**
	 * If internalConnect fails, _channel stays null, and releaseSlot closes the slot when no
	 * monitor exists. For example, a connect failure with no monitors makes releaseSlot return
	 * true, and the caller gets a ChannelClosedException wrapping the cause. With one monitor,
	 * releaseSlot returns false and the original exception is rethrown.
	 */
	public ICardChannel openChannel(IChannelConfig config)
			throws TerminalException {
		try {
			_channelLock.lockWrite();
			try {
				assertOpen(true);
				if (_channel != null)
					throw new ChannelStateException("channel in use");
				internalConnect(config);
				_channel = internalCreateChannel(config);
				return _channel;
			} finally {
				_channelLock.unlock();
			}
		} catch (ChannelStateException e) {
			throw e;
		} catch (ChannelClosedException e) {
			cleanupSlot();
			throw e;
		} catch (TerminalException e) {
			if (releaseSlot()) {
				throw new ChannelClosedException(e);
			}
			throw e;
		} catch (RuntimeException e) {
			if (releaseSlot()) {
				throw new ChannelClosedException(e);
			}
			throw e;
		}
	}

	/**
	 * Monitors never connect to the card; a registered monitor only keeps the slot open until
	 * closeMonitor or a teardown removes it.
	 */
	public IChannelMonitor openMonitor(IChannelConfig config)
			throws TerminalException {
		_monitorLock.lockWrite();
		try {
			assertOpen(false);
			SlotChannelMonitor monitor = internalCreateMonitor(config);
			_monitors.add(monitor);
			return monitor;
		} finally {
			_monitorLock.unlock();
		}
	}

	protected boolean releaseSlot() {
		return releaseSlot(false);
	}

	/**
	 * Returns true if the slot is closed on return, and false if users remain. For example, with
	 * no channel and no monitors the slot is closed and true is returned. With check set, one
	 * monitor, and internalCheckSlotClosed true, the monitor is invalidated, the slot closed, and
	 * true returned; with that check false, the result is false.
	 */
	private boolean releaseSlot(boolean check) {
		if (!_isOpen)
			return true;

		getManager().getLock().lockWrite();
		try {
			if (!_isOpen)
				return true;

			_channelLock.lockWrite();
			try {
				_monitorLock.lockWrite();
				try {
					if ((_channel != null) || (!_monitors.isEmpty())) {
						if (check) {
							if (internalCheckSlotClosed()) {
								invalidateChannel();
								invalidateMonitors();
								managerCloseSlot();
								return true;
							} else if ((_channel == null)
									&& (_monitors.isEmpty())) {
								managerCloseSlot();
								return true;
							}
						}
					} else {
						managerCloseSlot();
						return true;
					}
				} finally {
					_monitorLock.unlock();
				}
			} finally {
				_channelLock.unlock();
			}
		} finally {
			getManager().getLock().unlock();
		}
		return false;
	}

	public void removeAllChannelListeners() {
		_apduEventGeneratorSender.getGenerator().removeAllListeners();
	}

	public void removeChannelListener(IChannelListener listener) {
		_apduEventGeneratorSender.getGenerator().removeListener(listener);
	}

	/**
	 * Switches the T=0 decorator at the head of the sender chain, which affects every later send
	 * on this slot.
	 */
	public void setT0Handling(boolean handleT0) {
		if (handleT0)
			_t0Sender.enable();
		else
			_t0Sender.disable();
	}

	public boolean waitForCardAbsent(int timeout) throws TerminalException {
		assertOpen(false);
		return internalWaitForCardAbsent(timeout);
	}

	public boolean waitForCardPresent(int timeout) throws TerminalException {
		assertOpen(false);
		return internalWaitForCardPresent(timeout);
	}

	public boolean waitForConnectionStatusChange(int timeout,
			IConnectionStatus status) throws TerminalException {
		assertOpen(false);
		return internalWaitForConnectionStatusChange(timeout, status);
	}

	public void enableT0EnvelopeChaining(boolean enable) {
		_t0Sender.enableEnvelopeChaining(enable);
	}

	public boolean isT0EnvelopeChaining() {
		return _t0Sender.isEnvelopeChaining();
	}

	/**
	 * Not supported by slot channels.
	 * 
	 * @param apdu
	 *            the command APDU
	 * @param mac
	 *            command MAC data
	 * @return always <code>null</code>
	 * @throws TerminalException
	 *             never thrown here
	 */
	@Override
	public ResponseApdu sendSimple(CommandApdu apdu, Bytes mac)
			throws TerminalException {
		return null;
	}

	@Override
	public CommandApdu appendMac(CommandApdu apdu) {
		return null;
	}

}
