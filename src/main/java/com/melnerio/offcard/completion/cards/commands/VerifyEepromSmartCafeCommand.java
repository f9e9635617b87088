/*
 * SmartCafe form of VERIFY EEPROM, with the same class, instruction and P2 rule as
 * VerifyEepromCommand, but the verify data travels as the command body and no protocol check is
 * made.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

public class VerifyEepromSmartCafeCommand extends CompletionCommand implements IVerifyEepromCommand
{
	private static IVerifyEepromCommand _instance = null;

	private VerifyEepromSmartCafeCommand()
	{
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IVerifyEepromCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new VerifyEepromSmartCafeCommand();
		}

		return _instance;
	}

	public void execute(IChannel channel, Bytes verifyEepromData, boolean isApplicationEepromAvailable)
			throws TerminalException
	{
		// P2 is 0 when application EEPROM is available and 1 otherwise; the status word must be
		// 0x9000.
		channel.send(new CommandApdu(0x90, 0xb6, 0, isApplicationEepromAvailable ? 0 : 1, verifyEepromData)).checkStatus(0x9000, "VERIFY EEPROM");
	}
}
