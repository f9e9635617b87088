/*
 * Writes EEPROM records to the card with one INITIALIZE APDU (instruction 0x08) per record. Before
 * a record is written, SET BASE ADDRESS is sent whenever that record's first two address bytes
 * differ from the previous record's. When the flag is true, the Cassiopeia initialize-end APDU
 * follows. The last two address bytes go in P1 and P2, so each address needs at least two bytes.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.CommandApdu;

public class InitializeCassiopeiaCommand extends CompletionCommand implements IInitializeCommand
{
	private static IInitializeCommand _instance = null;

	private InitializeCassiopeiaCommand()
	{
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IInitializeCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new InitializeCassiopeiaCommand();
		}

		return _instance;
	}

	public void execute(IChannel channel, EepromRecord[] eepromRecords, boolean isApplicationEepromAvailable)
			throws TerminalException
	{
		// These start at -1 to mark that no base address has been sent yet.
		int addressByte0 = -1;
		int addressByte1 = -1;

		for (int i = 0; i < eepromRecords.length; ++i)
		{
			// Example: addresses 12 34 00 10 then 12 34 00 20 send one base address and two
			// INITIALIZE APDUs, with P1 P2 of 00 10 and then 00 20.
			if ((eepromRecords[i].getAddress().get(0) != addressByte0) ||
				(eepromRecords[i].getAddress().get(1) != addressByte1))
			{
				SetBaseAddressCommand.getInstance().execute(channel, eepromRecords[i]);
				addressByte0 = eepromRecords[i].getAddress().get(0);
				addressByte1 = eepromRecords[i].getAddress().get(1);
			}

			channel.send(initializeEeprom(eepromRecords[i])).checkStatus(0x9000, "INITIALIZE");
		}

		if (isApplicationEepromAvailable)
		{
			InitializeEndCassiopeiaCommand.getInstance().execute(channel);
		}
	}

	private CommandApdu initializeEeprom(EepromRecord eepromRecord)
	{
		return new CommandApdu(
				eepromRecord.isEncrypted() ? 0x94 : 0x90,
				0x08,
				eepromRecord.getAddress().get(eepromRecord.getAddressLength() - 2),
				eepromRecord.getAddress().get(eepromRecord.getAddressLength() - 1),
				eepromRecord.getData());
	}
}
