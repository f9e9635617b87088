/*
 * Drives one PC/SC card reader through javax.smartcardio for the SlotChannel framework. The
 * constructor looks up the reader by its configured name, connect opens a card on the basic
 * channel, and send, control, reset and disconnect all work on that connection. The shared state
 * is the current CardChannel, the exclusive-access nesting count, the preferred protocol list kept
 * from connect for later reconnects, and the inherited reset info and active protocol; the release
 * helpers clear these together. A card connection counts as usable when getChannelNumber does not
 * throw (it throws once the channel or card is closed) and the reader still reports a card. Status
 * changes are found by polling every 900 ms.
 */
package com.melnerio.offcard.terminal.smartcardio.lite;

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
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Stopwatch;
import com.melnerio.offcard.util.Util;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

class SmartcardioSlotChannel extends SlotChannel
{	
	/**
	 * The reader is looked up once from the configured name; a name the default factory does not
	 * know fails construction.
	 */
	private final CardTerminal _terminal;
	/**
	 * Null whenever no card connection is held; the release helpers, disconnect and reset set it
	 * to null along with the exclusive count.
	 */
	private volatile CardChannel _smartcardioChannel;

	/**
	 * Snapshot of the presence and in-use flags; the wait loop changes the caller's instance in
	 * place, so each poll compares against the last state seen.
	 */
	private class SmartcardioConnectionStatus implements IConnectionStatus 
	{
		boolean _isPresent;
		boolean _isInUse;

		SmartcardioConnectionStatus (boolean isPresent, boolean isInUse) 
		{
			_isPresent = isPresent;
			_isInUse = isInUse;
		}

		@Override
		public Object clone() 
		{
			try 
			{
				return super.clone();
			}
			catch (CloneNotSupportedException e) 
			{
				throw new RuntimeException ("internal error while cloning a PcctiConnectionStatus");
			}
		}

		@Override
		public boolean isInUse() 
		{
			return _isInUse;
		}

		@Override
		public boolean isPresent() 
		{
			return _isPresent;
		}

		void setInUse(boolean isInUse) 
		{
			_isInUse = isInUse;
		}

		void setPresent(boolean isPresent) 
		{
			_isPresent = isPresent;
		}
	}

	/**
	 * Sleep in milliseconds between status polls in internalWaitForConnectionStatusChange.
	 */
	private final int _pollingInterval = 900;
	/**
	 * Nesting depth of exclusive sections. Only the step from 0 to 1 calls beginExclusive on the
	 * card, and only the step from 1 to 0 calls endExclusive, so begin, begin, end, end makes one
	 * card-level call of each.
	 */
	private volatile int _exclusiveCount = 0;
	/**
	 * Kept from the last connect so that reset reconnects with the same protocol order.
	 */
	private volatile TransportProtocolId[] _preferredProtocols = null;

	SmartcardioSlotChannel (IChannelConfig channelConfig)
	{
		super (channelConfig);

		_terminal = TerminalFactory.getDefault().terminals().getTerminal(Util.assign(channelConfig.getName()));
		if (_terminal == null) 
		{
			throw new IllegalArgumentException("unknown terminal: " + channelConfig.getName());
		}
	}

	/**
	 * Drops card-level exclusivity whatever the nesting depth, before the card is disconnected;
	 * failures are ignored, and the count then stays as it was.
	 */
	private void assertEndExclusive() 
	{
		if (_smartcardioChannel != null && _exclusiveCount > 0) 
		{
			try 
			{
				_smartcardioChannel.getCard().endExclusive();
				_exclusiveCount=0;
			}
			catch (Exception ignore) 
			{
			}
		}
	}

	/**
	 * Maps a disposition name to the reset flag of Card.disconnect: only Leave keeps the card
	 * state, while Reset, Unpower and Eject all request a reset; any other name, including null,
	 * is rejected.
	 */
	private boolean getDispositionResetMode(String disposition)
	{
		if ("Leave".equals(disposition)) 
		{
			return false;
		}
		if ("Reset".equals(disposition)) 
		{
			return true;
		}
		if ("Unpower".equals(disposition)) 
		{
			return true;
		}
		if ("Eject".equals(disposition)) 
		{
			return true;
		}
		throw new IllegalArgumentException("unsupported disposition: " + disposition);
	}

