package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.terminal.IChannel;

/**
 * Interface to a smart card channel supporting OTA.
 * Combines the <code>IChannel</code> and <code>IOta</code> interfaces.
 */
public interface IOtaChannel extends IChannel, IOta
{
}
