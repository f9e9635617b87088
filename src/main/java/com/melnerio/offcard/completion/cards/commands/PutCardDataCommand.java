/*
 * Stores data on the card under a numbered item with PUT CARD DATA (class 0x90, instruction 0xda),
 * through a shared instance; the status must be 0x9000.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

public class PutCardDataCommand extends CompletionCommand implements IPutCardDataCommand
{
	private static IPutCardDataCommand _instance = null;

	private PutCardDataCommand()
	{
	}

	public void execute(IChannel channel, int number, Bytes data)
			throws TerminalException
	{
		// The number is sent as P2, so it is checked with Bytes.assertByte before any APDU is
		// built.
		Bytes.assertByte(number);
		channel.send(new CommandApdu(0x90, 0xda, 0x00, number, data)).checkStatus(0x9000, "PUT CARD DATA");
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IPutCardDataCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new PutCardDataCommand();
		}

		return _instance;
	}
}
