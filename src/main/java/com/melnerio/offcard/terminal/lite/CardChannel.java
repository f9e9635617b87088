package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.util.T0SenderDecorator;
import com.melnerio.offcard.util.Bytes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class CardChannel extends Channel implements ICardChannel
{
	protected ITransportProtocolId _activeProtocol;
	ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;
	protected ChannelConfig _modifiableConfig;
	protected IResetInfo _resetInfo;
	T0SenderDecorator _t0Sender;
	protected IChannelConfig _unmodifiableConfig;

	// for convenience:
	public abstract static class Disposition
	{
		public final static String Eject = "Eject";
		public final static String Leave = "Leave";
		public final static String Reset = "Reset";
		public final static String Unpower = "Unpower";
	}

	/**
	 * Opens a new card channel according to the specified channel configuration.
	 * The creator's class name must end with "CardChannel" and the class must provide
	 * a static open(IChannelConfig) method.
	 * @param channelConfig channel configuration; it must provide the creator of the card channel
	 *   as returned by the factory's {@link ICardChannelFactory#getStaticChannelList()}
	 * @return opened card channel
	 * @throws TerminalException in case any error occurred
	 */
	public static ICardChannel open(IChannelConfig channelConfig) throws TerminalException
	{
		// A null channelConfig throws NullPointerException here.
		String creator = channelConfig.getCreator();

		// The named class is loaded by reflection and its static open(IChannelConfig) is called
		// with a null receiver.
		if (creator != null && creator.endsWith("CardChannel"))
		{
			try
			{
				Class channelClass = Class.forName(creator);

				Method open = channelClass.getMethod("open", new Class[] { IChannelConfig.class });

				return (ICardChannel)open.invoke(null, new Object[] { channelConfig });
			}
			catch (InvocationTargetException e)
			{
				Throwable cause = e.getTargetException();

				// TerminalException and runtime exceptions from open pass through unchanged. Any
				// other cause, including an Error, becomes IllegalArgumentException carrying only
				// its message.
				if (cause instanceof TerminalException) throw (TerminalException)cause;
				if (cause instanceof RuntimeException) throw (RuntimeException)cause;
				throw new IllegalArgumentException("invocation exception: " + cause.getMessage());
			}
			catch (Exception e)
			{
				// Class not found, no such method, access denied or a wrong return type all end up
				// here as IllegalArgumentException.
				throw new IllegalArgumentException("invalid or not accessible card channel class specified: " + e.getMessage());
			}
		} else throw new IllegalArgumentException("no card channel class specified");
	}

	protected CardChannel(IChannelConfig config, IResetInfo resetInfo)
	{
		if (resetInfo == null)
		{
			throw new NullPointerException();
		} // we have to have that info...

		_activeProtocol = TransportProtocolId.Unknown;
		// The config is copied, so later changes by the caller do not reach the channel. Listeners
		// and getChannelConfig only see the read-only form.
		_modifiableConfig = config.modifiableClone();
		_unmodifiableConfig = _modifiableConfig.unmodifiable();
		_resetInfo = resetInfo;

		// Same chain as in the other channels: events are raised beneath T=0 handling, and the T=0
		// decorator becomes the sender used for sends.
		_apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(_unmodifiableConfig, _currentSender);
		_t0Sender = new T0SenderDecorator(_apduEventGeneratorSender);
		_currentSender = _t0Sender;
	}

	/**
	 * @see ICardChannel#addApduListener
	 */
	public void addApduListener(IChannelListener listener)
	{
		_apduEventGeneratorSender.getGenerator().addListener(listener);
	}

	/**
	 * @see ICardChannel#beginExclusive
	 */
	public void beginExclusive() throws TerminalException
	{
		assertOpen();
		internalBeginExclusive();
	}

	/**
	 * @see ICardChannel#close
	 */
	public void close(String disposition) throws TerminalException
	{
		assertOpen();
		internalClose(disposition);
	}

	/**
	 * @see ICardChannel#control
	 */
	public Bytes control(Bytes command) throws TerminalException
	{
		assertOpen();
		// Control APDUs skip the sender chain, so no T=0 handling applies to them. Only control
		// listeners are notified, and they get clones.
		_apduEventGeneratorSender.getGenerator().notifyControlSent((Bytes)command.clone());
		Bytes response = internalControl(command);

		_apduEventGeneratorSender.getGenerator().notifyControlReceived((Bytes)response.clone());

		return response;
	}

	/**
	 * @see ICardChannel#endExclusive
	 */
	public void endExclusive() throws TerminalException
	{
		assertOpen();
		internalEndExclusive();
	}

	/**
	 * @see ICardChannel#getActiveProtocol
	 */
	public ITransportProtocolId getActiveProtocol()
	{
		return _activeProtocol;
	}

	/**
	 * @see ICardChannel#getChannelConfig
	 */
	public IChannelConfig getChannelConfig()
	{
		return _unmodifiableConfig;
	}

	/**
	 * @see ICardChannel#getResetInfo
	 */
	public IResetInfo getResetInfo()
	{
		return _resetInfo;
	}

	/*
	 * Gets T=0 APDU/TPDU automatic handling flag.
	 * @return true if automatic handling is set, false otherwise
	 */
	public boolean getT0Handling()
	{
		return _t0Sender.isEnabled();
	}

	/**
	 * Begins an exclusive session to this card channel.
	 * This method is called from within {@link #beginExclusive()}.
	 * @throws TerminalException in case any error occurred
	 */
	protected abstract void internalBeginExclusive() throws TerminalException;

	/**
	 * Closes the channel (and session).
	 * This method is called from within {@link #close(String)}.
	 * @param disposition disposition; see {@link Disposition}
	 * @throws TerminalException in case any error occurred
	 */
	protected abstract void internalClose(String disposition) throws TerminalException;

	/**
	 * Sends control APDUs to the card device.
	 * This method is called from within {@link #control(Bytes)}.
	 * @param apdu control APDU
	 * @return card device's response
	 * @throws TerminalException in case any error occurred
	 */
	protected abstract Bytes internalControl(Bytes apdu) throws TerminalException;

	/**
	 * Ends an exclusive session to this card channel.
	 * This method is called from within {@link #endExclusive()}.
	 * @throws TerminalException in case any error occurred
	 */
	protected abstract void internalEndExclusive() throws TerminalException;

	/**
	 * Tests if the channel (card reset) is still good or not.
	 * This method is called from within {@link #isAlive()} if the channel is open.
	 * @throws TerminalException in case any error occurred
	 */
	protected abstract boolean internalIsAlive() throws TerminalException;

	/**
	 * @see ICardChannel#isAlive
	 */
	public boolean isAlive() throws TerminalException
	{
		// A closed channel reports false without asking the subclass, so internalIsAlive only runs
		// on an open channel.
		if (!_isOpen)
		{
			return false;
		}

		return internalIsAlive();
	}

	/**
	 * @see ICardChannel#removeAllApduListeners
	 */
	public void removeAllApduListeners()
	{
		_apduEventGeneratorSender.getGenerator().removeAllListeners();
	}

	/**
	 * @see ICardChannel#removeApduListener
	 */
	public void removeApduListener(IChannelListener listener)
	{
		_apduEventGeneratorSender.getGenerator().removeListener(listener);
	}

	/**
	 * @see ICardChannel#setT0Handling
	 */
	public void setT0Handling(boolean handleT0)
	{
		if (handleT0)
		{
			_t0Sender.enable();
		}
		else
		{
			_t0Sender.disable();
		}
	}

	/**
	 * Enable/disable T=0 envelope chaining.
	 * @param enable true to enable envelope chaining, false to disable it
	 */
	public void enableT0EnvelopeChaining(boolean enable)
	{
		_t0Sender.enableEnvelopeChaining(enable);
	}

	/**
	 * Check T=0 envelope chaining.
	 * @see #enableT0EnvelopeChaining
	 * @return true if envelope chaining enabled, false otherwise
	 */
	public boolean isT0EnvelopeChaining()
	{
		return _t0Sender.isEnvelopeChaining();
	}
}
