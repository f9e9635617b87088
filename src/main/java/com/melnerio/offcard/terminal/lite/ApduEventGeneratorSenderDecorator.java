package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.util.SenderDecorator;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * An event generator sender decorator that generates APDU events.
 */
public class ApduEventGeneratorSenderDecorator
	extends SenderDecorator
{
	final ApduEventGenerator _generator;

	/**
	 * Constructs a new event generator sender decorator generating synchronized events.
	 * @param channelConfig channel configuration used in APDU events; this can be null
	 * @param sender sender which will be decorated, i.e. the one which will be used to handle the send commands
	 */
	public ApduEventGeneratorSenderDecorator(IChannelConfig channelConfig, ISender sender)
	{
		super(sender);
		_generator = new ApduEventGenerator(channelConfig);
	}

	/**
	 * Constructs a new event generator sender decorator generating synchronized or unsynchronized events.
	 * @param channelConfig channel configuration used in APDU events; this can be null
	 * @param sender sender which will be decorated, i.e. the one which will be used to handle the send commands
	 * @param synchronize if true causes synchronizes access to the generator from multiple threads;
	 *   if false disables synchronization and should be only used if all accesses to the generator are from one thread
	 */
	public ApduEventGeneratorSenderDecorator(IChannelConfig channelConfig, ISender sender, boolean synchronize)
	{
		super(sender);
		_generator = new ApduEventGenerator(channelConfig, synchronize);
	}

	protected Bytes decoratedSend(Bytes command) throws TerminalException
	{
		// Listeners get clones, so changes they make cannot alter the bytes sent or returned. If
		// the send throws, the sent event has already gone out and no received event follows.
		_generator.notifySent((Bytes)command.clone());
		Bytes response = _sender.send(command);

		_generator.notifyReceived((Bytes)response.clone());

		return response;
	}

	protected ResponseApdu decoratedSend(CommandApdu command) throws TerminalException
	{
		// The generator copies CommandApdu and ResponseApdu itself via toBytes, so no clone is
		// needed here.
		_generator.notifySent(command);
		ResponseApdu response = _sender.send(command);

		_generator.notifyReceived(response);

		return response;
	}

	/**
	 * Gets the APDU event generator used by this decorator.
	 */
	public ApduEventGenerator getGenerator()
	{
		return _generator;
	}
}
