/*
 * Contract for reading one card data item, chosen by a CardDataType whose encoding becomes P2, and
 * returning the response data.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

public interface IGetCardDataCommand
{
	public Bytes execute(IChannel channel, GetCardDataCommand.CardDataType cardDataType)
			throws TerminalException;
}
