package com.melnerio.offcard.terminal.spe;

/**
 * Told of each key event while the user enters a PIN on the reader.
 */
public interface ISpeEventListener
{
	/**
	 * @param eventType the key event reported by the reader.
	 * @return true to go on polling, false to abort the entry.
	 */
	public boolean speEvent(int eventType);
}
