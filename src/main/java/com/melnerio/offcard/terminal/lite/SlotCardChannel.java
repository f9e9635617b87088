/*
 * Gives one card channel view onto a shared SlotChannel and forwards each operation to it while
 * the view is valid. Operations that act on the card or terminal check validity first and throw
 * ChannelStateException once the view is closed. Getters instead return fixed defaults, and
 * listener calls do nothing. close hands this object to the slot channel, and the package-visible
 * invalidate switches the view to closed while keeping its channel state readable.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Represents a card channel associated to a slot channel.
 */
public class SlotCardChannel implements ICardChannel
{
    //
    // protected
    //
    protected volatile Object _closedState;
    /**
     * Volatile so that a close made by one thread is seen by other threads calling through the
     * same object; set to true in the constructor.
     */
    protected volatile boolean _isValid;
    protected final ChannelConfig _modifiableConfig;
    protected final SlotChannel _slotChannel;
    protected final IChannelConfig _unmodifiableConfig;

    //
    // protected
    //
    protected SlotCardChannel(final IChannelConfig config, final SlotChannel slotChannel)
    {
		_slotChannel = slotChannel;

		// The channel keeps its own modifiable clone of the config and hands out only its
		// unmodifiable form from getChannelConfig, so callers cannot change it through this
		// object.
		_modifiableConfig = config.modifiableClone();
		_unmodifiableConfig = _modifiableConfig.unmodifiable();

		_isValid = true;
    }

    //
    // public
    //
    @Override
    public void addApduListener(IChannelListener channelListener)
    {
		if (_isValid) _slotChannel.addChannelListener(channelListener);
    }

    protected void assertValid() throws TerminalException
    {
		if (_isValid == false) throw new ChannelStateException("card channel is closed");
    }

    @Override
    public void beginExclusive() throws TerminalException
    {
		assertValid();
		_slotChannel.beginExclusive();
    }

    @Override
    public void close(String disposition) throws TerminalException
    {
		assertValid();
		// Passes this so the slot channel knows which of its card channels is being closed.
		_slotChannel.closeChannel(disposition, this);
    }

    @Override
    public Bytes control(Bytes command) throws TerminalException
    {
		assertValid();
		return (_slotChannel.control(command));
    }

    @Override
    public void endExclusive() throws TerminalException
    {
		assertValid();
		_slotChannel.endExclusive();
    }

    @Override
    public ITransportProtocolId getActiveProtocol()
    {
		if (_isValid)
		{
			return (_slotChannel.getActiveProtocol());
		}

		return (null);
    }

    @Override
    public IChannelConfig getChannelConfig()
    {
		return (_unmodifiableConfig);
    }

    @Override
    public Object getChannelState()
    {
		if (_isValid)
		{
			return (_slotChannel.getChannelState());
		}

		// After invalidation this is the state captured at that moment, or whatever
		// setChannelState has stored since.
		return (_closedState);
    }

    @Override
    public IResetInfo getResetInfo()
    {
		if (_isValid)
		{
			return (_slotChannel.getResetInfo());
		}

		return (null);
    }

    @Override
    public boolean getT0Handling()
    {
		if (_isValid)
		{
			return (_slotChannel.getT0Handling());
		}

		// When closed, this reports true instead of asking the slot channel.
		return (true);
    }
    
    void invalidate()
    {
		if (_isValid)
		{
			// keep the state so it stays readable after the channel is closed
			_closedState = _slotChannel.getChannelState();
			// The flag is cleared only after the state is copied, and both fields are volatile, so
			// a reader that sees the channel closed also sees the copied state.
			_isValid = false;
		}
    }

    @Override
    public boolean isAlive() throws TerminalException
    {
		// A closed view is reported dead without asking the slot channel; any other
		// TerminalException from isConnected still propagates.
		if (_isValid == false) return (false);

		try
		{
			return (_slotChannel.isConnected());
		}
		catch (ChannelStateException ignore) // in case the channel has already been closed - simply return false
		{
			return (false);
		}
		catch (ChannelClosedException ignore) // in case the channel has already been closed - simply return false
		{
			return (false);
		}
    }

    @Override
    public void removeAllApduListeners()
    {
		if (_isValid) _slotChannel.removeAllChannelListeners();
    }

    @Override
    public void removeApduListener(IChannelListener channelListener)
    {
		if (_isValid) _slotChannel.removeChannelListener(channelListener);
    }

    @Override
    public void reset(String initialization) throws TerminalException
    {
		assertValid();
		_slotChannel.reset(initialization);
    }

    @Override
    public Bytes send(Bytes command) throws TerminalException
    {
		assertValid();
		return (_slotChannel.send(command));
    }

    @Override
    public ResponseApdu send(CommandApdu commandApdu) throws TerminalException
    {
		assertValid();
		return (_slotChannel.send(commandApdu));
    }

    @Override
    public void setChannelState(Object state)
    {
		if (_isValid)
		{
			_slotChannel.setChannelState(state);
		}
		else
		{
			// Writes on a closed channel go only to the local copy and never reach the slot
			// channel.
			_closedState = state;
		}
    }

    @Override
    public void setT0Handling(boolean enabled)
    {
		if (_isValid) _slotChannel.setT0Handling(enabled);
    }
    
    @Override
    public ResponseApdu sendSimple(CommandApdu commandApdu, Bytes mac) throws TerminalException
    {
    	return null;
    }
    
    @Override
    public CommandApdu appendMac(CommandApdu unsecuredApdu) {
    	return null;
    }
}
