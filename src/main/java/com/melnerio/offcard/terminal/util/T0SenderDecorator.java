package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Implements the T=0 handling. Sends requests for all APDU cases depending on the response status byte. If envelope
 * chaining is enabled, extended APDUs are sent as a sequence of ENVELOPE APDUs (INS='C2h').
 */
public class T0SenderDecorator extends SenderDecorator
{
	// Set true to send extended APDUs as a sequence of ENVELOPE APDUs
	boolean enableEnvelopeChaining = false;
	
	/**
	 * Constructor
	 * 
	 * @param sender sender to send APDUs to
	 */
	public T0SenderDecorator(ISender sender)
	{
		super(sender);
	}
	
	/**
	 * Set envelope chaining enabled
	 * 
	 * @param enable enable chaining Envelope
	 */
	public void enableEnvelopeChaining(boolean enable)
	{
		enableEnvelopeChaining = enable;
	}
	
	/**
	 * Returns if envelope chaining is enabled
	 * 
	 * @return true if envelope chaining is enabled else false
	 */
	public boolean isEnvelopeChaining()
	{
		return enableEnvelopeChaining;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#decoratedSend(com.melnerio.offcard.util.CommandApdu)
	 */
	@Override
	protected ResponseApdu decoratedSend(CommandApdu command) throws TerminalException
	{
		// Extended APDUs go to the short path as they are unless envelope chaining is enabled.
		if (command.isExtended() && this.enableEnvelopeChaining == true)
		{
			return this.decoratedSendForExtendedApdu(command);
		}
		
		return this.decoratedSendForShortApdu(command);
	}
	
	@Override
	protected Bytes decoratedSend(Bytes command) throws TerminalException
	{
		CommandApdu commandApdu = new CommandApdu(command);
		if (commandApdu.isExtended() && this.enableEnvelopeChaining == true)
		{
			// The raw Bytes are parsed only to test for extended length; short commands continue
			// as raw Bytes.
			return this.decoratedSendForExtendedApdu(commandApdu).toBytes();
		}
		
		return this.decoratedSendForShortApdu(command);
	}
	
	// Handle MORE DATA AVAILABLE
	protected ResponseApdu handle61(int cla, ResponseApdu response) throws TerminalException
	{
		// Fetch all available data - Get Response (61xxh)
		do
		{
			// GET RESPONSE class is 0 for CLA 2x or 3x, kept whole when bit 0x40 is set, and
			// otherwise reduced to the channel bits 0-1. For example, 0x84 gives 0x00 and 0x81
			// gives 0x01.
			if (((cla & 0xf0) == 0x20) || ((cla & 0xf0) == 0x30))
			{
				cla = 0;
			}
			else if ((cla & 0x40) == 0x40)
			{
				cla &= 0xFF;
			}
			else
			{
				cla &= 0x03;
			}
			
			CommandApdu getResponse = new CommandApdu(cla, 0xC0, 0, 0, response.getStatusByte2());
			
			// Each reply is appended to the response. The loop repeats while the status read back
			// is 61xx, using SW2 as the next Le.
			response.append(_sender.send(getResponse));
		}
		while (response.getStatusByte1() == 0x61);
		return response;
	}
	
	// Handle Proactive SIM Command
	protected ResponseApdu handle9E9F(int cla, ResponseApdu response) throws TerminalException
	{
		// Fetch the available data - Get Response (9Exxh, 9Fxxh)
		CommandApdu getResponse = new CommandApdu(cla, 0xC0, 0, 0, response.getStatusByte2());
		// Send the response
		return _sender.send(getResponse);
	}
	
	// Handle WRONG LE
	protected Bytes handle6C(Bytes command, ResponseApdu response) throws TerminalException
	{
		// A copy with Le taken from SW2 is re-sent. For example, 6C 10 re-sends with Le 0x10.
		CommandApdu commandLe = new CommandApdu(command);
		commandLe.setLe(response.getStatusByte2());
		Bytes cmd = commandLe.toBytes();
		// The built bytes and copied data are zero-filled, the former in finally, even when the
		// send throws.
		commandLe.getData().zeroFill();
		try
		{
			return _sender.send(cmd);
		}
		finally
		{
			cmd.zeroFill();
		}
	}
	
	// Handle WRONG LE
	protected ResponseApdu handle6C(CommandApdu command, ResponseApdu response) throws TerminalException
	{
		CommandApdu commandLe = (CommandApdu) command.clone();
		commandLe.setLe(response.getStatusByte2());
		try
		{
			return _sender.send(commandLe);
		}
		finally
		{
			commandLe.getData().zeroFill();
		}
	}
	
	// Send short APDU command on a T=0 channel
	protected ResponseApdu decoratedSendForShortApdu(CommandApdu command) throws TerminalException
	{
		ResponseApdu response;
		
		response = _sender.send(command);
		// 61xx fetches data with repeated GET RESPONSE. An SW1 with all bits of 0x9E set, such as
		// 9E or 9F, fetches once with the original class byte, and that reply replaces the first.
		// 6Cxx re-sends with Le from SW2. Any other status is returned unchanged.
		if (response.getStatusByte1() == 0x61)
		{
			// Fetch all available data - Get Response (61xxh)
			return handle61(command.getCla(), response);
		}
		else if ((response.getStatusByte1() & 0x9E) == 0x9E)
		{
			// Fetch the available data - Get Response (9Exxh,9Fxxh)
			return handle9E9F(command.getCla(), response);
		}
		else if (response.getStatusByte1() == 0x6C)
		{
			// set the right LE
			return handle6C(command, response);
		}
		return response;
	}
	
	// Send short APDU command on a T=0 channel
	protected Bytes decoratedSendForShortApdu(Bytes command) throws TerminalException
	{
		ResponseApdu responseApdu;
		Bytes response = _sender.send(command);
		// Replies shorter than two bytes carry no status word and are returned as they are.
		if (response.getLength() < 2)
		{
			return response;
		}
		
		responseApdu = new ResponseApdu(response);
		if (responseApdu.getStatusByte1() == 0x61)
		{
			// Fetch all available data - Get Response (61xxh)
			return handle61(command.get(0), responseApdu).toBytes();
		}
		else if ((responseApdu.getStatusByte1() & 0x9E) == 0x9E)
		{
			// Fetch the available data - Get Response (9Exxh,9Fxxh)
			return handle9E9F(command.get(0), responseApdu).toBytes();
		}
		else if (responseApdu.getStatusByte1() == 0x6C)
		{
			// Set the right LE
			return handle6C(command, responseApdu);
		}
		return response;
	}
	
	// Send extended APDU command on a T=0 channel
	protected ResponseApdu decoratedSendForExtendedApdu(CommandApdu command) throws TerminalException
	{
		ResponseApdu response;
		
		Bytes restCmd, partCmd;
		int status = 0;
		response = null;
		switch (command.getCase())
		{
			case 2:
			{
				// Le 0, or anything of 0x100 or more, becomes short Le 0, which asks for up to 256
				// bytes.
				if ((command.getLe() == 0) || (command.getLe() >= 0x0100))
				{
					// use Le 0 (maximum short Le)
					return decoratedSendForShortApdu(new CommandApdu(command.getCla(), command.getIns(), command
							.getP1(), command.getP2(), 0));
				}
				else
				{
					// too small - consider as short APDU
					return decoratedSendForShortApdu(new CommandApdu(command.getCla(), command.getIns(), command
							.getP1(), command.getP2(), command.getLe()));
				}
			}
			case 3:
			{
				// Up to 255 data bytes still fit a short APDU.
				if (command.getData().getLength() <= 0xFF)
				{
					return decoratedSendForShortApdu(new CommandApdu(command.getCla(), command.getIns(), command
							.getP1(), command.getP2(), command.getData()));
				}
				else
				{
					// The whole encoded APDU, header included, is split into ENVELOPE payloads of
					// at most 255 bytes. For example, 600 bytes are sent as 255, 255 and 90.
					restCmd = command.toBytes();
					while (restCmd.getLength() > 0)
					{
						partCmd = restCmd.getLeft(Math.min(restCmd.getLength(), 0xFF));
						response = decoratedSendForShortApdu(new CommandApdu(0x00, 0xC2, 0x00, 0x00, partCmd));
						
						status = response.getStatusWord();
						// The first reply other than 9000 ends the chain and is returned; the
						// remaining parts are not sent.
						if (status != 0x9000)
						{
							return response;
						}
						restCmd = restCmd.remove(0, Math.min(restCmd.getLength(), 0xFF));
					}
					// send Envelope to feed a 0 byte to BIP
					return decoratedSendForShortApdu(new CommandApdu(0x00, 0xC2, 0x00, 0x00, 0x00));
				}
			}
			// Same chaining as case 3. Le is not sent separately; it travels only inside the
			// encoded bytes.
			case 4:
			{
				if (command.getData().getLength() <= 0xFF)
				{
					return decoratedSendForShortApdu(new CommandApdu(command.getCla(), command.getIns(), command
							.getP1(), command.getP2(), command.getData()));
				}
				else
				{
					restCmd = command.toBytes();
					while (restCmd.getLength() > 0)
					{
						partCmd = restCmd.getLeft(Math.min(restCmd.getLength(), 0xFF));
						response = decoratedSendForShortApdu(new CommandApdu(0x00, 0xC2, 0x00, 0x00, partCmd));
						status = response.getStatusWord();
						if (status != 0x9000)
						{
							return response;
						}
						restCmd = restCmd.remove(0, Math.min(restCmd.getLength(), 0xFF));
					}
					// send Envelope to feed a 0 byte to BIP
					return decoratedSendForShortApdu(new CommandApdu(0x00, 0xC2, 0x00, 0x00, 0x00));
				}
			}
			default:
			{
				// Any case other than 2, 3 or 4 is rejected.
				throw new TerminalException("wrong case: " + command.getCase());
			}
		}
	}
}