	/**
	 * Same mapping for reset initialization, except that Eject is not accepted here.
	 */
	private boolean getInitializationResetMode(String initialization) 
	{
		if ("Leave".equals(initialization))
		{
			return false;
		}
		if ("Reset".equals(initialization))
		{
			return true;
		}
		if ("Unpower".equals(initialization))
		{
			return true;
		}
		throw new IllegalArgumentException("unknown initialization: " + initialization);
	}

	@Override
	protected SlotChannelManager getManager() 
	{
		return SmartcardioSlotChannelManager.getInstance();
	}

	@Override
	protected void internalBeginExclusive() throws TerminalException 
	{
		try 
		{
			// The write lock keeps the count check and beginExclusive from interleaving with reset
			// or endExclusive.
			_channelLock.lockWrite();
			try {
				assertOpen(false);

				if (_smartcardioChannel == null) 
				{
					throw new ChannelStateException("card channel is closed");
				}

				if (_exclusiveCount == 0) 
				{
					_smartcardioChannel.getCard().beginExclusive();
				}
				_exclusiveCount++;
			} 
			finally 
			{
				_channelLock.unlock();
			}
		} 
		catch (ChannelStateException e) 
		{
			// Rethrown unchanged so that the generic handler below does not turn a state error
			// into a closed-channel or terminal error.
			throw e;
		} 
		catch (Exception e) 
		{
			// A failure that leaves the channel dead and cleaned up is reported as closed; any
			// other failure keeps the channel and is reported as a terminal error.
			if (smartcardioCleanup(e) == true) 
			{
				throw new ChannelClosedException(e);
			} 
			else 
			{
				throw new TerminalException(e);
			}
		}
	}

	@Override
	protected boolean internalCheckChannelClosed() throws ChannelClosedException 
	{
		// No connection counts as closed; the exclusive count is cleared so a later connect starts
		// at zero.
		if (_smartcardioChannel == null) 
		{
			_exclusiveCount=0;
			return true;
		}

		try 
		{
			// Throws if the channel or card was closed, which sends control to the catch branch.
			_smartcardioChannel.getChannelNumber();
			if (_terminal.isCardPresent() == true)
			{
				return false;
			}
			// The card was removed while the channel still looks alive, so exclusivity is dropped
			// and the card disconnected; the result is false when that disconnect fails and the
			// channel is kept.
			assertEndExclusive();
			return smartcardioReleaseCard();
		}
		catch (Exception e) 
		{
			if (smartcardioIsCardChannelClosed(e) == true)
			{
				assertEndExclusive();
				return smartcardioReleaseCard();
			}
			else 
			{
				// An exception while the channel still answers is not treated as closed.
				return false;
			}
		}
	}

	@Override
	protected boolean internalCheckSlotClosed() 
	{
		try 
		{
			internalCheckChannelClosed();
			return false;
		}
		catch (ChannelClosedException e) 
		{
			return true;
		}
	}

	@Override
	protected void internalCloseSlot() throws TerminalException 
	{
		assertEndExclusive();
		// The release result is ignored; a failed disconnect leaves the channel in place.
		smartcardioReleaseCard();
	}

	@Override
	protected void internalConnect(IChannelConfig channelConfig) throws TerminalException 
	{
		_preferredProtocols = channelConfig.getPreferredProtocols();
		// With an open timeout of 0 there is no wait, so connect fails at once with
		// TerminalTimeoutException when no card is inserted.
		waitForCardToConnect(channelConfig);
		Card card=null;
		
		if (_preferredProtocols != null && _preferredProtocols.length > 0) 
		{
			Exception connectException = null;
			// Protocols are tried in order and the first that connects wins. A missing card aborts
			// at once as a timeout; other failures move on to the next protocol, and if all fail
			// only the last failure is reported. Example: [T=1, T=0] on a card that only supports
			// T=0 fails on T=1 and connects with T=0.
			for (int i = 0; i < _preferredProtocols.length; ++i) 
			{
				try 
				{
					card = _terminal.connect(_preferredProtocols[i].toString());
					break;
				}
				catch (CardNotPresentException e)
				{
					throw new TerminalTimeoutException(e);
				}
				catch (Exception e) 
				{
					connectException = e;
				}
			}
				
			if (card == null) 
			{
				if (connectException != null) 
				{
					throw new TerminalException(connectException);
				} 
				else 
				{
					throw new TerminalException("preferred protocol(s) not supported");
				}
			}
		} 
		else 
		{
			try 
			{
				// "*" lets the library choose any protocol that both the card and the reader
				// support.
				card = _terminal.connect("*");
			}
			catch (CardNotPresentException e) 
			{
				throw new TerminalTimeoutException(e);
			}
			catch (Exception e) 
			{
				throw new TerminalException(e);
			}
		}  

		try 
		{
			_smartcardioChannel = card.getBasicChannel();
			_exclusiveCount = 0;
			// The ATR bytes become the reset info exposed by the base class.
			_resetInfo = new Atr(new Bytes(_smartcardioChannel.getCard().getATR().getBytes()));
			updateActiveProtocol();
		} 
		catch (Exception e) 
		{
			// Any failure after connecting disconnects the new card and clears all connection
			// fields, so no partly set up channel remains.
			smartcardioReleaseCard(card);
			throw new TerminalException (e);
		}
	}
	
