package com.melnerio.offcard.terminal.smartcardio.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

/**
 * Lite implementation of a card channel.
 * <br>It must not be created directly, but has to be opened by using the open factory method.
 * <br>Implementation for smartcardio reader API.
 */
public class SmartcardioCardChannel extends SlotCardChannel {
    /**
     * Open a channel specified by the channel configuration.
     * The name of the channel to be opened must be provided! 
     * Valid channel names are those specified with 
     * {@link SmartcardioCardChannelFactory#getChannelList()}.
     * @param channelConfig configuration
     * @return card channel
     * @throws TerminalException
     */
    public static ICardChannel open(IChannelConfig channelConfig) throws TerminalException {
	// Goes straight to the shared slot channel manager, so this path checks neither a factory's
	// creator name nor whether it was started.
	return SmartcardioSlotChannelManager.getInstance().openChannel(channelConfig);
    }
    
    /**
     * Constructor
     * @param channelConfig lite configuration
     * @param slotChannel base
     */
    SmartcardioCardChannel(IChannelConfig channelConfig, SmartcardioSlotChannel slotChannel) {
	super(channelConfig, slotChannel);
    }
}
