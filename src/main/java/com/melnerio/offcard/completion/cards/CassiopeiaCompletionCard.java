/*
 * Cassiopeia card variant: binds the shared completion operations to the Cassiopeia-specific
 * initialize and initialize-end commands, and to the common commands for the rest.
 */
package com.melnerio.offcard.completion.cards;

import com.melnerio.offcard.completion.cards.commands.DeleteEepromCommand;
import com.melnerio.offcard.completion.cards.commands.DeleteInitializationCommand;
import com.melnerio.offcard.completion.cards.commands.FinalizeCommand;
import com.melnerio.offcard.completion.cards.commands.InitializeCassiopeiaCommand;
import com.melnerio.offcard.completion.cards.commands.InitializeEndCassiopeiaCommand;
import com.melnerio.offcard.completion.cards.commands.SetBaseAddressCommand;
import com.melnerio.offcard.completion.cards.commands.VerifyChipPwdCommand;
import com.melnerio.offcard.completion.cards.commands.VerifyEepromCommand;
import com.melnerio.offcard.terminal.IChannel;

public class CassiopeiaCompletionCard extends CompletionCard implements ICompletionCard
{
	public CassiopeiaCompletionCard(IChannel channel)
	{
		super(channel);
		_deleteEepromCommand=DeleteEepromCommand.getInstance();
		_deleteInitializationCommand=DeleteInitializationCommand.getInstance();
		_verifyChipPwdCommand=VerifyChipPwdCommand.getInstance();
		_initializeEndCommand=InitializeEndCassiopeiaCommand.getInstance();
		_initializeCommand=InitializeCassiopeiaCommand.getInstance();
		// Of the three card classes, only this one assigns the set-base-address command; the
		// get-card-data and put-card-data commands stay null for this type.
		_setBaseAddressCommand=SetBaseAddressCommand.getInstance();
		_verifyEepromCommand=VerifyEepromCommand.getInstance();
		_finalizeCommand=FinalizeCommand.getInstance();
	}
}
