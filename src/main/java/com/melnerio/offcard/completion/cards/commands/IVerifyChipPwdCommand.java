/*
 * Contract for presenting a chip password to the card over a channel, failing with
 * TerminalException.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

public interface IVerifyChipPwdCommand
{
	public void execute(IChannel channel, Bytes chipPassword)
			throws TerminalException;
}
