/*
 * Sends SET BASE ADDRESS (class 0x90, instruction 0x06) built from a record's first two address
 * bytes; InitializeCassiopeiaCommand calls it whenever those bytes change between records.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.CommandApdu;

public class SetBaseAddressCommand extends CompletionCommand implements ISetBaseAddressCommand
{
	private static ISetBaseAddressCommand _instance = null;

	private SetBaseAddressCommand()
	{
	}

	public void execute(IChannel channel, EepromRecord eepromRecord)
			throws TerminalException
	{
		// The record's address must have at least two bytes; they become P1 and P2, so 12 34 gives
		// P1 0x12 and P2 0x34.
		int addressByte0 = eepromRecord.getAddress().get(0);
		int addressByte1 = eepromRecord.getAddress().get(1);

		channel.send(new CommandApdu(0x90, 0x06, addressByte0, addressByte1, 0)).checkStatus(0x9000, "BASEADDRESS");
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static ISetBaseAddressCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new SetBaseAddressCommand();
		}

		return _instance;
	}
}
