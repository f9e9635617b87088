package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ReadWriteLock;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates APDU events.
 * This class is the base class that creates APDU events and implements the
 * basic dispatching. It does this without further interpreting the APDUs.
 */
public class ApduEventGenerator
{
	private final IChannelConfig _channelConfig;
	/**
	 * Holds no nulls and no duplicates. It is guarded by _rwLock when that is non-null.
	 */
	private final List/*<IChannelListener>*/ _listeners = new ArrayList();
	private final ReadWriteLock _rwLock;

	/**
	 * Constructs an event generator.
	 * The rwLock flag for this constructor is set to true.
	 * @param channelConfig channel config that should be used in the APDUs events
	 * @see #ApduEventGenerator(IChannelConfig, boolean)
	 */
	public ApduEventGenerator(IChannelConfig channelConfig)
	{
		_channelConfig = channelConfig;
		_rwLock = new ReadWriteLock();
	}

	/**
	 * Constructs an event generator.
	 * @param channelConfig channel config that should be used in the APDUs events
	 * @param synchronize if true causes synchronizes access to the generator from multiple threads;
	 *   if false disables synchronization and should be only used if all accesses to the generator are from one thread
	 */
	public ApduEventGenerator(IChannelConfig channelConfig, boolean synchronize)
	{
		_channelConfig = channelConfig;
		// With a null lock the lock helpers do nothing, so every access must then come from one
		// thread.
		_rwLock = (synchronize ? new ReadWriteLock() : null);
	}

