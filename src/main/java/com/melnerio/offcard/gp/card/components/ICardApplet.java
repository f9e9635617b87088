package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * An applet on a card, reached through a channel.
 */
public interface ICardApplet extends ICardComponent
{
	/**
	 * Selects this applet unless the channel state says it is selected already.
	 */
	public GpChannelState ensureSelected() throws TerminalException;

	public IChannel getChannel();

	/**
	 * The file control information returned by the last SELECT.
	 */
	public Bytes getFci();

	/**
	 * Whether the last SELECT returned 6283.
	 */
	public boolean isInvalidated();

	public Bytes select() throws TerminalException;

	public Bytes send(Bytes command) throws TerminalException;

	public ResponseApdu send(CommandApdu command) throws TerminalException;
}
