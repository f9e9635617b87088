package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * Command to perform a set base address operation
 */
public interface ISetBaseAddressCommand
{
	/**
	 * Only the first two address bytes of the record are used, so it needs at least two.
	 */
	public void execute(IChannel channel, EepromRecord eepromRecord)
			throws TerminalException;
}