	/**
	 * Adds the specified listener to receive APDU events from this generator.
	 * If the listener parameter is null, no exception is thrown and no action is performed.
	 * Methods associated with the listener can now be invoked.
	 * @param listener listener that should be added
	 */
	public void addListener(IChannelListener listener)
	{
		// Null is dropped here, which keeps the list free of nulls.
		if (listener == null)
		{
			return;
		}

		lockWrite();
		try
		{
			// Duplicates are refused, so a listener gets at most one callback per event.
			if (!_listeners.contains(listener))
			{
				_listeners.add(listener);
			}
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Returns a snapshot taken under the read lock, so callbacks run without the lock held.
	 * Changes to the listener list during dispatch do not affect the current round. Returns null
	 * rather than an empty array when there are no listeners.
	 */
	private IChannelListener[] getListeners()
	{
		lockRead();
		try
		{
			IChannelListener[] listeners = null;

			if (_listeners.size() > 0)
			{
				listeners = (IChannelListener[])_listeners.toArray(new IChannelListener[_listeners.size()]);
			}

			return listeners;
		}
		finally
		{
			unlock();
		}
	}

	private void lockRead()
	{
		if (_rwLock != null)
		{
			_rwLock.lockRead();
		}
	}

	private void lockWrite()
	{
		if (_rwLock != null)
		{
			_rwLock.lockWrite();
		}
	}

	/**
	 * Send event to receive listeners.
	 * If the receive listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * The event uses the channel configuration as set with the event generator's constructor.
	 * @param response the response APDU
	 */
	protected void notifyControlReceived(Bytes response)
	{
		notifyControlReceived(_channelConfig, response);
	}

	/**
	 * Send event to receive listeners.
	 * If the receive listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * This methods allows the caller to pass a special channel configuration.
	 * @param channelConfig the channel configuration to be used in the event
	 * @param response the response APDU
	 */
	protected void notifyControlReceived(IChannelConfig channelConfig, Bytes response)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					// Listeners that do not implement IControlListener fail this cast; the catch
					// below skips them, so only control listeners receive control events.
					IControlListener listener = (IControlListener)listeners[i];

					// Each listener gets its own event but the same response bytes, so a listener
					// that changes them affects those that follow. Errors are not Exceptions and
					// are not caught; they stop the dispatch.
					listener.controlReceived(new ApduEvent(channelConfig, response));
				}
				catch (Exception ignore)
				{
					// ignore the exception...
				}
			}
		}
	}

	/**
	 * Sends event to send listeners.
	 * If the send listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * The event uses the channel configuration as set with the event generator's constructor.
	 * @param command the command APDU
	 */
	protected void notifyControlSent(Bytes command)
	{
		notifyControlSent(_channelConfig, command);
	}

	/**
	 * Sends event to send listeners.
	 * If the send listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * This methods allows the caller to pass a special channel configuration.
	 * @param channelConfig the channel configuration to be used in the event
	 * @param command the command APDU
	 */
	protected void notifyControlSent(IChannelConfig channelConfig, Bytes command)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					IControlListener listener = (IControlListener)listeners[i];

					listener.controlSent(new ApduEvent(channelConfig, command));
				}
				catch (Exception ignore)
				{
					// ignore the exception...
				}
			}
		}
	}

	/**
	 * Send event to receive listeners.
	 * If the receive listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * The event uses the channel configuration as set with the event generator's constructor.
	 * @param response the RAPDU bytes
	 */
	protected void notifyReceived(Bytes response)
	{
		notifyReceived(_channelConfig, response);
	}

	/**
	 * Send event to receive listeners.
	 * If the receive listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * @param channelConfig the channel configuration to be used in the event
	 * @param response the RAPDU bytes
	 */
	protected void notifyReceived(IChannelConfig channelConfig, Bytes response)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					// Listeners without IApduListener fail the cast and are skipped by the catch.
					IApduListener listener = (IApduListener)listeners[i];

					listener.apduReceived(new ApduEvent(channelConfig, response));
				}
				catch (Exception ignore)
				{
					// ignore the exception...
				}
			}
		}
	}

	/**
	 * Send event to receive listeners.
	 * If the receive listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * This methods allows the caller to pass a special channel configuration.
	 * @param channelConfig the channel configuration to be used in the event
	 * @param response the RAPDU; the APDU will be cloned
	 */
	protected void notifyReceived(IChannelConfig channelConfig, ResponseApdu response)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			// Converted once, and only when someone is listening; all listeners share this single
			// copy.
			Bytes clonedApdu = response.toBytes();

			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					IApduListener listener = (IApduListener)listeners[i];

					listener.apduReceived(new ApduEvent(channelConfig, clonedApdu));
				}
				catch (Exception ignore)
				{
					// ignore the exception...
				}
			}
		}
	}

	/**
	 * Send event to receive listeners.
	 * If the receive listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * The event uses the channel configuration as set with the event generator's constructor.
	 * @param response the RAPDU; the APDU will be cloned
	 */
	protected void notifyReceived(ResponseApdu response)
	{
		notifyReceived(_channelConfig, response);
	}

	/**
	 * Sends event to send listeners.
	 * If the send listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * The event uses the channel configuration as set with the event generator's constructor.
	 * @param command command APDU bytes
	 */
	protected void notifySent(Bytes command)
	{
		notifySent(_channelConfig, command);
	}

	/**
	 * Sends event to send listeners.
	 * If the send listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * The event uses the channel configuration as set with the event generator's constructor.
	 * @param command command APDU; the APDU will be cloned
	 */
	protected void notifySent(CommandApdu command)
	{
		notifySent(_channelConfig, command);
	}

	/**
	 * Sends event to send listeners.
	 * If the send listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * This method allows the caller to pass a special channel configuration.
	 * @param channelConfig the channel configuration to be used in the event
	 * @param command command APDU bytes
	 */
	protected void notifySent(IChannelConfig channelConfig, Bytes command)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					IApduListener listener = (IApduListener)listeners[i];

					listener.apduSent(new ApduEvent(channelConfig, command));
				}
				catch (Exception ignore)
				{
					// ignore the exception...
				}
			}
		}
	}

	/**
	 * Sends event to send listeners.
	 * If the send listener throws an exception the sending is not aborted; the exception is simply ignored.
	 * This method allows the caller to pass a special channel configuration.
	 * @param channelConfig the channel configuration to be used in the event
	 * @param command command APDU; the APDU will be cloned
	 */
	protected void notifySent(IChannelConfig channelConfig, CommandApdu command)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			// As with responses, a single copy taken only when there are listeners is shared by
			// all of them.
			Bytes clonedApdu = command.toBytes();

			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					IApduListener listener = (IApduListener)listeners[i];

					listener.apduSent(new ApduEvent(channelConfig, clonedApdu));
				}
				catch (Exception ignore)
				{
					// ignore the exception...
				}
			}
		}
	}

	/**
	 * Removes all listeners registered to this generator.
	 * After this method returns no listeners receive events any more from this generator.
	 */
	public void removeAllListeners()
	{
		lockWrite();
		try
		{
			_listeners.clear();
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Removes the specified listener if it is currently registered to this generator.
	 * If the listener is not registered nothing is changed.
	 * After this method returns the removed listener doesn't receive event unless it is registered again.
	 * This method ignores null values.
	 * @param listener listener which should be removed from this generator
	 */
	public void removeListener(IChannelListener listener)
	{
		lockWrite();
		try
		{
			// Removing an unregistered listener, or null, leaves the list unchanged.
			_listeners.remove(listener);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Must be paired with exactly one lockRead or lockWrite in a finally block.
	 */
	private void unlock()
	{
		if (_rwLock != null)
		{
			_rwLock.unlock();
		}
	}
}
