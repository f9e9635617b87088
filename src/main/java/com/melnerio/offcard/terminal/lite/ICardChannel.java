package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * A channel to the card in one reader slot, opened by a {@link ICardChannelFactory} or the
 * {@link ChannelRegistry}.
 */
public interface ICardChannel extends IChannel, IController
{
	/**
	 * The values close(String) accepts.
	 */
	public interface Disposition
	{
		/** Eject the card. */
		public static final String Eject = "Eject";
		/** Leave the card as it is. */
		public static final String Leave = "Leave";
		/** Reset the card. */
		public static final String Reset = "Reset";
		/** Power the card off. */
		public static final String Unpower = "Unpower";
	}

	/**
	 * Adds a listener ({@link IApduListener}, {@link IControlListener}) of the channel's traffic.
	 */
	public void addApduListener(IChannelListener listener);

	/**
	 * Begins exclusive access to the card; calls nest.
	 */
	public void beginExclusive() throws TerminalException;

	/**
	 * Closes the channel.
	 * @param disposition one of the {@link Disposition} values.
	 */
	public void close(String disposition) throws TerminalException;

	/**
	 * Ends exclusive access to the card.
	 */
	public void endExclusive() throws TerminalException;

	/**
	 * @return the transport protocol in use.
	 */
	public ITransportProtocolId getActiveProtocol();

	/**
	 * @return the (unmodifiable) configuration the channel was opened with.
	 */
	public IChannelConfig getChannelConfig();

	/**
	 * @return true when T=0 responses (61xx, 6Cxx) are handled automatically.
	 */
	public boolean getT0Handling();

	/**
	 * @return true while the channel is open and the card connected.
	 */
	public boolean isAlive() throws TerminalException;

	public void removeAllApduListeners();

	public void removeApduListener(IChannelListener listener);

	/**
	 * Switches the automatic T=0 handling on or off.
	 */
	public void setT0Handling(boolean enabled);
}
