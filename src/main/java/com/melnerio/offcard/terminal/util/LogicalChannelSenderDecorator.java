package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * 
 * Adapter to simplify the usage of handling of logical channels.
 * 
 */
public class LogicalChannelSenderDecorator extends SenderDecorator
{
	// Table of logical channels (-1 if not opened)
	protected int[] s_aiLogicalChannel = new int[4];
	
	// No of current channel
	protected int s_iChannelID = 0;
	
	/**
	 * Constructor
	 * 
	 * @param sender ISender to send APDUs to
	 */
	public LogicalChannelSenderDecorator(ISender sender)
	{
		super(sender);
		
		// Without this, every entry starts as 0, and every channel would look open.
		resetData();
	}
	
	/**
	 * Set the current logical channel
	 * 
	 * @param iChannelNo no of the channel
	 * @throws TerminalException
	 */
	public void setLogicalChannel(int iChannelNo) throws TerminalException
	{
		if ((iChannelNo < 0) || (iChannelNo >= s_aiLogicalChannel.length))
		{
			throw new TerminalException("Logical channel out of boundaries");
		}
		
		if (s_aiLogicalChannel[iChannelNo] < 0)
		{
			throw new TerminalException("Logical channel not opened");
		}
		
		// For an open channel the entry equals its index, so the current ID is the channel number.
		s_iChannelID = s_aiLogicalChannel[iChannelNo];
	}
	
	/**
	 * Returns true if logical channel is open
	 * 
	 * @param iChannelNo no of the channel
	 * @return true if logical channel is open, else false
	 * @throws TerminalException
	 */
	public boolean isLogicalChannelOpen(int iChannelNo) throws TerminalException
	{
		if ((iChannelNo < 0) || (iChannelNo >= s_aiLogicalChannel.length))
		{
			throw new TerminalException("Logical channel out of boundaries");
		}
		
		return s_aiLogicalChannel[iChannelNo] != -1;
	}
	
	/**
	 * Initialize the channel data
	 */
	public void resetData()
	{
		int iIdx;
		for (iIdx = 0; iIdx < s_aiLogicalChannel.length; iIdx++)
		{
			s_aiLogicalChannel[iIdx] = -1;
		}
		// Channel 0 stays marked open, so it is set after the loop has cleared all entries.
		s_aiLogicalChannel[0] = 0;
		s_iChannelID = 0;
	}
	
	/**
	 * Open a new logical channel
	 * 
	 * @return Channel no or -1 in case of failure
	 * @throws TerminalException in case that MANAGE CHANNEL command is not supported
	 */
	public int openLogicalChannel() throws TerminalException
	{
		int iLC = -1;
		ResponseApdu cResponse;
		
		// P1 P2 0000 requests a new channel, and the card returns its number as response data.
		cResponse = manageChannel(new Bytes("0000"));
		
		if (cResponse.getStatusWord() == 0x9000)
		{
			iLC = cResponse.getData().toInt();
			if ((iLC >= 0) && (iLC < s_aiLogicalChannel.length))
			{
				s_aiLogicalChannel[iLC] = iLC;
			}
			else
			{
				iLC = -1;
			}
		}
		
		return iLC;
	}
	
	/**
	 * Close a logical channel
	 * 
	 * @param iChannelNo no of the channel
	 * @throws TerminalException in case that MANAGE CHANNEL command is not supported
	 */
	public void closeLogicalChannel(int iChannelNo) throws TerminalException
	{
		Bytes p1P2;
		ResponseApdu cResponse;
		
		if (iChannelNo == 0)
		{
			throw new TerminalException("Logical channel 0 can not be closed");
		}
		
		if ((iChannelNo < 0) || (iChannelNo >= s_aiLogicalChannel.length))
		{
			throw new ArrayIndexOutOfBoundsException("Logical channel out of boundaries");
		}
		
		if (s_aiLogicalChannel[iChannelNo] < 0)
		{
			throw new TerminalException("Logical channel not opened");
		}
		
		// P1 0x80 means close, and P2 carries the channel number. For example, closing channel 2
		// sends 00 70 80 02 00.
		p1P2 = new Bytes("80 00");
		p1P2.set(1, s_aiLogicalChannel[iChannelNo]);
		cResponse = manageChannel(p1P2);
		
		if (cResponse.getStatusWord() == 0x9000)
		{
			s_aiLogicalChannel[iChannelNo] = -1;
			if (s_iChannelID == iChannelNo)
			{
				s_iChannelID = 0;
			}
		}
	}
	
	/**
	 * Send MANAGE CHANNEL
	 * 
	 * @param p1P2 P1 and P2 of the command (0x0000 to open a channel)
	 * @return Response APDU
	 * @throws TerminalException in case that MANAGE CHANNEL command is not supported, or failed
	 */
	public ResponseApdu manageChannel(Bytes p1P2) throws TerminalException
	{
		ResponseApdu cResponse;
		
		// CLA 00, INS 70, P1, P2, then one byte used as Le. The command goes straight to _sender,
		// so decoratedSend never rewrites its class byte.
		Bytes cApdu = new Bytes("00 70 00 00 00");
		
		// Copy P1 and P2
		if ((p1P2 != null) && (p1P2.getLength() > 1))
		{
			cApdu.set(2, p1P2.getLeft(2));
		}
		
		// Encode the choice of close or open channel.
		if (p1P2.getLeft(2).toInt() == 0x0000)
		{
			cApdu.set(4, new Bytes("01")); // opening
		}
		
		// Handle response
		cResponse = _sender.send(new CommandApdu(cApdu));
		if (cResponse.getStatusWord() != 0x9000)
		{
			throw new TerminalException("Manage channel not supported!");
		}
		
		return cResponse;
	}
	
	/**
	 * Returns the ID of the current channel.
	 * 
	 * @return Current channel
	 */
	public int getCurrentChannelID()
	{
		return s_iChannelID;
	}
	
	/**
	 * Implements the logical channel handling
	 */
	@Override
	protected Bytes decoratedSend(Bytes bAPDU) throws TerminalException
	{
		int iCLA, iINS;
		
		iCLA = bAPDU.get(0);
		iINS = bAPDU.get(1);
		// Commands with CLA 0x80 and INS 10, C2, 12 or 14 keep their class byte unchanged.
		if (!((iCLA == 0x80) && ((iINS == 0x10) || (iINS == 0xC2) || (iINS == 0x12) || (iINS == 0x14))))
		{
			// Encode the current channel in the class byte
			iCLA &= 0xFC;
			// Bits 0-1 of CLA carry the channel number 0..3. For example, CLA 0x80 on channel 2
			// becomes 0x82.
			iCLA |= s_iChannelID;
			// The class byte is written into the caller's Bytes in place.
			bAPDU.set(0, iCLA);
		}
		
		return _sender.send(bAPDU);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#decoratedSend(com.melnerio.offcard.util.CommandApdu)
	 */
	@Override
	protected ResponseApdu decoratedSend(CommandApdu command) throws TerminalException
	{
		Bytes commandApduBytes = command.toBytes();
		return new ResponseApdu(decoratedSend(commandApduBytes));
	}
}
