package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Command to perform a get card data operation
 */
public class GetCardDataCommand extends CompletionCommand implements IGetCardDataCommand
{
	private static IGetCardDataCommand _instance = null;

	/**
	 * Creates a new instance of the GetCardDataCommand class.
	 */
	private GetCardDataCommand()
	{
	}

	/**
	 * The serial number, the OS version number and further card specific
	 * information. See card specific documentation for details.
	 */
	public static class CardDataType
	{
		public static CardDataType SerialNumber = new CardDataType("SerialNumber", 0);
		public static CardDataType OperatingSystemVersion = new CardDataType("OperatingSystemVersion", 1);
		public static CardDataType ChipConfigurationData = new CardDataType("ChipConfigurationData", 2);
		public static CardDataType BatchNumber = new CardDataType("BatchNumber", 3);
		public static CardDataType CompletionState = new CardDataType("CompletionState", 4);

		private String _name;
		private int _encoding;

		private CardDataType(
				String name,
				int encoding)
		{
			_name = name;
			_encoding = encoding;
		}

		public int getEncoding()
		{
			return _encoding;
		}

		public String toString()
		{
			return _name;
		}
	}

	/**
	 * Reads the item chosen by cardDataType and returns the response body once the status has been
	 * checked against 0x9000.
	 */
	public Bytes execute(IChannel channel, CardDataType cardDataType)
			throws TerminalException
	{
		CommandApdu commandApdu = new CommandApdu(0x80, 0xf6, 0, cardDataType.getEncoding(), 0);
		// Le is added only when the protocol is not T=1.
		if (!isT1(channel))
		{
			commandApdu.setLe(0);
		}

		ResponseApdu responseApdu = channel.send(commandApdu);
		responseApdu.checkStatus(0x9000, "GET CARD DATA");

		return responseApdu.getData();
	}

	/**
	 * Return an instance for this command.
	 * 
	 * @return the instance
	 */
	public static IGetCardDataCommand getInstance()
	{
		if (_instance == null)
		{
			_instance = new GetCardDataCommand();
		}

		return _instance;
	}
}
