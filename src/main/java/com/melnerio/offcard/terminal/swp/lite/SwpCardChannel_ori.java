/*
 * A slot-based channel: open is delegated to the SwpSlotChannelManager singleton, and construction
 * passes the config and slot channel on to SlotCardChannel.
 */
package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

public class SwpCardChannel_ori extends SlotCardChannel
{

    public static ICardChannel open(IChannelConfig channelConfig) throws TerminalException
    {
        return  SwpSlotChannelManager.getInstance().openChannel(channelConfig);
    }
    SwpCardChannel_ori(IChannelConfig channelConfig, SwpSlotChannel slotChannel)
    {
        super(channelConfig, slotChannel);
    }
}
