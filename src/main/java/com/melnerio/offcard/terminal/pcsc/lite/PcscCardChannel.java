package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

/**
 * A pcsc card channel within scope of a {@link PcscCardChannelFactory}.
 */
public class PcscCardChannel extends SlotCardChannel
{
    /**
     * Returns a card channel for provided channel config, opened through the
     * {@link PcscSlotChannelManager}.
     *
     * @param channelConfig Channel configuration
     * @return Channel
     * @throws TerminalException An error occurred
     */
    public static ICardChannel open(IChannelConfig channelConfig) throws TerminalException
    {
        // Delegates to the shared manager singleton, so no factory creator check or started check
        // is applied on this path.
        return PcscSlotChannelManager.getInstance().openChannel(channelConfig);
    }

    /**
     * Package-private, so only code in this package, such as the slot channel manager, can bind a
     * channel to a slot channel.
     */
    PcscCardChannel(final IChannelConfig channelConfig, final PcscSlotChannel slotChannel)
    {
        super(channelConfig,slotChannel);
    }

}
