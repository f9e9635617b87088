package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Bytes;

/**
 * Event containing the APDU and the channel configuration which have been used
 * to send or receive the APDU.
 */
public class ApduEvent
{
	/**
	 * Both values are kept as passed, without copying, and the configuration may be null; senders
	 * clone bytes beforehand when they need isolation.
	 */
	private final IChannelConfig _channelConfig;
	private final Bytes _apdu;

	/**
	 * Constructs a new Apdu Event.
	 * @param channelConfig - channel configuration used to send or receive the APDU
	 * @param apdu - APDU used or being received
	 */
	public ApduEvent(IChannelConfig channelConfig, Bytes apdu)
	{
		_channelConfig = channelConfig;
		_apdu = apdu;
	}

	/**
	 * Returns the channel configuration used to send or receive the APDU.
	 * @return channel configuration
	 */
	public IChannelConfig getChannelConfig()
	{
		return _channelConfig;
	}

	/**
	 * Returns the APDU has been sent or received.
	 * @return the APDU, RAPDU or CTRL APDU
	 */
	public Bytes getApdu()
	{
		return _apdu;
	}
}
