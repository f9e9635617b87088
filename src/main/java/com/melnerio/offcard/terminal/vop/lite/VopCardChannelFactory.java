package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.CardChannelFactory;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.util.Iterator;

/**
 * Implements a card channel factory for VOP.
 */
public class VopCardChannelFactory extends CardChannelFactory
{
    /**
     * Default parameters for channel configurations.
     */
    public abstract static class DefaultParameter
    {
        /**
         * Default host of the VOP daemon which will be contacted. This host
         * will be used to create a socket connection to give access to
         * physical card channels.
         */
        final public static String Host = "localhost";

        /**
         * Port used to send commands to the VOP daemon.
         */
        final public static String Port = "2000";

        /**
         * Timeout for opening a channel.
         */
        final public static int DEFAULT_TIMEOUT = 3000;
    }

    /**
     * Names of the channel configuration parameters supported by VOP.
     */
    public abstract static class ChannelConfigParameter
    {
        /**
         * Key under which the host is stored. VopSlotChannel reads the literal "Host", so changing
         * this value alone would make slots fall back to localhost.
         */
        final public static String Host = "Host";

        /**
         * VopSlotChannel reads the literal "Port" and parses it with Integer.parseInt. A
         * non-numeric value therefore fails when the slot is created, not here.
         */
        final public static String Port = "Port";
    }


    /**
     * Adds a new channel configuration to the internally managed static
     * configured channels.
     * The specified parameter string is expected in the form
     * <blockquote>
     * <code>
     *     <em>name</em>;<em>host</em>;<em>port</em>
     * </code>
     * </blockquote>
     *
     * @param staticConfig the static channel configuration specified in the
     *        form <em>name</em>;<em>host</em>;<em>port</em>
     */
    private void addStaticChannelConfig(String staticConfig)
    {
        String[] parameterList = Legacy.split(staticConfig, ";");

        // An empty name or an already configured name is skipped silently, so the first entry with
        // a given name wins.
        if (parameterList.length > 0
            && parameterList[0].length() > 0
            && !_staticChannelNames.contains(parameterList[0]))
        {
            ChannelConfig channelConfig = new ChannelConfig(parameterList[0]);
            // Static configurations get the 3000 ms open timeout, which VopSlotChannel uses to
            // bound the socket connect.
            channelConfig.setOpenTimeout(DefaultParameter.DEFAULT_TIMEOUT);
            // An absent field is passed as null so the default applies. For example, "Lab" alone
            // yields host localhost and port 2000.
            channelConfig.setParameter(
                                    ChannelConfigParameter.Host,
                                    Util.assign(
                                    (parameterList.length > 1)
                                        ? parameterList[1]
                                        : null,
                                    DefaultParameter.Host));
            channelConfig.setParameter(
                                    ChannelConfigParameter.Port,
                                    Util.assign(
                                    (parameterList.length > 2)
                                        ? parameterList[2]
                                        : null,
                                    DefaultParameter.Port));

            // The list keeps the configured order. The name set serves only for duplicate
            // detection, so both must be updated together.
            _staticChannelConfigs.add(channelConfig);
            _staticChannelNames.add(parameterList[0]);
        }
    }

    /**
     * Checks a channel configuration if such a configuration really is defined
     * as a static configured channel.
     *
     * @param channelConfig the channel configuration
     *
     * @throws IllegalArgumentException if this channel factory does not
     *         support the specified channel configuration
     */
    private synchronized void assertConfig(IChannelConfig channelConfig)
    {
        // Only names are compared. Host and port of the passed configuration are not checked
        // against the static entry, and the passed configuration is what reaches the manager.
        Iterator iter = _staticChannelConfigs.iterator();
        while (iter.hasNext())
        {
            IChannelConfig config = (IChannelConfig)iter.next();
            if (config.getName().equals(channelConfig.getName()))
            {
                return;
            }
        }

        // This is an unchecked exception, not a TerminalException, so it leaves openChannel and
        // openMonitor outside their declared throws.
        throw new IllegalArgumentException(
                "channel configuration not supported by this channel factory");
    }


    /**
     * Returns the available card channels created by this factory.
     *
     * <p>The returned channel list has the same sequence as the configured
     * static channels.</p>
     *
     * @return the available card channels created by this factory
     *
     * @throws TerminalException if the terminal service encounters an internal
     *         error while retrieving the available channels
     */
    public ChannelConfig[] getChannelList() throws TerminalException
    {
        return filter(getStaticChannelList());
    }

    /**
     * see the overridden method, but do take note: this factory does not
     * create dynamic configured channels.
     */
    public ICardChannel openChannel(IChannelConfig channelConfig)
        throws TerminalException
    {
        // A null or empty creator is accepted; only a different class name is rejected. getClass()
        // is the runtime class, so a subclass expects its own name.
        String creator = channelConfig.getCreator();
        if ((creator != null)
            && (creator.length() > 0)
            && !getClass().getName().equals(creator))
        {
            throw new IllegalArgumentException("creator mismatch");
        }

        // Both checks run before the manager is asked for a channel.
        assertConfig(channelConfig);
        return VopSlotChannelManager.getInstance().openChannel(channelConfig);
    }

