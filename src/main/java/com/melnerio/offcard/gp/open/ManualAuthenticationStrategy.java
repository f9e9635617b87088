package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.tasks.TaskCanceledException;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * Authentication strategy that does <b>not</b> perform any authentication automatically.
 */
public class ManualAuthenticationStrategy extends AuthenticationStrategy
{
	/**
	 * {@inheritDoc}
	 * This will throw a {@link TaskCanceledException}.
	 */
	@Override
	public void authenticate(IGpApplet applet)
			throws TerminalException
	{
		// This always throws, so every task that needs automatic authentication is canceled. The
		// caller must authenticate beforehand.
		throw new TaskCanceledException("automatic authentication canceled due to manual authentication settings");
	}
}
