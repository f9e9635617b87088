/*
 * Base class for the completion commands, supplying the T=1 check they use to pick an APDU form.
 */
package com.melnerio.offcard.completion.cards.commands;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.ICardChannel;

public abstract class CompletionCommand
{
	public static boolean isT1(IChannel channel)
	{
		try
		{
			ICardChannel cardChannel = (ICardChannel)channel;
			return cardChannel.getActiveProtocol() == TransportProtocolId.T1;
		}
		catch (ClassCastException cce)
		{
			// Channels that are not an ICardChannel count as non-T=1.
			return false;
		}
	}
}
