/*
 * Contract for FINALIZE; the SmartCafe implementation turns the flag into P2, which is 0 when
 * application EEPROM is available.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;

public interface IFinalizeCommand
{
	public void execute(
			IChannel channel,
			boolean isApplicationEepromAvailable)
			throws TerminalException;
}
