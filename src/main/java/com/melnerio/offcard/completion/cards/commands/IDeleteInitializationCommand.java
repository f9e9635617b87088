/*
 * Contract shared by both DELETE INITIALIZATION variants, so callers can pick a card flavour
 * without changing the call.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;

public interface IDeleteInitializationCommand
{
	public void execute(IChannel channel)
			throws TerminalException;
}
