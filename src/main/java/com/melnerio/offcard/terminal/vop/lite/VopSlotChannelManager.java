/*
 * Keeps one shared manager that checks VOP channel configurations and creates the slot channels
 * behind them. getInstance builds the manager on its first call, and the card channel, monitor and
 * factory classes all obtain it there. assertChannelConfig admits only channel id 1 with Exclusive
 * or Shared access. internalCreateSlot opens a new VopSlotChannel for a configuration.
 */
package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;

/**
 * <p>Manager for slot channels of VOP based devices.
 *
 */
class VopSlotChannelManager extends SlotChannelManager
{
    /**
     * Singleton instance.
     */
    private static VopSlotChannelManager _instance;

    /**
     * Singleton instance delivery.
     */
    static synchronized VopSlotChannelManager getInstance()
    {
        // The method is synchronized, so two threads making the first call at once still create
        // only one manager.
        if (_instance == null)
        {
            _instance = new VopSlotChannelManager();
        }

        return _instance;
    }


    /**
     * Private constructor.
     */
    private VopSlotChannelManager()
    {
        // declared private for singleton implementation
    }


    /**
     * See overridden method.
     */
    protected void assertChannelConfig(
                                    IChannelConfig channelConfig)
    {
        // Any other id is rejected; for example, id 2 throws "channel identifier not supported:
        // 2".
        if (channelConfig.getId() != 1)
        {
            throw new IllegalArgumentException(
                          "channel identifier not supported: "
                              + Integer.toString(channelConfig.getId()));
        }
        // The match is case-sensitive, so "exclusive" or a null mode fails this check.
        if (!"Exclusive".equals(channelConfig.getAccessMode())
                && !"Shared".equals(channelConfig.getAccessMode()))
        {
            throw new IllegalArgumentException(
                          "channel access mode not supported: "
                              + channelConfig.getAccessMode());
        }
    }

    /**
     * See overridden method.
     */
    protected SlotChannel internalCreateSlot(
                                            IChannelConfig channelConfig)
        throws TerminalException
    {
        // The VopSlotChannel constructor opens the socket to the daemon, so this may throw
        // TerminalTimeoutException or TerminalException.
        return new VopSlotChannel(channelConfig);
    }
}
