package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

/**
 * PC/CTI card slot channel monitor class.
 */
public class PcctiChannelMonitor extends SlotChannelMonitor {

    /**
     * Opens a PC/CTI card slot channel monitor.
     *
     * @param channelConfig
     *            PC/CTI card channel configuration to be used.
     * @return An open PC/CTI card slot channel monitor.
     * @throws TerminalException
     *             Failed to obtain the requested monitor (channel).
     */
    public static IChannelMonitor open(IChannelConfig channelConfig) throws TerminalException {

        // Uses the shared manager singleton directly, so no factory needs to be started first.
        PcctiSlotChannelManager manager = PcctiSlotChannelManager.getInstance();
        return manager.openMonitor(channelConfig);
    }

    /**
     * Constructs an associated monitor for the given PC/CTI card slot.
     *
     * @param channelConfig
     *            Associated card slot configuration.
     * @param slotChannel
     *            Internal slot channel.
     */
    PcctiChannelMonitor(IChannelConfig channelConfig, PcctiSlotChannel slotChannel) {
        super(channelConfig, slotChannel);
    }
}
