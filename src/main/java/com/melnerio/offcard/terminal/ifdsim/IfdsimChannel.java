package com.melnerio.offcard.terminal.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Channel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ApduEventGeneratorSenderDecorator;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.util.T0SenderDecorator;
import com.melnerio.offcard.util.Bytes;

/**
 * Contact channel to IFDSIM.
 */
public class IfdsimChannel
		extends Channel
{
	ApduEventGeneratorSenderDecorator _apduEventGeneratorSender;
	Card _card;
	T0SenderDecorator _t0Sender;

	/**
	 * Constructs a new channel for IFDSIMS Card class.
	 * @param card - card to be used by this channel
	 */
	public IfdsimChannel(Card card)
	{
		// The card is required up front; every reset and send later goes to it without a null
		// check.
		if (card == null)
		{
			throw new NullPointerException("card must not be null");
		}
		_card = card;

		// The event decorator wraps the channel's original sender and the T=0 decorator wraps it
		// in turn, so listeners see commands as they leave T=0 handling. Events carry a null
		// channel configuration.
		_apduEventGeneratorSender = new ApduEventGeneratorSenderDecorator(null, _currentSender);
		_t0Sender = new T0SenderDecorator(_apduEventGeneratorSender);
		_currentSender = _t0Sender;
	}

	/**
	 * Adds an APDU listener to this channel.
	 * @param listener - APDU listener which will be notified about the APDUs sent and received via this channel
	 */
	public void addApduListener(IApduListener listener)
	{
		_apduEventGeneratorSender.getGenerator().addListener(listener);
	}

	public IResetInfo getResetInfo()
	{
		// A new Atr is built on every call from whatever ATR the card reports at that moment.
		return new Atr(new Bytes(_card.getATR().toShortArray()));
	}

	/*
	 * Gets T=0 APDU/TPDU automatic handling flag.
	 * @return true if automatic handling is set, false otherwise
	 */
	public boolean getT0Handling()
	{
		return _t0Sender.isEnabled();
	}

	protected void internalReset(String initialization) throws TerminalException
	{
		// "Leave" keeps the card as it is. A null or unrecognised value gets
		// IllegalArgumentException rather than TerminalException.
		if ("Leave".equals(initialization))
			;
		else if ("Reset".equals(initialization))
		{
			try
			{
				_card.reset();
			}
			catch (Exception e)
			{
				throw new TerminalException(e);
			}
		}
		else if ("Unpower".equals(initialization))
		{
			try
			{
				// Power cycle: deactivate must come before activate. Any failure in either step is
				// wrapped in TerminalException.
				_card.deactivate();
				_card.activate();
			}
			catch (Exception e)
			{
				throw new TerminalException(e);
			}
		}
		else
			throw new IllegalArgumentException("unknown initialization");
	}

	protected Bytes internalSend(Bytes command) throws TerminalException
	{
		try
		{
			// The conversion goes through short arrays both ways, and any failure from the card is
			// wrapped.
			SCData cmd = new SCData(command.toShortArray());
			
			return new Bytes(_card.send(cmd).toShortArray());
		}
		catch (Exception e)
		{
			throw new TerminalException(e);
		}
	}

	/**
	 * Removes all APDU listeners from this card channel.
	 */
	public void removeAllApduListeners()
	{
		_apduEventGeneratorSender.getGenerator().removeAllListeners();
	}

	/**
	 * Removes the specified APDU listener from this channel.
	 * @param listener - APDU listener which shall be removed from this card channel
	 */
	public void removeApduListener(IApduListener listener)
	{
		_apduEventGeneratorSender.getGenerator().removeListener(listener);
	}

	/**
	 * Sets T=0 APDU/TPDU automatic handling flag.
	 * @param handleT0 - true to enable automatic handling, false to disable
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