    /**
     * see the overridden method, but do take note: this factory does not
     * create dynamic configured channels.
     */
    public IChannelMonitor openMonitor(IChannelConfig channelConfig)
        throws TerminalException
    {
        // Same creator and name rules as openChannel.
        String creator = channelConfig.getCreator();
        if ((creator != null)
            && (creator.length() > 0)
            && !getClass().getName().equals(creator))
        {
            throw new IllegalArgumentException("creator mismatch");
        }

        assertConfig(channelConfig);
        return VopSlotChannelManager.getInstance().openMonitor(channelConfig);
    }

    /**
     * see the overridden method, but do take note: this factory does not
     * create dynamic configured channels.
     */
    public synchronized void reconfigure(IChannelConfig[] staticConfiguration)
        throws TerminalException
    {
        // This replaces the configuration rather than merging it. A null array throws only after
        // the old entries are already cleared.
        _staticChannelConfigs.clear();
        _staticChannelNames.clear();

        for (int i = 0; i < staticConfiguration.length; i++)
        {
            String channelName = staticConfiguration[i].getName();
            // Entries with an empty name or a repeated name are skipped, and the first occurrence
            // is kept.
            if ((channelName.length() > 0)
                && !_staticChannelNames.contains(channelName))
            {
                String host = staticConfiguration[i].getParameter(
                                            ChannelConfigParameter.Host);

                String port = staticConfiguration[i].getParameter(
                                            ChannelConfigParameter.Port);

                // Only name, host and port are copied into a fresh configuration. Other parameters
                // and the given open timeout are replaced, and the timeout is always 3000 ms.
                ChannelConfig channelConfig = new ChannelConfig(channelName);
                channelConfig.setOpenTimeout(DefaultParameter.DEFAULT_TIMEOUT);
                channelConfig.setParameter(ChannelConfigParameter.Host,
                                           Util.assign(host,
                                           DefaultParameter.Host));
                channelConfig.setParameter(ChannelConfigParameter.Port,
                                           Util.assign(port,
                                           DefaultParameter.Port));

                _staticChannelNames.add(channelName);
                _staticChannelConfigs.add(channelConfig);
            }
        }
    }

    /**
     * Reconfigures the static channels using a configuration string.
     *
     * <p>The factory configuration contains the static configured channels
     * with their associated parameters. Entries are separated by
     * <code>'|'</code>, channel name and parameters are separated by
     * <code>';'</code>.<br/>
     * If the factory configuration is <code>null</code> or empty, no
     * static channel configuration is defined for this factory. Existing
     * static configuration is removed.</p>
     *
     * <p>The parameters following the channel name are host address and port
     * number, which are mapped to the channel configuration parameters
     * <code>Host</code> and <code>Port</code> respectively. If the
     * <code>Host</code> parameter is not defined, <em>localhost</em> is used;
     * if the <code>Port</code> parameter is not defined, <em>2000</em> is
     * used.</p>
     *
     * <p>If the factory configuration is composed by
     * <code>LabVop;192.168.0.44;</code>, this results in the following static
     * configured channel configuration:</p>
     *
     * <blockquote>
     * <p><table cellpadding="2" border="1" cellspacing="0">
     * <tr align="left" bgcolor="#FFFFCC">
     *     <th>Name</th>
     *     <th>Description</th>
     * </tr>
     * <tr align="left" valign="top">
     *     <td><code>LabVop</code></td>
     *     <td>A card channel via VOP on host <em>192.168.0.44</em>.</td>
     * </tr>
     * </table></p>
     * </blockquote>
     *
     * <p>The channel's open timeout is set to 3000 milliseconds.</p>
     *
     * @param factoryConfig the factory configuration
     *
     * @throws TerminalException if the terminal service encounters an internal
     *         error while setting the factory configuration or accessing the
     *         available channels
     */
    public synchronized void reconfigure(String factoryConfig)
        throws TerminalException
    {
        // Both reconfigure overloads and assertConfig synchronize on the factory, so a name check
        // never sees a half-built list.
        _staticChannelConfigs.clear();
        _staticChannelNames.clear();

        if ((factoryConfig != null) && (factoryConfig.length() > 0))
        {
            // For example, "A;h1;2001|B" yields A on h1:2001 and B on localhost:2000.
            String[] configList = Legacy.split(factoryConfig, "|");
            for (int index = 0; index < configList.length; index++)
            {
                addStaticChannelConfig(configList[index]);
            }
        }
    }

    /**
     * Nothing to shut down for this factory.
     */
    public void shutdown()
    {
    }

    /**
     * Perform the framework initialization by setting the static configured
     * channels. For the static configured channels of this factory see
     * {@link #reconfigure reconfigure}.
     *
     * @param factoryConfig the factory configuration<br/>
     *        See {@link #reconfigure reconfigure} for a detailed description of
     *        possible values.
     *
     * @throws TerminalException if the terminal service encounters an internal
     *         error while setting the factory configuration or accessing the
     *         available channels
     */
    public void startup(String factoryConfig)
        throws TerminalException
    {
        // Later reconfigure calls replace the state set here.
        reconfigure(factoryConfig);
    }
}
