/*
 * Contract for VERIFY EEPROM; both implementations set P2 from the flag, and only the SmartCafe
 * one sends the data bytes.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

public interface IVerifyEepromCommand
{
	public void execute(IChannel channel, Bytes verifyEepromData, boolean isApplicationEepromAvailable)
			throws TerminalException;
}
