package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

/**
 * A pcsc channel monitor within scope of a {@link PcscCardChannelFactory}.
 */
public class PcscChannelMonitor extends SlotChannelMonitor
{

    /**
     * Returns a card channel monitor for provided channel config, opened through the
     * {@link PcscSlotChannelManager}.
     *
     * @param channelConfig Channel configuration
     * @return Monitor
     * @throws TerminalException Monitor open failed
     */
    public static IChannelMonitor open(IChannelConfig channelConfig) throws TerminalException
    {
        // Delegates to the shared manager singleton without any factory creator check or started
        // check.
        return PcscSlotChannelManager.getInstance().openMonitor(channelConfig);
    }

    /**
     * Package-private, so only code in this package, such as the slot channel manager, can bind a
     * monitor to a slot channel.
     */
    PcscChannelMonitor(final IChannelConfig channelConfig, final PcscSlotChannel slotChannel)
    {
        super(channelConfig,slotChannel);
    }

}
