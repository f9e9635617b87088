/*
 * Sends one fixed DELETE INITIALIZATION APDU (class 0x90, instruction 0xbc) through a shared
 * instance obtained from getInstance, expecting status 0x9000.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.CommandApdu;

public class DeleteInitializationCommand extends CompletionCommand implements IDeleteInitializationCommand
{
	private static IDeleteInitializationCommand _instance = null;

	private DeleteInitializationCommand()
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
			_instance = new DeleteInitializationCommand();
		}

		return _instance;
	}

	public void execute(IChannel channel)
			throws TerminalException
	{
		// The same APDU goes out for every protocol, unlike DELETE EEPROM; it ends with a 0x01
		// argument and makes no T=1 check.
		channel.send(new CommandApdu(0x90, 0xbc, 0x35, 0x99, 0x01)).checkStatus(0x9000, "DELETE INITIALIZATION");
	}
}
