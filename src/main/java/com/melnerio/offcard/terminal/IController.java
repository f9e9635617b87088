package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;

/**
 * Sends control commands to a reader.
 */
public interface IController
{
	/**
	 * Sends a control command and returns the reader's answer.
	 */
	public Bytes control(Bytes command) throws TerminalException;
}
