package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

public class SwpChannelMonitor extends SlotChannelMonitor {
	public static IChannelMonitor open(IChannelConfig channelConfig)
			throws TerminalException {
		// Monitors are built by the singleton SwpSlotChannelManager, which passes in its own
		// SwpSlotChannel.
		return SwpSlotChannelManager.getInstance().openMonitor(channelConfig);
	}

	/**
	 * Constructs a {@link SlotChannelMonitor} object on the base of a
	 * {@link SwpSlotChannel} object
	 * 
	 * @param channelConfig is the channel configuration
	 * @param slotChannel   is the instantiated {@link SwpSlotChannel}
	 */
	SwpChannelMonitor(IChannelConfig channelConfig, SwpSlotChannel slotChannel) {
		// Package-private, so only code in this package, such as the manager, creates monitors.
		super(channelConfig, slotChannel);
	}
}
