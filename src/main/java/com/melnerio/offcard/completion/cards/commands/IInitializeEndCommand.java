package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * Command to perform an initialize end operation
 */
public interface IInitializeEndCommand
{
	/**
	 * Called by the initialize commands after the last record when their flag is set.
	 */
	public void execute(IChannel channel)
			throws TerminalException;
}
