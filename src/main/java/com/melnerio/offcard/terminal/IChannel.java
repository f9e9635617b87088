package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * A channel to a card: sends commands, resets the card and keeps a state object for its users.
 */
public interface IChannel extends ISender
{
	/**
	 * The values reset(String) accepts.
	 */
	public interface Initialization
	{
		/** Keep the card as it is. */
		public static final String Leave = "Leave";
		/** Warm reset of the card. */
		public static final String Reset = "Reset";
		/** Power the card off and on again (cold reset). */
		public static final String Unpower = "Unpower";
	}

	/**
	 * @return the state object last set, or null.
	 */
	public Object getChannelState();

	public void setChannelState(Object state);

	/**
	 * @return the ATR or ATS of the last reset, or null.
	 */
	public IResetInfo getResetInfo();

	/**
	 * Resets the card.
	 * @param initialization one of the {@link Initialization} values.
	 */
	public void reset(String initialization) throws TerminalException;

	/**
	 * Sends a command with the given MAC without further processing.
	 */
	public ResponseApdu sendSimple(CommandApdu command, Bytes mac) throws TerminalException;

	/**
	 * @return the command with a MAC appended, or null when the channel does not support it.
	 */
	public CommandApdu appendMac(CommandApdu command);
}
