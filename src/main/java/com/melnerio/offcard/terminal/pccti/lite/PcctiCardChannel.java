package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

/**
 * PC/CTI card channel class.
 */
public class PcctiCardChannel extends SlotCardChannel {

    /** Valid PC/CTI card channel types. */
    public abstract static class Type {

        /** PC/CTI miscellaneous channel type. */
        public static final String Misc = "PC/CTI Miscellaneous";

        /** CT-API via PC/CTI channel type. */
        public static final String Ctapi = "CT-API via PC/CTI";

        /** PC/SC via PC/CTI channel type. */
        public static final String Pcsc = "PC/SC via PC/CTI";
    }

    /**
     * Opens a PC/CTI card channel.
     *
     * @param channelConfig
     *            PC/CTI channel configuration to be used.
     * @return An open PC/CTI card channel.
     * @throws TerminalException
     *             Failed to obtain the requested channel.
     */
    public static ICardChannel open(IChannelConfig channelConfig) throws TerminalException {

        // Goes through the shared manager singleton rather than a factory, so it works without any
        // factory startup and shares slots with factory-opened channels.
        PcctiSlotChannelManager manager = PcctiSlotChannelManager.getInstance();
        return manager.openChannel(channelConfig);
    }

    /**
     * Constructs an associated channel for a given PC/CTI card slot.
     *
     * @param channelConfig
     *            Associated card slot configuration.
     * @param slotChannel
     *            Associated PC/CTI card slot.
     */
    PcctiCardChannel(IChannelConfig channelConfig, PcctiSlotChannel slotChannel) {
        super(channelConfig, slotChannel);
    }
}
