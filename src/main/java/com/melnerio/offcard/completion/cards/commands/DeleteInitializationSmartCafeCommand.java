/*
 * Variant of DELETE INITIALIZATION behind the same interface, sending a fixed APDU with class 0xa0
 * instead of 0x90 and a trailing 0, through a shared instance.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.CommandApdu;

public class DeleteInitializationSmartCafeCommand extends CompletionCommand implements IDeleteInitializationCommand
{
	private static IDeleteInitializationCommand _instance = null;

	private DeleteInitializationSmartCafeCommand()
	{
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IDeleteInitializationCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new DeleteInitializationSmartCafeCommand();
		}

		return _instance;
	}

	public void execute(IChannel channel)
			throws TerminalException
	{
		// There is no protocol check, so T=1 and other channels receive the same bytes; the status
		// word must be 0x9000.
		channel.send(new CommandApdu(0xa0, 0xbc, 0x35, 0x99, 0)).checkStatus(0x9000, "DELETE INITIALIZATION");
	}
}
