/*
 * Writes EEPROM records for the SmartCafe flavour with one INITIALIZE APDU per record, putting the
 * address and the data in the body. Records whose data is all zero bytes are skipped. When the
 * flag is true, InitializeEndCommand follows. Unlike InitializeCommand, it always uses class 0x90
 * and never checks for encryption.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;

public class InitializeSmartCafeCommand extends CompletionCommand implements IInitializeCommand
{
	private static IInitializeCommand _instance = null;

	private InitializeSmartCafeCommand()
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
			_instance = new InitializeSmartCafeCommand();
		}

		return _instance;
	}

	private CommandApdu getInitializeApdu(EepromRecord eepromRecord)
	{
		Bytes data =
				(eepromRecord.getAddress()).append(eepromRecord.getData());

		// P1 holds the address length and P2 is 1; for example, a 2-byte address with 3 data bytes
		// gives P1 2 and a 5-byte body.
		return new CommandApdu(
				0x90,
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
			// Data that is all zero bytes, or empty, counts as null, so such records send nothing.
			if (!isNull(eepromRecords[i].getData()))
			{
				channel.send(getInitializeApdu(eepromRecords[i])).checkStatus(0x9000, "INITIALIZE");
			}
		}

		if (isApplicationEepromAvailable)
		{
			InitializeEndCommand.getInstance().execute(channel);
		}
	}

	// Returns true if all bytes are 0
	static public boolean isNull(Bytes bytes)
	{
		for (int i = 0; i < bytes.getLength(); ++i)
		{
			if (bytes.get(i) != 0)
			{
				return false;
			}
		}

		return true;
	}
}
