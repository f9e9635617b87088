package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;

/**
 * Lazily created singleton shared by all PCSC slot channels. The synchronized getter ensures
 * concurrent first calls create only one instance.
 */
class PcscSlotChannelManager extends SlotChannelManager {
    private static PcscSlotChannelManager _instance;

    static synchronized PcscSlotChannelManager getInstance() {
        if (_instance == null) {
            _instance = new PcscSlotChannelManager();
        }
        return _instance;
    }

    private PcscSlotChannelManager() {
        // only for internal use
    }

    /**
     * Only id 1 and the modes "Exclusive" and "Shared" pass. These match what the slot constructor
     * accepts, so an invalid config fails before any PCSC context is opened.
     */
    @Override
    protected void assertChannelConfig(IChannelConfig channelConfig) {
        // Make sure that the incoming request for slot channel creation has the
        // proper information required for the PCSC implementation
        //
        // Allow only specific identifiers
        if (channelConfig.getId() != 1) {
            throw new IllegalArgumentException(
                    "channel identifier not supported: " + Integer.toString(channelConfig.getId()));
        }

        //
        // Allow only specific access modes
        if (!"Exclusive".equals(channelConfig.getAccessMode())
                && !"Shared".equals(channelConfig.getAccessMode())) {
            throw new IllegalArgumentException(
                    "channel access mode not supported: " + channelConfig.getAccessMode());
        }
    }

    @Override
    protected SlotChannel internalCreateSlot(IChannelConfig channelConfig) throws TerminalException {
        return new PcscSlotChannel(channelConfig);
    }

}
