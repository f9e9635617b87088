package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

/**
 * <p>Provides card channel monitors for VOP.</p>
 *
 * <p>See {@link SlotChannelMonitor} for details about monitor usage.
 */
public class VopChannelMonitor extends SlotChannelMonitor
{
    /**
     * Opens a channel monitor using VOP.
     *
     * <p>This method opens a monitor using the parameters defined in the
     * specified channel configuration. A channel monitor is a dedicated
     * monitoring channel to a system specific card channel and only allows
     * reduced services.</p>
     *
     * @param channelConfig the channel identification
     * @return the monitor
     *
     * @throws TerminalException if any error occured which prevented
     *         opening of a monitor for the specified channel.
     */
    public static IChannelMonitor open(IChannelConfig channelConfig)
        throws TerminalException
    {
        // Monitors go through the same manager as card channels, so the same channel id and access
        // mode checks apply.
        return VopSlotChannelManager.getInstance().openMonitor(channelConfig);
    }

    /**
     * Implementation creation.
     *
     * @param channelConfig the channel configuration
     * @param slotChannel the slot channel the card channel is based on
     */
    VopChannelMonitor(IChannelConfig channelConfig, VopSlotChannel slotChannel)
    {
        // Package-private. VopSlotChannel.internalCreateMonitor creates these and passes the slot
        // they are based on.
        super(channelConfig, slotChannel);
    }
}
