package com.melnerio.offcard.terminal.swp;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.swp.lite.SwpChannel;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * The class <code>SwpChannelSimple</code> is a simple
 * wrapper around a shared SWP channel.
 * 
 */
public class SwpChannelSimple
{

	/**
	 * Shared by every instance and used directly by both constructors, so it must be set before
	 * one is built.
	 */
	static SwpChannel _channel;

	/**
	 * Activates the SWP card first. The ISO mode is switched only when an ISO terminal name is
	 * non-empty.
	 */
	public SwpChannelSimple (String SwpTerm,
			String IsoTerm)
	{

		//activate SWP card
		_channel.activateSwpCard();

		if (!IsoTerm.equals (""))
		{
			//switch channel mode when an ISO terminal is given
			_channel.mode (true);
		}

	}

	/**
	 * Does not activate the SWP card. It only switches the mode for a non-empty ISO terminal.
	 */
	public SwpChannelSimple (String IsoTerm)
	{

		if (!IsoTerm.equals (""))
		{
			//switch channel mode when an ISO terminal is given
			_channel.mode (true);
		}

	}
	
	public void swp_icc_On ()
	{
		_channel.activateSwpCard ();
	}

	public void swp_icc_Off ()
	{
		_channel.nfcFieldOff();
	}
	
	public void iso_icc_On ()
	{
		
	}
	
	public void iso_icc_Off ()
	{
		
	}
	
	public void hciDeactivate ()
	{
		_channel.hciDeactivate ();
	}

	public Bytes sendSwpCommand (Bytes command)
			throws TerminalException
	{
		return _channel.send (command);
	}

	public ResponseApdu sendSwpCommand (CommandApdu command)
			throws TerminalException
	{
		return _channel.send (command);
	}
	
	public Bytes sendIsoCommand (Bytes command)
			throws TerminalException
	{
		return null;
	}

	public ResponseApdu sendIsoCommand (CommandApdu command)
			throws TerminalException
	{
		return _channel.sendIsoCommand (command);
	}

	public String getHciMessage ()
	{
		return _channel.waitForEvent ();
	}

	public SwpChannel getChannel ()
	{
		return _channel;
	}

}
