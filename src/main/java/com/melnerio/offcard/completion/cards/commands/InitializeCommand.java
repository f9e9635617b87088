/*
 * Writes each EEPROM record in array order with its own INITIALIZE APDU (instruction 0x02) and,
 * when the flag is true, finishes with InitializeEndCommand. Encrypted records use class 0x94 and
 * send their data unchanged; plain records use class 0x90.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

/**
 * Command to perform an initialize operation
 */
public class InitializeCommand extends CompletionCommand implements IInitializeCommand
{
	private static IInitializeCommand _instance = null;

	/**
	 * Creates a new instance of the InitializeCommand class.
	 */
	private InitializeCommand()
	{
	}

	private CommandApdu getInitializeApdu(EepromRecord eepromRecord)
	{
		Bytes data = null;
		// Plain records carry the address followed by the data in the body. P1 is the address
		// length even for encrypted records, whose body holds only the data. Example: a 3-byte
		// address and 4 data bytes give a 7-byte body with P1 3 and P2 1.
		if (eepromRecord.isEncrypted())
		{
			data = eepromRecord.getData();
		}
		else
		{
			data = (new Bytes(0, eepromRecord.getAddressLength() + eepromRecord.getData().getLength()))
					.append(eepromRecord.getAddress())
					.append(eepromRecord.getData());
		}

		return new CommandApdu(
				eepromRecord.isEncrypted() ? 0x94 : 0x90,
				0x02,
				eepromRecord.getAddressLength(),
				1,
				data);
	}

	public void execute(IChannel channel, EepromRecord[] eepromRecords, boolean isApplicationEepromAvailable)
			throws TerminalException
	{
		for (int i = 0; i < eepromRecords.length; ++i)
		{
			channel.send(getInitializeApdu(eepromRecords[i])).checkStatus(0x9000, "INITIALIZE");
		}

		if (isApplicationEepromAvailable)
		{
			InitializeEndCommand.getInstance().execute(channel);
		}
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
			_instance = new InitializeCommand();
		}

		return _instance;
	}
}
