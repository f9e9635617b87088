package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Encapsulates a single ENVELOPE command. When it terminates with 0x62XY the DecoratedSender tries to fetch the
 * response data using GET RESPONSE.
 */
public class EnvelopeAsyncSenderDecorator extends AsyncSenderDecorator
{
	private int _classByte;
	
	/**
	 * Constructor. Define the class byte to be used.
	 * 
	 * @param sender The ISender to decorate.
	 * @param classByte contains the class byte
	 */
	public EnvelopeAsyncSenderDecorator(ISender sender, int classByte)
	{
		super(sender);
		_classByte = classByte;
	}
	
	@Override
	protected Bytes decoratedSend(Bytes command) throws TerminalException
	{
		this.processAsyncInput();
		// The whole command becomes the data of an ENVELOPE (INS C2, P1 P2 zero) that uses the
		// configured class byte.
		CommandApdu envelopeApdu = new CommandApdu(_classByte, 0xC2, 0, 0, command);
		ResponseApdu responseApdu;
		try
		{
			responseApdu = this._sender.send(envelopeApdu);
			// On SW1 0x62, SW2 becomes the Le of a GET RESPONSE (INS C0), and its reply replaces the
			// envelope reply. Any other status is returned unchanged.
			if (responseApdu.getStatusByte1() == 0x62)
			{
				CommandApdu apdu = new CommandApdu(_classByte, 0xC0, 0, 0, responseApdu.getStatusByte2());
				responseApdu = this._sender.send(apdu);
			}
		}
		finally
		{
			this.processAsyncResponse();
		}
		return responseApdu.toBytes();
	}
	
	@Override
	protected ResponseApdu decoratedSend(CommandApdu command) throws TerminalException
	{
		Bytes commandApduBytes = command.toBytes();
		return new ResponseApdu(decoratedSend(commandApduBytes));
	}
	
}
