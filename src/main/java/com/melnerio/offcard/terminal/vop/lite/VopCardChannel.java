package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

/**
 * Implements a card channel for VOP.
 *
 * <h3>VOP Card Channel Opening</h3>
 * The card channel to open is identified using the parameters given in a
 * {@link IChannelConfig channel configuration instance}. The following channel
 * 1 access modes are supported:
 *
 * <p><table border="1" cellspacing="0" cellpadding="2">
 * <tr align="left" bgcolor="#EEEEEE" valign="top"><th>Mode value</th><th>Description</th></tr>
 * <tr valign="top"><td><em>Exclusive</em></td><td>Open in exclusive mode.</td></tr>
 * <tr valign="top"><td><em>Shared</em></td><td>Open in shared mode.</td></tr>
 * </table></p>
 *
 *
 * <h3>VOP Channel Configuration Parameter</h3>
 * <p>The following parameters are supported by VOP:</p>
 *
 * <p><table border="1" cellspacing="0" cellpadding="2">
 * <tr align="left" bgcolor="#EEEEEE"><th>Parameter</th><th>Description</th><th>Default</th></tr>
 * <tr valign="top"><td><code>Host</code></td><td>Host name of VOP daemon to connect to. If omitted, <em>localhost</em> is used as default.</td><td><em>localhost</em></td></tr>
 * <tr valign="top"><td><code>Port</code></td><td>Port of VOP daemon to connect to. If omitted, port <em>2000</em> is used as default.</td><td><em>2000</em></td></tr>
 * </table></p>
 */
public class VopCardChannel extends SlotCardChannel
{
    /**
     * Opens a card channel using VOP.
     *
     * <p>This method opens a card channel using the parameters defined in the
     * specified channel configuration. The card channel is opened using the
     * {@link IChannelConfig#getAccessMode() access mode} provided
     * at identification.</p>
     *
     * <p>For VOP, the {@link IChannelConfig#getOpenTimeout() open timeout}
     * is used to create the VOP TCP connection. Channel identifier 1 is the
     * only supported channel identifier.</p>
     *
     * <p>The following channel access modes are supported:<br/>
     * <code>Exclusive|Shared</code></p>
     *
     * @param channelConfig the card channel identification
     * @return the card channel
     *
     * @throws TerminalException if any error occured which prevented
     *         opening a card channel
     */
    public static ICardChannel open(IChannelConfig channelConfig)
        throws TerminalException
    {
        // Card channels are opened through the shared manager singleton. The factory uses the same
        // path, so the manager's checks apply here too: channel id must be 1, and access mode must
        // be Exclusive or Shared.
        return VopSlotChannelManager.getInstance().openChannel(channelConfig);
    }

    /**
     * Implementation creation
     *
     * @param channelConfig the channel configuration
     * @param slotChannel the slot channel the card channel is based on
     */
    VopCardChannel(IChannelConfig channelConfig, VopSlotChannel slotChannel)
    {
        // Package-private. VopSlotChannel.internalCreateChannel creates these and passes itself as
        // the slot, so card channels of one slot use that slot's socket.
        super(channelConfig, slotChannel);
    }
}
