/*
 * Common base for the completion card variants. Each public operation forwards the channel and its
 * arguments to a command object held in a protected field, and subclasses choose those commands in
 * their constructors. Raw send calls pass straight to the channel. A field that a subclass leaves
 * unassigned stays null, so which operations have a command behind them depends on the concrete
 * card type.
 */
package com.melnerio.offcard.completion.cards;

import com.melnerio.offcard.completion.cards.commands.GetCardDataCommand;
import com.melnerio.offcard.completion.cards.commands.IDeleteEepromCommand;
import com.melnerio.offcard.completion.cards.commands.IDeleteInitializationCommand;
import com.melnerio.offcard.completion.cards.commands.IFinalizeCommand;
import com.melnerio.offcard.completion.cards.commands.IGetCardDataCommand;
import com.melnerio.offcard.completion.cards.commands.IInitializeCommand;
import com.melnerio.offcard.completion.cards.commands.IInitializeEndCommand;
import com.melnerio.offcard.completion.cards.commands.IPutCardDataCommand;
import com.melnerio.offcard.completion.cards.commands.ISetBaseAddressCommand;
import com.melnerio.offcard.completion.cards.commands.IVerifyChipPwdCommand;
import com.melnerio.offcard.completion.cards.commands.IVerifyEepromCommand;
import com.melnerio.offcard.completion.record.EepromRecord;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public abstract class CompletionCard
{
	public CompletionCard(IChannel channel)
	{
		if (channel==null)
			throw new NullPointerException("channel must not be null");
		
		this._channel = channel;
		// Only channels that are also an ICardChannel report an active protocol; for any other
		// channel the cast fails and the field keeps its initializer value, Unknown.
		try
		{
			_transportProtocolId=((ICardChannel)_channel).getActiveProtocol();
		}
		catch (ClassCastException e)
		{
			// not an ICardChannel, keep the default protocol id
		}
	}
	
	public Bytes send(Bytes data) throws TerminalException
	{
		return _channel.send(data);
	}
	
	public ResponseApdu send(CommandApdu data) throws TerminalException
	{
		return _channel.send(data);
	}
	
	public void deleteEeprom() throws TerminalException
	{
		_deleteEepromCommand.execute(_channel);
	}
	
	public void deleteInitialization() throws TerminalException
	{
		_deleteInitializationCommand.execute(_channel);
	}
	
	public void verifyChipPassword(Bytes keys) throws TerminalException
	{
		_verifyChipPwdCommand.execute(_channel,keys);
	}
	
	/**
	 * Overloads rather than overrides Object.finalize() because it takes a parameter, so it runs
	 * only when called explicitly, as CompletionService does after verification.
	 */
	public void finalize(boolean modified) throws TerminalException
	{
		_finalizeCommand.execute(_channel,modified);
	}
	
	public Bytes getCardData(GetCardDataCommand.CardDataType type) throws TerminalException
	{
		return _getCardDataCommand.execute(_channel,type);
	}
	
	/**
	 * sorted is passed through unchanged; CompletionService passes true.
	 */
	public void initializeEeprom(EepromRecord[] records, boolean sorted) throws TerminalException
	{
		_initializeCommand.execute(_channel,records,sorted);
	}
	
	public void initializeEnd() throws TerminalException
	{
		_initializeEndCommand.execute(_channel);
	}
	
	public void setBaseAddress(EepromRecord record) throws TerminalException
	{
		_setBaseAddressCommand.execute(_channel,record);
	}
	
	public void verifyEeprom(Bytes mac,boolean compatibilityMode) throws TerminalException
	{
		_verifyEepromCommand.execute(_channel,mac,compatibilityMode);
	}
	
	public void putCardData(int tag, Bytes data) throws TerminalException
	{
		_putCardDataCommand.execute(_channel,tag,data);
	}
	
	protected IChannel			_channel;
	/**
	 * The field initializer runs before the constructor body, so Unknown is already in place when
	 * the ICardChannel cast fails.
	 */
	protected ITransportProtocolId _transportProtocolId=TransportProtocolId.Unknown;
	
	/**
	 * One command slot per operation; each subclass constructor fills the slots its card supports.
	 */
	protected IDeleteEepromCommand			_deleteEepromCommand;
	protected IDeleteInitializationCommand	_deleteInitializationCommand;
	protected IVerifyChipPwdCommand			_verifyChipPwdCommand;
	protected IFinalizeCommand				_finalizeCommand;
	protected IGetCardDataCommand			_getCardDataCommand;
	protected IInitializeCommand			_initializeCommand;
	protected IInitializeEndCommand			_initializeEndCommand;
	protected ISetBaseAddressCommand		_setBaseAddressCommand;
	protected IVerifyEepromCommand			_verifyEepromCommand;
	protected IPutCardDataCommand			_putCardDataCommand;
}
