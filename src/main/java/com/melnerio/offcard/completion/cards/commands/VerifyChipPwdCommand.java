package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

/**
 * Command to perform a verify chip password operation
 */
public class VerifyChipPwdCommand extends CompletionCommand implements IVerifyChipPwdCommand
{
	private static IVerifyChipPwdCommand _instance = null;

	/**
	 * Creates a new instance of the VerifyChipPwdCommand class.
	 */
	private VerifyChipPwdCommand()
	{
	}

	public void execute(IChannel channel, Bytes chipPassword)
			throws TerminalException
	{
		// The password goes as command data with P1 0 and P2 1; any status other than 0x9000 fails
		// the check.
		channel.send(new CommandApdu(0x90, 0x20, 0, 1, chipPassword)).checkStatus(0x9000, "VERIFY CHIPPWD");
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IVerifyChipPwdCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new VerifyChipPwdCommand();
		}

		return _instance;
	}
}
