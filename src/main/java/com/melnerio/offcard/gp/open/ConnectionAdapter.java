package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.terminal.IChannel;

/**
 * Adapter class for null-implementation of all event methods of the listener
 * interface.
 * 
 */
public class ConnectionAdapter implements IConnectionListener
{
	/**
	 * All three events do nothing, so a subclass overrides only the ones it needs.
	 */
	public void connected(IChannel channel)
	{
	}

	public void established(GpEnvironment open)
	{
	}

	public void released()
	{
	}
}
