/*
 * Contract for storing data under a numbered card data item; the implementation requires the
 * number to fit in one byte.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

public interface IPutCardDataCommand
{
	public void execute(IChannel channel, int number, Bytes data)
			throws TerminalException;
}
