/*
 * Keeps the open slot channels and serves each open request from the first slot whose
 * isCompatibleConfig accepts the config, creating a slot through internalCreateSlot if none does.
 * _slotLock guards the list and is the first lock in SlotChannel's lock order. It is held across
 * lookup and open, so a slot cannot be closed between the two. SlotChannel removes itself through
 * closeSlot.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.ReadWriteLock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A <code>SlotChannelManager</code> manages the slot channels of
 * off-card terminals.
 */
public abstract class SlotChannelManager {
	
	protected final List _slots = new ArrayList();
	
	private final ReadWriteLock _slotLock = new ReadWriteLock();
	
	protected SlotChannelManager() {
	}
	
	protected abstract void assertChannelConfig(IChannelConfig config);
	
	/**
	 * All three steps run even when earlier ones fail, and only the first exception is kept and
	 * thrown after unlocking. For example, if the slot is not in the list and internalCloseSlot
	 * also throws, the caller gets the "inconsistent slot state" ChannelStateException and the
	 * later error is discarded.
	 */
	void closeSlot(SlotChannel slotChannel) throws TerminalException {
		TerminalException pendingException = null;
		_slotLock.lockWrite();
		try {
			if (!_slots.remove(slotChannel)) {
				pendingException = new ChannelStateException("inconsistent slot state");
			}
			try {
				slotChannel.closeSlot();
			}
			catch (TerminalException e) {
				if (pendingException == null) {
					pendingException = e;
				}
			}
			catch (Exception e) {
				if (pendingException == null) {
					pendingException = new TerminalException(e);
				}
			}
			try {
				internalCloseSlot(slotChannel);
			}
			catch (TerminalException e) {
				if (pendingException == null) {
					pendingException = e;
				}
			}
			catch (Exception e) {
				if (pendingException == null) {
					pendingException = new TerminalException(e);
				}
			}
		}
		finally {
			_slotLock.unlock();
		}
		if (pendingException != null) {
			throw pendingException;
		}
	}
	
	ReadWriteLock getLock() {
		return _slotLock;
	}
	
	/**
	 * Callers hold _slotLock; a newly created slot is added to the list before anything is opened
	 * on it.
	 */
	protected SlotChannel getSlot(IChannelConfig config) throws TerminalException {
		Iterator iter = _slots.iterator();
		while (iter.hasNext()) {
			SlotChannel slot = (SlotChannel)iter.next();
			if (slot.isCompatibleConfig(config)) {
				return slot;
			}
		}
		SlotChannel slot = internalCreateSlot(config);
		_slots.add(slot);
		return slot;
	}
	
	/**
	 * Hook for subclasses, called after the slot has cleared its open flag; it does nothing by
	 * default.
	 */
	protected void internalCloseSlot(SlotChannel slotChannel) throws TerminalException {
	}
	
	protected abstract SlotChannel internalCreateSlot(IChannelConfig config) throws TerminalException;
	
	public ICardChannel openChannel(IChannelConfig config) throws TerminalException {
		// The config is checked before the lock is taken, so invalid configs never touch the slot
		// list.
		assertChannelConfig(config);
		_slotLock.lockWrite();
		try {
			SlotChannel slot = getSlot(config);
			return slot.openChannel(config);
		}
		finally {
			_slotLock.unlock();
		}
	}
	
	public IChannelMonitor openMonitor(IChannelConfig config) throws TerminalException {
		assertChannelConfig(config);
		_slotLock.lockWrite();
		try {
			SlotChannel slot = getSlot(config);
			return slot.openMonitor(config);
		}
		finally {
			_slotLock.unlock();
		}
	}

}
