/*
 * Sends the DELETE EEPROM APDU through one shared command object, choosing the APDU form by the
 * channel's transport protocol and expecting status 0x9000.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.CommandApdu;

public class DeleteEepromCommand extends CompletionCommand implements IDeleteEepromCommand
{
	private static IDeleteEepromCommand _instance = null;

	private DeleteEepromCommand()
	{
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IDeleteEepromCommand getInstance()
	{
		// Created on the first call and returned again on every later call.
		if (_instance == null)
		{
			_instance = new DeleteEepromCommand();
		}

		return _instance;
	}

	public void execute(IChannel channel)
			throws TerminalException
	{
		CommandApdu apdu;

		// T=1 channels get the four-argument APDU; all other channels, including non-ICardChannel
		// ones, get an extra trailing 0.
		if (isT1(channel))
		{
			apdu = new CommandApdu(0x90, 0x04, 0, 0);
		}
		else
		{
			apdu = new CommandApdu(0x90, 0x04, 0, 0, 0);
		}

		channel.send(apdu).checkStatus(0x9000, "DELETE EEPROM");
	}
}
