/*
 * SmartCafe card variant: binds the shared operations to SmartCafe-specific delete-initialization,
 * finalize, initialize and verify commands, while reusing the common EEPROM delete, password and
 * initialize-end commands.
 */
package com.melnerio.offcard.completion.cards;

import com.melnerio.offcard.completion.cards.commands.DeleteEepromCommand;
import com.melnerio.offcard.completion.cards.commands.DeleteInitializationSmartCafeCommand;
import com.melnerio.offcard.completion.cards.commands.FinalizeSmartCafeCommand;
import com.melnerio.offcard.completion.cards.commands.GetCardDataCommand;
import com.melnerio.offcard.completion.cards.commands.InitializeEndCommand;
import com.melnerio.offcard.completion.cards.commands.InitializeSmartCafeCommand;
import com.melnerio.offcard.completion.cards.commands.PutCardDataCommand;
import com.melnerio.offcard.completion.cards.commands.VerifyChipPwdCommand;
import com.melnerio.offcard.completion.cards.commands.VerifyEepromSmartCafeCommand;
import com.melnerio.offcard.terminal.IChannel;

public class SmartCafeCompletionCard extends CompletionCard implements ICompletionCard
{
	public SmartCafeCompletionCard(IChannel channel)
	{
		super(channel);
		_deleteEepromCommand=DeleteEepromCommand.getInstance();
		_deleteInitializationCommand=DeleteInitializationSmartCafeCommand.getInstance();
		_verifyChipPwdCommand=VerifyChipPwdCommand.getInstance();
		_finalizeCommand=FinalizeSmartCafeCommand.getInstance();
		// Only this card type assigns the get-card-data and put-card-data commands, so getCardData
		// and putCardData have a command behind them only here; set-base-address stays null.
		_getCardDataCommand=GetCardDataCommand.getInstance();
		_initializeCommand=InitializeSmartCafeCommand.getInstance();
		_initializeEndCommand=InitializeEndCommand.getInstance();
		// The verify command is the SmartCafe one, so verifyEeprom's compatibilityMode flag
		// reaches a different command than it does for the other types.
		_verifyEepromCommand=VerifyEepromSmartCafeCommand.getInstance();
		_putCardDataCommand=PutCardDataCommand.getInstance();
	}
}
