/*
 * Contract for writing an array of EEPROM records; each implementation sends an initialize-end
 * command when the boolean is true.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;

public interface IInitializeCommand
{
	public void execute(IChannel channel, EepromRecord[] eepromRecords, boolean doInitializeEnd)
			throws TerminalException;
}