	@Override
	protected Bytes internalControl(Bytes command) throws TerminalException 
	{
		Bytes data;

		if (command.getLength() < 4) 
		{
			throw new IllegalArgumentException("control code not specified");
		}

		if (_smartcardioChannel == null) 
		{
			throw new TerminalException("control commands not supported without open card channel");
		}
		try {
			// Command layout: the first four bytes are read as the control code and the rest
			// becomes the payload; fewer than four bytes is rejected above.
			int controlCode = (int)command.getLong(0,4);
			byte[] controlCommand = command.getMid(4, -1).toByteArray();
			byte[] rsp = _smartcardioChannel.getCard().transmitControlCommand(controlCode, controlCommand);
			data = new Bytes(rsp);
		} 
		catch (Exception e) 
		{
			// A dead channel is cleaned up, but every failure here is reported as
			// TerminalException, never as ChannelClosedException.
			smartcardioCleanup (e);
			throw new TerminalException(e);
		}

		return data;
	}

	@Override
	protected SlotCardChannel internalCreateChannel(IChannelConfig channelConfig) 
	{
		return new SmartcardioCardChannel(channelConfig, this);
	}

	@Override
	protected SlotChannelMonitor internalCreateMonitor(IChannelConfig channelConfig) 
	{
		return new SmartcardioChannelMonitor(channelConfig, this);
	}

	@Override
	protected void internalDisconnect(String disposition) throws TerminalException 
	{
		// Resolved before any state check, so an unknown disposition fails with
		// IllegalArgumentException even when no card is connected.
		boolean reset = getDispositionResetMode(disposition);

		if (_smartcardioChannel == null) 
		{
			throw new ChannelStateException("inconsistent channel state");
		}
			
		assertEndExclusive();
		try 
		{
			// The fields are cleared only after the disconnect succeeds.
			_smartcardioChannel.getCard().disconnect(reset);
			_exclusiveCount = 0;
			_smartcardioChannel = null;
		} 
		catch (Exception e) 
		{
			try 
			{
				// Checks whether the failed disconnect also killed the channel. If this probe
				// throws, the channel is dropped and invalidated and the caller gets
				// ChannelClosedException; otherwise the channel is kept and TerminalException is
				// thrown.
				_smartcardioChannel.getChannelNumber();
			}
			catch (Exception alsoFailed)
			{
				_exclusiveCount = 0;
				_smartcardioChannel = null;
				invalidateChannel();
				throw new ChannelClosedException(e);
			}
			throw new TerminalException(e);
		}
	}

	@Override
	protected void internalEndExclusive() throws TerminalException {
		try 
		{
			_channelLock.lockWrite();
			try 
			{
				assertOpen(false);

				if (_smartcardioChannel == null) 
				{
					throw new ChannelStateException("card channel closed");
				}

				// Only the outermost end releases card exclusivity; a count already at 0 stays at
				// 0 with no card call.
				if (_exclusiveCount == 1) 
				{
					_smartcardioChannel.getCard().endExclusive();
				}

				if (_exclusiveCount > 0) 
				{
					_exclusiveCount--;
				}
			} 
			finally 
			{
				_channelLock.unlock();
			}
		}
		catch (ChannelStateException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			if (smartcardioCleanup (e) == true) 
			{
				throw new ChannelClosedException(e);
			} 
			else 
			{
				throw new TerminalException(e);
			}
		}
		
	}

