/*
 * Sends the generic initialize-end APDU (class 0x90, instruction 0x02, P2 2), used by
 * InitializeCommand and InitializeSmartCafeCommand, through a shared instance; the status must be
 * 0x9000.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.CommandApdu;

public class InitializeEndCommand extends CompletionCommand implements IInitializeEndCommand
{
	private static IInitializeEndCommand _instance = null;

	private InitializeEndCommand()
	{
	}

	public void execute(IChannel channel)
			throws TerminalException
	{
		CommandApdu commandApdu = new CommandApdu(0x90, 0x02, 0, 2);
		// Only non-T=1 channels, including non-ICardChannel ones, get Le set to 0.
		if (!isT1(channel))
		{
			commandApdu.setLe(0);
		}

		channel.send(commandApdu).checkStatus(0x9000, "INITIALIZE");
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IInitializeEndCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new InitializeEndCommand();
		}

		return _instance;
	}
}
