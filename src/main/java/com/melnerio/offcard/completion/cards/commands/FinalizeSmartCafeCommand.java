/*
 * Sends FINALIZE (class 0x90, instruction 0x14) through a shared instance, with P2 set from
 * whether application EEPROM is available and the APDU form chosen by the channel's protocol.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.CommandApdu;

public class FinalizeSmartCafeCommand extends CompletionCommand implements IFinalizeCommand
{
	private static IFinalizeCommand _instance = null;

	private FinalizeSmartCafeCommand()
	{
	}

	public void execute(IChannel channel, boolean isApplicationEepromAvailable)
			throws TerminalException
	{
		CommandApdu apdu;

		// P2 is 0 when application EEPROM is available and 1 otherwise; non-T=1 channels get an
		// extra trailing 0.
		if (isT1(channel))
		{
			apdu = new CommandApdu(0x90, 0x14, 0, isApplicationEepromAvailable ? 0 : 1);
		}
		else
		{
			apdu = new CommandApdu(0x90, 0x14, 0, isApplicationEepromAvailable ? 0 : 1, 0);
		}

		channel.send(apdu).checkStatus(0x9000, "FINALIZE");
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IFinalizeCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new FinalizeSmartCafeCommand();
		}

		return _instance;
	}
}
