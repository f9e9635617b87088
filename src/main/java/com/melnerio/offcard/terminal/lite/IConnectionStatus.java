package com.melnerio.offcard.terminal.lite;

/**
 * Snapshot of a slot's connection status, as given by
 * {@link IChannelMonitor#getConnectionStatus()} and compared by
 * {@link IChannelMonitor#waitForConnectionStatusChange(int, IConnectionStatus)}.
 */
public interface IConnectionStatus extends Cloneable
{
	public Object clone();

	/**
	 * @return true when a card channel uses the card.
	 */
	public boolean isInUse();

	/**
	 * @return true when a card is present.
	 */
	public boolean isPresent();
}
