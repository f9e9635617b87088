/*
 * Lists and opens PC/CTI card channels and monitors by handing work to the shared
 * PcctiSlotChannelManager singleton. startup fetches the manager, parses the configuration through
 * reconfigure, and only then marks the factory started. Listing and opening fail with
 * IllegalStateException until that has happened. The configuration string is split on '|': the
 * first field holds ';'-separated list-mode keywords, and the remaining fields name static
 * channels. getChannelList merges the channels the manager discovers for the current list mode
 * with those static channels.
 */
package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.CardChannelFactory;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.pccti.PcctiJni;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * PC/CTI card channel factory class.
 *
 * This class provides the ability to enumerate and open PC/CTI card channels.
 */
public class PcctiCardChannelFactory extends CardChannelFactory {

    /** Default channel list mode (miscellaneous). */
    private static final int DefaultListMode = PcctiJni.ListMode.Misc;

    /** Reference to the PC/CTI card slot channel manager. */
    private PcctiSlotChannelManager _manager;

    /** Bit mask selecting which kinds of PC/CTI channels are listed. */
    volatile int _listMode = DefaultListMode;

    /** Status indicating whether the factory is started. */
    private volatile boolean _started;

    /**
     * Asserts that the factory has been started.
     *
     * @throws IllegalStateException
     *                Not started
     */
    private void assertStarted() {
        // _manager stays null until startup runs, so every manager call must pass this check
        // first.
        if (!_started) {
            throw new IllegalStateException("factory not started");
        }
    }

    /*
     * CardChannelFactory methods.
     */

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.CardChannelFactory#getChannelList()
     */
    @Override
    public ChannelConfig[] getChannelList() throws TerminalException {

        assertStarted();
        List<IChannelConfig> list = new ArrayList<>();
        // The manager lists only channel kinds whose bits are set in _listMode; the factory's
        // class name is passed along as the creator.
        Util.append(list, _manager.getChannelList(_listMode, getClass().getName()));
        Util.append(list, getStaticChannelList());
        // The merged list of discovered and static channels goes through the inherited filter
        // before it is returned.
        return filter((ChannelConfig[]) Util.toArray(list, ChannelConfig.class));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.CardChannelFactory#openChannel(com.
     * melnerio.offcard.terminal.lite.IChannelConfig)
     */
    @Override
    public ICardChannel openChannel(IChannelConfig channelConfig) throws TerminalException {

        // A null or empty creator is accepted; any other value must equal this class's fully
        // qualified name. The check runs before assertStarted, so a creator mismatch throws even
        // when the factory is not started.
        String factory = channelConfig.getCreator();
        if (factory != null && factory.length() > 0) {
            if (!getClass().getName().equals(factory)) {
                throw new IllegalArgumentException("creator mismatch");
            }
        }

        assertStarted();
        return _manager.openChannel(channelConfig);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.CardChannelFactory#openMonitor(com.
     * melnerio.offcard.terminal.lite.IChannelConfig)
     */
    @Override
    public IChannelMonitor openMonitor(IChannelConfig channelConfig) throws TerminalException {

        // Same creator rule as openChannel, applied to monitors.
        String factory = channelConfig.getCreator();
        if (factory != null && factory.length() > 0) {
            if (!getClass().getName().equals(factory)) {
                throw new IllegalArgumentException("creator mismatch");
            }
        }

        assertStarted();
        return _manager.openMonitor(channelConfig);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.CardChannelFactory#reconfigure(com.
     * melnerio.offcard.terminal.lite.IChannelConfig[])
     */
    @Override
    public synchronized void reconfigure(IChannelConfig[] staticConfigs) throws TerminalException {
        // The static list is rebuilt from scratch and the list mode is left unchanged. Empty names
        // are skipped and exact duplicates are dropped; only each name is kept. Example: names
        // "A", "", "A", "B" yield channels A and B.
        _staticChannelConfigs.clear();
        _staticChannelNames.clear();
        for (int i = 0; i < staticConfigs.length; i++) {
            String name = staticConfigs[i].getName();
            if (name.length() > 0 && !_staticChannelNames.contains(name)) {
                _staticChannelNames.add(name);
                _staticChannelConfigs.add(new ChannelConfig(name));
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.CardChannelFactory#reconfigure(java.lang.String)
     */
    @Override
    public synchronized void reconfigure(String factoryConfig) throws TerminalException {

        _staticChannelConfigs.clear();
        _staticChannelNames.clear();

        // A null or empty configuration restores the miscellaneous list mode and the two static
        // channels COM1 and COM2.
        if (factoryConfig == null || factoryConfig.length() == 0) {
            _listMode = DefaultListMode;
            _staticChannelConfigs.add(new ChannelConfig("COM1"));
            _staticChannelConfigs.add(new ChannelConfig("COM2"));
        } else {
            // Example: "PCSC;CTAPI|COM3|COM3" sets the mode to Pcsc|Ctapi and adds COM3 once.
            String[] params = Legacy.split(factoryConfig, "|");
            // An empty mode field, as in "|COM3", keeps the default mode but still reads the
            // channel names that follow.
            if (params.length == 0 || params[0].length() == 0) {
                _listMode = DefaultListMode;
            } else {
                int listMode = 0;
                String[] listModes = Legacy.split(params[0], ";");
                // Keywords are matched case-sensitively; unknown keywords are ignored and
                // recognised ones are ORed together.
                for (int i = 0; i < listModes.length; i++) {
                    if ("PCSC".equals(listModes[i])) {
                        listMode |= PcctiJni.ListMode.Pcsc;
                    } else if ("MISC".equals(listModes[i])) {
                        listMode |= PcctiJni.ListMode.Misc;
                    } else if ("CTAPI".equals(listModes[i])) {
                        listMode |= PcctiJni.ListMode.Ctapi;
                    }
                }
                // If no keyword was recognised, the mode falls back to the default, so _listMode
                // is never 0.
                if (listMode == 0) {
                    listMode = DefaultListMode;
                }
                _listMode = listMode;
            }

            // Start at index 1 because params[0] is the list-mode field.
            for (int i = 1; i < params.length; i++) {
                if (params[i].length() > 0 && !_staticChannelNames.contains(params[i])) {
                    _staticChannelNames.add(params[i]);
                    _staticChannelConfigs.add(new ChannelConfig(params[i]));
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.terminal.lite.CardChannelFactory#shutdown()
     */
    @Override
    public void shutdown() {
        // Only the flag is cleared; the manager and static configuration are kept, so a later
        // startup works again.
        _started = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.melnerio.offcard.terminal.lite.CardChannelFactory#startup(java.lang.String)
     */
    @Override
    public void startup(String factoryConfig) throws TerminalException {
        // The manager singleton is fetched once and reused across restarts.
        if (_manager == null) {
            _manager = PcctiSlotChannelManager.getInstance();
        }
        // The started flag is set only after reconfigure returns, so a configuration failure
        // leaves the factory unstarted.
        reconfigure(factoryConfig);
        _started = true;
    }
}
