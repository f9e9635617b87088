package com.melnerio.offcard.terminal.lite;

/**
 * Told of each control command sent to a reader and of each answer.
 */
public interface IControlListener extends IChannelListener
{
	public void controlReceived(ApduEvent event);

	public void controlSent(ApduEvent event);
}
