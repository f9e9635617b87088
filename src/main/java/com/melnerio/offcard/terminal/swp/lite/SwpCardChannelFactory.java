/*
 * Offers a fixed list of five channel names and opens either an SWP or an ISO channel depending on
 * which word the chosen name contains. Monitors come from SwpSlotChannelManager. startup must run
 * before getChannelList, openChannel or openMonitor, which otherwise throw IllegalStateException.
 * shutdown clears that flag and tears down the IfdsimConnector cards, connection and process.
 */
package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.ICardChannelFactory;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.terminal.swp.SwpJni;

public class SwpCardChannelFactory implements ICardChannelFactory
{
    private SwpJni _swp;
    /**
     * Read here only by getChannelList. At its User default it yields the "Scope" parameter
     * "User".
     */
    private volatile int _scope = SwpJni.Scope.User;
    private volatile boolean _started;

    private void assertStarted() {
        if (!_started)
            throw new IllegalStateException("factory not started");
    }

    public ChannelConfig[] getChannelList()
            throws TerminalException
    {
        assertStarted();

        // Each name holds "SWP" or "ISO", which openChannel dispatches on, plus "MP65",
        // "Simulation" or "Comprion", which the channel classes match to pick a session.
        String[] readers= {"MP65 SWP", "MP65 ISO","Simulation SWP","Comprion SWP", "Comprion ISO"};

        ChannelConfig[] channelList = new ChannelConfig[readers.length];

        for (int i = 0; i < channelList.length; i++)
        {
            channelList[i] = new ChannelConfig(readers[i]);
            channelList[i].setCreator(getClass().getName());
            channelList[i].setQuantity(1);
            channelList[i].setParameter ("Scope", SwpJni.Scope.toString(_scope));
        }
        return channelList;

    }

    public ICardChannel openChannel(IChannelConfig channelConfig)
            throws TerminalException
    {
        ICardChannel channel = null;

        String factory = channelConfig.getCreator();
        String cardTerm = channelConfig.getName();

        // A null or empty creator is accepted. Because this check runs before assertStarted, a
        // mismatch throws IllegalArgumentException even on a stopped factory.
        if (factory != null && factory.length() > 0 && !getClass().getName().equals(factory))
            throw new IllegalArgumentException("creator mismatch");

        assertStarted();

        // A name with neither word returns null. A name with both ends up as an ISO channel,
        // because that check runs second.
        if(cardTerm.contains("SWP")){
            channel = SwpCardChannel.open(channelConfig);
        }

        if(cardTerm.contains("ISO")) {
            channel = IsoCardChannel.open(channelConfig);
        }

        return channel;

    }

    public IChannelMonitor openMonitor(IChannelConfig channelConfig)
            throws TerminalException
    {
        String factory = channelConfig.getCreator();

        if (factory != null && factory.length() > 0 && !getClass().getName().equals(factory))
            throw new IllegalArgumentException("creator mismatch");

        assertStarted();

        return SwpSlotChannelManager.getInstance().openMonitor(channelConfig);
    }

    public void reconfigure(String factoryConfig)
            throws TerminalException
    {
    }

    /**
     * Deletes the cards, then disconnects, then stops the process. _started is set to false.
     */
    public void shutdown() {
        // Cleared before teardown so that calls arriving during it fail assertStarted instead of
        // reaching cards that are being deleted.
        _started = false;
        IfdsimConnector IC = IfdsimConnector.getInstance();
        IC.deleteAllCards();
        IC.disconnect();
        IC.stopProcess();
    }

    public void startup(String factoryConfig)
            throws TerminalException
    {
        if (_swp == null)
        {
        }
        // reconfigure does nothing, so startup only sets the started flag.
        reconfigure(factoryConfig);
        _started = true;
    }

}
