package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * 
 * Adapter to simplify the usage of a channel with logical channel handling.
 * 
 */
public class LogicalChannelChannelDecorator extends ChannelDecorator
{
	// Reference on logical channel sender
	final LogicalChannelSenderDecorator _LogicalChannelSender;
	
	/**
	 * Constructor
	 * 
	 * @param channel channel to send APDUs to
	 */
	public LogicalChannelChannelDecorator(IChannel channel)
	{
		// The superclass keeps the raw channel for state and reset calls; sends go through the
		// logical-channel sender instead.
		super(channel);
		
		// The sender wraps the raw channel, not this decorator, so its sends and MANAGE CHANNEL
		// commands do not loop back through send below.
		_LogicalChannelSender = new LogicalChannelSenderDecorator(channel);
	}
	
	/**
	 * Support logical channel handling for the Bytes interface. Forwards the APDU to currently selected current logical
	 * channel. It is the responsibility of the caller to ensure that all other method calls within the APDU are done
	 * via the currently selected logical channel.
	 */
	@Override
	public Bytes send(Bytes command) throws TerminalException
	{
		// While the sender is disabled, commands reach the channel with their class byte
		// untouched; the channel table is kept.
		return _LogicalChannelSender.send(command);
	}
	
	/**
	 * Support logical channel handling for the APDU interface. Forwards the APDU to currently selected current logical
	 * channel. It is the responsibility of the caller to ensure that all other method calls within the APDU are done
	 * via the currently selected logical channel.
	 */
	@Override
	public ResponseApdu send(CommandApdu command) throws TerminalException
	{
		return _LogicalChannelSender.send(command);
	}
	
	/**
	 * Disables the decorator.
	 */
	public void disable()
	{
		_LogicalChannelSender.disable();
	}
	
	/**
	 * Enable command send decoration.
	 */
	public void enable()
	{
		_LogicalChannelSender.enable();
	}
	
	/**
	 * Returns true if command enhancement is enabled.
	 */
	public boolean isEnabled()
	{
		return _LogicalChannelSender.isEnabled();
	}
	
	@Override
	public void reset(String initialization) throws TerminalException
	{
		// The wrapped channel is reset first. Any value other than Leave (case ignored) then
		// reverts the table to channel 0 only. A null initialization throws NullPointerException
		// here, after the channel has already been reset.
		super.reset(initialization);
		
		// If there is a reset, then reset our channel data as well
		// In case of LEAVE (i.e. channel remains connected), we do not reset the currently chosen channel
		if (!initialization.equalsIgnoreCase("Leave"))
		{
			_LogicalChannelSender.resetData();
		}
	}
	
	/**
	 * Set the current logical channel
	 * 
	 * @param iChannelNo no of the channel
	 * @throws TerminalException
	 */
	public void setLogicalChannel(int iChannelNo) throws TerminalException
	{
		_LogicalChannelSender.setLogicalChannel(iChannelNo);
	}
	
	/**
	 * Initialize the channel data
	 */
	public void resetData()
	{
		_LogicalChannelSender.resetData();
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
		return _LogicalChannelSender.isLogicalChannelOpen(iChannelNo);
	}
	
	/**
	 * Open a new logical channel
	 * 
	 * @return Channel no
	 * @throws TerminalException in case that MANAGE CHANNEL command is not supported, or failed, or logical channel
	 *             could not be opened
	 */
	public int openLogicalChannel() throws TerminalException
	{
		return _LogicalChannelSender.openLogicalChannel();
	}
	
	/**
	 * Close a logical channel
	 * 
	 * @param iChannelNo no of the channel
	 * @throws TerminalException in case that MANAGE CHANNEL command is not supported, or failed, or logical channel
	 *             could not be closed
	 */
	public void closeLogicalChannel(int iChannelNo) throws TerminalException
	{
		_LogicalChannelSender.closeLogicalChannel(iChannelNo);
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
		return _LogicalChannelSender.manageChannel(p1P2);
	}
	
	/**
	 * Returns the ID of the current channel.
	 * 
	 * @return Current channel
	 */
	public int getCurrentChannelID()
	{
		return _LogicalChannelSender.getCurrentChannelID();
	}
}
