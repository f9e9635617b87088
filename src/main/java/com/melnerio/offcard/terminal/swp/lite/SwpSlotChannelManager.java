/*
 * Supplies SWP slot channels through one lazily created shared manager. It accepts only channel id
 * 1 with Exclusive or Shared access, and builds a new SwpSlotChannel for each configuration.
 */
package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;

public class SwpSlotChannelManager extends SlotChannelManager {

    private static SwpSlotChannelManager _instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    static synchronized SwpSlotChannelManager getInstance() {
        if (_instance == null) {
            _instance = new SwpSlotChannelManager();
        }
        return _instance;
    }

    private SwpSlotChannelManager() {
    }

    @Override
    protected void assertChannelConfig(IChannelConfig channelConfig) {
        if (channelConfig.getId() != 1) {
            throw new java.lang.IllegalArgumentException("channel identifier not supported: " +
                    Integer.toString(channelConfig.getId()));
        }
        // A null access mode fails both checks and is rejected as well.
        if (!"Exclusive".equals(channelConfig.getAccessMode()) &&
                !"Shared".equals(channelConfig.getAccessMode())) {
            throw new java.lang.IllegalArgumentException("channel access mode not supported: " +
                    channelConfig.getAccessMode());
        }
    }

    @Override
    protected SlotChannel internalCreateSlot(IChannelConfig channelConfig)
            throws TerminalException {
        return new SwpSlotChannel(channelConfig);
    }
}
