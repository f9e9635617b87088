package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.terminal.IChannel;

/**
 * Listener for the connection events of a GpEnvironment: a channel to the card is connected,
 * the environment is established on it, the connection is released.
 * ConnectionAdapter implements every event as a no-op.
 */
public interface IConnectionListener
{
	public void connected(IChannel channel);

	public void established(GpEnvironment open);

	public void released();
}
