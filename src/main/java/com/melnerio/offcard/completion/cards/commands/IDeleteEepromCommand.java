/*
 * Contract for sending DELETE EEPROM over a channel; failures surface as TerminalException.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;

public interface IDeleteEepromCommand
{
	public void execute(IChannel channel)
			throws TerminalException;
}
