package com.melnerio.offcard.terminal.smartcardio.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

/**
 * Lite implementation of a card channel monitor.
 * This class represents a channel monitor, which is always dedicated to a channel.
 * <br>It must not be created directly, but has to be opened by using the open factory method.
 * <br>Implementation for smartcardio reader API.
 */
public class SmartcardioChannelMonitor extends SlotChannelMonitor {
    /**
     * Open a channel specified by the channel configuration.
     * The name of the channel to be opened must be provided! 
     * Valid channel names are those specified with 
     * {@link SmartcardioCardChannelFactory#getChannelList()}.
     * @param channelConfig configuration
     * @return card channel monitor
     * @throws TerminalException
     */
    public static IChannelMonitor open(IChannelConfig channelConfig) throws TerminalException {
	// Goes straight to the shared slot channel manager, with no factory creator or started check.
	return SmartcardioSlotChannelManager.getInstance().openMonitor(channelConfig);
    }

    /**
     * Constructor
     * @param channelConfig lite configuration
     * @param slotChannel base
     */
    SmartcardioChannelMonitor(IChannelConfig channelConfig, SmartcardioSlotChannel slotChannel) {
	super(channelConfig, slotChannel);
    }
}