	@Override
	protected IConnectionStatus internalGetConnectionStatus() throws TerminalException 
	{
		boolean isPresent = false;
		boolean isInUse = false;
		try 
		{
			// In use means a card is present and the held channel still answers; a reader error
			// cleans up a dead channel and is rethrown as TerminalException.
			if (_terminal.isCardPresent()) 
			{
				isPresent = true;

				if (_smartcardioChannel != null) 
				{
					try 
					{
						_smartcardioChannel.getChannelNumber();
						isInUse = true;
					}
					catch(Exception ignore)
					{
					}
				}
			}
		}
		catch (Exception e) 
		{
			smartcardioCleanup (e);
			throw new TerminalException(e);
		}
		
		// When the channel is not in use, including when no card is present, the base-class
		// channel cleanup runs before the snapshot is returned.
		if (isInUse == false) 
		{
			cleanupChannel();
		}
		
		return new SmartcardioConnectionStatus (isPresent, isInUse);
	}

	@Override
	protected boolean internalIsAlive() throws TerminalException 
	{
		boolean isCardPresent = false;
		try 
		{
			isCardPresent = _terminal.isCardPresent();
		} catch (Exception e) 
		{
			throw new TerminalException(e);
		}
		// A missing card triggers channel cleanup; the method returns false only if that cleanup
		// throws.
		if (isCardPresent == false) 
		{
			try
			{
				cleanupChannel();
			}
			catch (Exception ignore) 
			{
				// just return false if any error occurs
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean internalIsCardPresent() throws TerminalException 
	{
		boolean isCardPresent = false;
		try 
		{
			isCardPresent = _terminal.isCardPresent();
		}
		catch (Exception e) 
		{
			throw new TerminalException(e);
		}
		if (isCardPresent == false) 
		{
			// Removing the card also cleans up the channel, so the slot does not keep a connection
			// to a card that is gone.
			cleanupChannel();
		}
		return isCardPresent;
	}

	@Override
	protected boolean internalIsConnected() throws TerminalException 
	{
		if (_smartcardioChannel == null) 
		{
			return false;
		}
		try 
		{
			_smartcardioChannel.getChannelNumber();
			if (_terminal.isCardPresent() == true) 
			{
				return true;
			}
		} 
		catch (Exception e) 
		{
			try
			{
				// On a reader error the slot counts as disconnected only if the channel proved
				// dead and its cleanup succeeded.
				if (smartcardioCleanup(e) == true)
				{
					return false;
				}
				else 
				{
					return true;
				}
			}
			catch (Exception ignore) 
			{
				// just return false if any error occurs
				return false;
			}
		}

		// card is gone: still connected only if the channel could not be cleaned up
		try
		{
			if (cleanupChannel() == true)
			{
				return false;
			}
			else 
			{
				return true;
			}
		}
		catch (Exception ignore) 
		{
			// just return false if any error occurs
			return false;
		}
	}

	@Override
	protected void internalReset(String initialization) throws TerminalException 
	{
		// As with disconnect, an unknown initialization fails before the lock is taken.
		boolean reset = getInitializationResetMode(initialization);

		try 
		{
			_channelLock.lockWrite();
			try 
			{
				assertOpen(true);

				if (_smartcardioChannel == null) 
				{
					throw new ChannelStateException("card channel is closed");
				}

				// Saved so exclusivity can be restored after reconnecting; for example, a count of
				// 3 ends with one beginExclusive call and the count set back to 3.
				int previousExclusiveCount = _exclusiveCount;

				assertEndExclusive();

				_smartcardioChannel.getCard().disconnect(reset);
				_smartcardioChannel = null;
				_resetInfo = null;
				_activeProtocol = null;
				_exclusiveCount = 0;
				
				Card card = null;
				// Reconnects with the protocols kept from connect, falling back to "*" when none
				// were given or none connected. A missing card or a failed fallback invalidates
				// the channel and ends in ChannelClosedException.
				if (_preferredProtocols != null) 
				{
					for (int i = 0; i < _preferredProtocols.length; ++i) 
					{
						try 
						{
							card = _terminal.connect(_preferredProtocols[i].toString());
							break;
						}
						catch (CardNotPresentException e)
						{
							invalidateChannel();
							throw new ChannelClosedException(e);
						}					
						catch (Exception e) 
						{
							// nothing to do
						}
					}
				}
				
				if (card == null) 
				{
					try 
					{
						card = _terminal.connect("*");
					}
					catch (Exception e) 
					{
						invalidateChannel();
						throw new ChannelClosedException(e);
					}
				}
 
				try 
				{
					_smartcardioChannel = card.getBasicChannel();
					_exclusiveCount = 0;
					_resetInfo = new Atr(new Bytes(_smartcardioChannel.getCard().getATR().getBytes()));
					updateActiveProtocol();
				}
				catch (Exception e) 
				{
					smartcardioReleaseCard(card);
					invalidateChannel();
					throw new ChannelClosedException(e);
				}

				if (previousExclusiveCount > 0) 
				{
					_smartcardioChannel.getCard().beginExclusive();
					_exclusiveCount = previousExclusiveCount;
				}
			}
			finally 
			{
				_channelLock.unlock();
			}
		} 
		catch (ChannelStateException e) 
		{
			throw e;
		}
		catch (ChannelClosedException e) 
		{
			// When reset loses the card, the whole slot is released before the exception is passed
			// on.
			releaseSlot();
			throw e;
		}
		catch (Exception e) 
		{
			if (smartcardioCleanup (e) == true) 
			{
				throw new ChannelClosedException(e);
			} 
			else 
			{
				throw new TerminalException(e);
			}
		}
	}

	@Override
	protected Bytes internalSend(Bytes command) throws TerminalException 
	{
		if (_smartcardioChannel == null) 
		{
			throw new ChannelClosedException();
		}
		try 
		{
			CommandAPDU cmd = new CommandAPDU (command.getInternalBuffer (true), 0, command.getLength());
			// The result includes the trailing status word, because ResponseAPDU.getBytes returns
			// the full response.
			ResponseAPDU rsp = _smartcardioChannel.transmit(cmd);
			return new Bytes (rsp.getBytes());
		}
		catch (Exception e) 
		{
			if (smartcardioCleanup (e) == true) 
			{
				throw new ChannelClosedException(e);
			}
			else 
			{
				throw new TerminalException(e);
			}
		}
	}

	@Override
	protected boolean internalWaitForCardAbsent(int timeout) throws TerminalException 
	{
		boolean absent = false;
		try 
		{ 
			// Maps the timeout for javax.smartcardio, where 0 means waiting without limit.
			// Positive values pass through, a negative value waits forever, and 0 becomes 1 ms so
			// it acts as an almost immediate check.
			long to = 1;

			if (timeout > 0) 
			{
				to = timeout;
			}
			if (timeout < 0) 
			{
				to = 0;
			}
			
			absent = _terminal.waitForCardAbsent(to);
		}
		catch (Exception e) 
		{
			throw new TerminalException(e);
		}
		if (absent) 
		{
			cleanupChannel();
		}
		
		return absent;
	}

	@Override
	protected boolean internalWaitForCardPresent(int timeout) throws TerminalException 
	{
		boolean present = false;
		try 
		{ 
			// Same mapping as for card absence; if no card appears in time, the channel is also
			// cleaned up.
			long to = 1;

			if (timeout > 0) 
			{
				to = timeout;
			}
			if (timeout < 0) 
			{
				to = 0;
			}
			
			present = _terminal.waitForCardPresent(to);
		}
		catch (Exception e) 
		{
			throw new TerminalException(e);
		}
		
		if (present == false) 
		{
			cleanupChannel();
		}
		
		return present;
	}

    @Override
	protected boolean internalWaitForConnectionStatusChange(int timeout, IConnectionStatus status) throws TerminalException 
    {
    	if (status instanceof SmartcardioConnectionStatus == false) 
    	{
    		throw new IllegalArgumentException ("Illegal connection status");
    	}
    	SmartcardioConnectionStatus sioStatus = (SmartcardioConnectionStatus)status;
    	
    	Stopwatch timer = new Stopwatch();
    	timer.start();
    	// The caller's status is compared once before any sleep, so a change that has already
    	// happened returns true at once.
    	if (updateConnectionStatus (sioStatus))
    	{
			return true;
    	}
    	
    	do 
    	{
    		// A negative timeout never expires. Elapsed time is checked before each sleep, so the
    		// last poll can run up to one polling interval after the limit.
    		if (timeout >= 0 && timer.getElapsedTime() >= timeout)
    		{
    			return false;
    		}
    		try 
    		{
    			// An interrupt is ignored and polling goes on.
    			Thread.sleep (_pollingInterval);
    		} catch (InterruptedException ignored) 
    		{
    			
    		}
    	}
    	while (updateConnectionStatus (sioStatus) == false);
    	
		return true;
	}

	@Override
    protected boolean isCompatibleConfig (IChannelConfig config) throws TerminalException
    {
		// same terminal name and id: the access mode must match as well
		if (getChannelConfig().getName().equals(config.getName()) && getChannelConfig().getId() == config.getId()) 
		{
			if (getChannelConfig().getAccessMode().equals(config.getAccessMode())) 
			{
				// compatible
				return true;
			}
			else 
			{
				// incompatible
				throw new ChannelStateException("slot in use with different access mode");
			}
		}
        // A different name or id returns false without checking the access mode.
        return false;
    }

	private boolean smartcardioCleanup(Exception exception) throws ChannelClosedException 
	{
		// Returns true only when the channel is judged dead and the base-class cleanup reports
		// success; the exception argument is not inspected.
		if (smartcardioIsCardChannelClosed(exception)) 
		{
			return cleanupChannel();
		}
		return false;
	}

	private boolean smartcardioIsCardChannelClosed(Exception exception) 
	{
		// A missing channel counts as closed.
		if (_smartcardioChannel == null) 
		{
			return true;
		}
		
		try 
		{
			_smartcardioChannel.getChannelNumber();
		}
		catch (Exception e) 
		{
			// ok: we expect an exception if something went wrong
			return true;
		}
		return false;
	}

	/**
	 * When disconnect fails, returns false and keeps the channel. Otherwise, or when there is no
	 * channel, clears the channel, exclusive count, reset info and active protocol and returns
	 * true.
	 */
	private boolean smartcardioReleaseCard() 
	{
		if (_smartcardioChannel != null) 
		{
			try 
			{
				_smartcardioChannel.getCard().disconnect(false);
			}
			catch (Exception ignore) 
			{
				return false;
			}
			_smartcardioChannel = null;
		}
		_exclusiveCount = 0;
		_resetInfo = null;
		_activeProtocol = null;
		return true;
	}

	/**
	 * Unlike the no-argument variant, this clears the connection fields even when disconnect
	 * fails; it is called for a card whose setup did not complete.
	 */
	private void smartcardioReleaseCard(Card card) 
	{
		try 
		{
			card.disconnect(false);
		}
		catch (Exception ignore) 
		{
			// nothing to do
		}
		_smartcardioChannel = null;
		_exclusiveCount = 0;
		_resetInfo = null;
		_activeProtocol = null;
	}

	private void updateActiveProtocol() 
	{
		// Falls back to Unknown when TransportProtocolId.from rejects the protocol string the card
		// reports, such as "T=0" or "T=1".
		_activeProtocol = TransportProtocolId.Unknown;
		try 
		{
			_activeProtocol = TransportProtocolId.from(_smartcardioChannel.getCard().getProtocol());
		} catch (IllegalArgumentException ignored) 
		{
			// nothing to do
		}
	}

	/**
	 * When either flag has changed, copies the current flags into the given status and returns
	 * true, so the next call detects only later changes.
	 */
	private boolean updateConnectionStatus(SmartcardioConnectionStatus sioStatus) throws TerminalException 
	{
		SmartcardioConnectionStatus currentStatus = (SmartcardioConnectionStatus)internalGetConnectionStatus();
		
		if (sioStatus.isPresent() == currentStatus.isPresent() && sioStatus.isInUse() == currentStatus.isInUse()) 
		{
			return false;
		}
		
		sioStatus.setPresent(currentStatus.isPresent());
		sioStatus.setInUse(currentStatus.isInUse());
		
		return true;
	}
	
	private void waitForCardToConnect(IChannelConfig channelConfig) 
	{
		// 0 skips waiting and a negative value waits without limit; wait errors are ignored so
		// that connect itself reports a missing card.
		int timeout = channelConfig.getOpenTimeout();
		
		if (timeout == 0) 
		{
			return;
		}

		try 
		{
			_terminal.waitForCardPresent(timeout > 0 ? timeout : 0);
		} 
		catch (Exception ignore) 
		{
			// nothing to do
		}
	}
}
