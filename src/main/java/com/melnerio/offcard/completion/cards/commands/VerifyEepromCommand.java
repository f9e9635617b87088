/*
 * Sends VERIFY EEPROM (class 0x90, instruction 0xb6) with no command body, through a shared
 * instance; P2 is 0 when application EEPROM is available and 1 otherwise.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

public class VerifyEepromCommand extends CompletionCommand implements IVerifyEepromCommand
{
	private static IVerifyEepromCommand _instance = null;

	private VerifyEepromCommand()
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
			_instance = new VerifyEepromCommand();
		}

		return _instance;
	}

	public void execute(IChannel channel, Bytes verifyEepromData, boolean isApplicationEepromAvailable)
			throws TerminalException
	{
		CommandApdu commandApdu = new CommandApdu(0x90, 0xb6, 0, isApplicationEepromAvailable ? 0 : 1);
		// Non-T=1 channels, including non-ICardChannel ones, get Le 0; T=1 channels keep the APDU
		// as built.
		if (!isT1(channel))
		{
			commandApdu.setLe(0);
		}

		channel.send(commandApdu).checkStatus(0x9000, "VERIFY EEPROM");
	}
}
