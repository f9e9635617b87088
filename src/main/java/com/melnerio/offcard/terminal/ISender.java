package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Sends commands to a card and returns its responses.
 */
public interface ISender
{
	/**
	 * Sends a command and returns the response bytes (data and status word).
	 */
	public Bytes send(Bytes command) throws TerminalException;

	/**
	 * Sends a command APDU and returns the response APDU.
	 */
	public ResponseApdu send(CommandApdu command) throws TerminalException;
}
