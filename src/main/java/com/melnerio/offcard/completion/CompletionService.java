/*
 * Drives a card through completion, or undoes it, over one channel. complete reads a parameter
 * file that supplies the card type, keys, MAC and optional expected ATRs, and opens the data file.
 * It then runs password check, EEPROM delete, initialization, verification and finalization in
 * that order, and resets the card. decomplete only resets the card and deletes the initialization.
 */
package com.melnerio.offcard.completion;

import com.melnerio.offcard.completion.cards.CardType;
import com.melnerio.offcard.completion.cards.ICompletionCard;
import com.melnerio.offcard.completion.parameter.CompletionParameterFileFactory;
import com.melnerio.offcard.completion.parameter.CompletionParameters;
import com.melnerio.offcard.completion.record.CompletionDataFileFactory;
import com.melnerio.offcard.completion.record.ICompletionDataFile;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.InvalidDataException;

import java.io.IOException;

public class CompletionService
{
	public CompletionService(IChannel channel)
	{
		if (channel==null)
			throw new NullPointerException("channel must not be null");
		
		_channel=channel;
	}
	
	public void complete(String parameterPath,String dataPath,boolean verifyAtr) throws TerminalException, IOException
	{
		CompletionParameters parameter=CompletionParameterFileFactory.create(parameterPath).read();
		// Data is decrypted only for an encrypted Universim parameter set; other encrypted types
		// get a data file with decrypt false.
		boolean decrypt = parameter.isEncrypted() && (parameter.getCardType() == CardType.Universim);
		ICompletionDataFile data=CompletionDataFileFactory.create(dataPath, parameter.isEncrypted(), decrypt);
		ICompletionCard card=parameter.getCardType().create(_channel);
		
		// An empty expected pre-ATR skips the check, as does verifyAtr false; the comparison uses
		// the current reset info, before any card command is sent.
		if (verifyAtr && parameter.getPre().getLength() > 0 && !_channel.getResetInfo().toBytes().equals(parameter.getPre()))
			throw new InvalidDataException("Pre-ATR check failed.");
		
		card.verifyChipPassword(parameter.getKeys());
		card.deleteEeprom();
		card.initializeEeprom(data.read(),true);
		card.verifyEeprom(parameter.getMac(),true);
		card.finalize(true);
		
		// The reset comes before the post-ATR read so that the read sees the card after
		// finalization.
		_channel.reset("Reset");
		if (verifyAtr && parameter.getPost().getLength() > 0 && !_channel.getResetInfo().toBytes().equals(parameter.getPost()))
			throw new InvalidDataException("Post-ATR check failed.");
	}
	
	public void decomplete(String securityParameterPath) throws TerminalException, IOException
	{
		ICompletionCard card=CompletionParameterFileFactory.create(securityParameterPath).read().getCardType().create(_channel);
		// Only the card type is used from the parameter file; the card object is built before the
		// reset and the delete command is sent after it.
		_channel.reset("Reset");
		card.deleteInitialization();
	}
	
	public void decomplete(CardType cardType) throws TerminalException
	{
		ICompletionCard card=cardType.create(_channel);
		_channel.reset("Reset");
		card.deleteInitialization();
	}
	
	protected IChannel _channel;
}
