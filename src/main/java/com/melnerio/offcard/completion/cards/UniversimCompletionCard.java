/*
 * Universim card variant, the type whose encrypted completion data is decrypted: it binds the
 * generic initialize, initialize-end, verify and finalize commands, with no card-specific
 * variants.
 */
package com.melnerio.offcard.completion.cards;

import com.melnerio.offcard.completion.cards.commands.DeleteEepromCommand;
import com.melnerio.offcard.completion.cards.commands.DeleteInitializationCommand;
import com.melnerio.offcard.completion.cards.commands.FinalizeCommand;
import com.melnerio.offcard.completion.cards.commands.InitializeCommand;
import com.melnerio.offcard.completion.cards.commands.InitializeEndCommand;
import com.melnerio.offcard.completion.cards.commands.VerifyChipPwdCommand;
import com.melnerio.offcard.completion.cards.commands.VerifyEepromCommand;
import com.melnerio.offcard.terminal.IChannel;

public class UniversimCompletionCard extends CompletionCard implements ICompletionCard
{
	public UniversimCompletionCard(IChannel channel)
	{
		super(channel);
		_deleteEepromCommand=DeleteEepromCommand.getInstance();
		_deleteInitializationCommand=DeleteInitializationCommand.getInstance();
		_verifyChipPwdCommand=VerifyChipPwdCommand.getInstance();
		// Unlike Cassiopeia, it uses the plain initialize and initialize-end commands;
		// set-base-address, get-card-data and put-card-data stay null.
		_initializeCommand=InitializeCommand.getInstance();
		_initializeEndCommand=InitializeEndCommand.getInstance();
		_verifyEepromCommand=VerifyEepromCommand.getInstance();
		_finalizeCommand=FinalizeCommand.getInstance();
	}
}
