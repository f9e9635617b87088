package com.melnerio.offcard.httpota;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;

/**
 * A channel that sends its commands through an HTTP OTA session once one is open.
 */
public interface IHttpChannel extends IChannel
{
	/**
	 * @return true while an HTTP OTA session is open.
	 */
	public boolean isOpen();

	public void closeSession();

	/**
	 * Opens an HTTP OTA session with the given parameters.
	 */
	public void openSession(IHttpParameters parameters) throws TerminalException;
}
