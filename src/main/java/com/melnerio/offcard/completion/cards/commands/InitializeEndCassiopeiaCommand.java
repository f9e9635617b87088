package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.CommandApdu;

/**
 * Command to perform an initialize end operation
 */
public class InitializeEndCassiopeiaCommand extends CompletionCommand implements IInitializeEndCommand
{
	/**
	 * Shared instance sent by InitializeCassiopeiaCommand after its records.
	 */
	private static IInitializeEndCommand _instance = null;

	/**
	 * Creates a new instance of the InitializeEndCassiopeiaCommand class.
	 */
	private InitializeEndCassiopeiaCommand()
	{
	}

	/**
	 * Executes this command on the given channel
	 * 
	 * @param channel the card channel
	 * @throws TerminalException if an error occur
	 */
	public void execute(IChannel channel)
			throws TerminalException
	{
		// Uses the Cassiopeia write instruction 0x08 with P1 and P2 both 0 and no record attached.
		channel.send(new CommandApdu(0x90, 0x08, 0, 0, 0)).checkStatus(0x9000, "INITIALIZE");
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
			_instance = new InitializeEndCassiopeiaCommand();
		}

		return _instance;
	}
}
