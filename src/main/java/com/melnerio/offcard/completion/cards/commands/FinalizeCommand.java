/*
 * Default IFinalizeCommand implementation, kept as one shared instance that getInstance creates on
 * first request; the private constructor leaves getInstance as the only way to obtain it.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;

public class FinalizeCommand extends CompletionCommand implements IFinalizeCommand
{
	private static IFinalizeCommand _instance = null;

	private FinalizeCommand()
	{
	}

	public void execute(IChannel channel, boolean isApplicationEepromAvailable)
			throws TerminalException
	{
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
			_instance = new FinalizeCommand();
		}

		return _instance;
	}
}
