package com.melnerio.offcard.terminal.lite;

/**
 * Told of each APDU a card channel sends and of each response it receives.
 */
public interface IApduListener extends IChannelListener
{
	public void apduReceived(ApduEvent event);

	public void apduSent(ApduEvent event);
}
