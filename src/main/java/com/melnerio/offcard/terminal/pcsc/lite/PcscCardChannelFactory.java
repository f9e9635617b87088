/*
 * Lists PC/SC readers as channel configurations and passes the opening of channels and monitors to
 * the shared PcscSlotChannelManager. startup creates the binding and parses a "scope|group;group"
 * config, and every other public call except reconfigure and shutdown throws IllegalStateException
 * unless startup has run and shutdown has not. Scope and groups are written by the synchronized
 * reconfigure and read together under the same lock.
 */
package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.ICardChannelFactory;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.pcsc.PcscException;
import com.melnerio.offcard.terminal.pcsc.PcscJni;
import com.melnerio.offcard.util.Legacy;

/**
 * Provides a channel factory for pcsc resources accessed with java binding.
 * The reader name is used to identify the resource. Factory config is
 * optional, default reader group is implied if not provided by factory config.
 */
public class PcscCardChannelFactory implements ICardChannelFactory
{
    /**
     * Created lazily by startup and kept after shutdown, so a restart reuses the same binding.
     */
    private PcscJni _pcsc;
    private volatile int _scope = 0;
    private static final String[] DEFAULT_GROUP = {"SCard$AllReaders"};
    private volatile String[] _groups = DEFAULT_GROUP;
    private volatile boolean _started;

    private void assertStarted()
    {
        if (!_started)
        {
            throw new IllegalStateException("factory not started");
        }
    }

    /** {@inheritDoc} */
    public ChannelConfig[] getChannelList() throws TerminalException
    {
        assertStarted();
        String[] readers = null;
        int scope;
        String[] groups;
        // Copying both fields under the lock keeps the pair consistent if reconfigure runs
        // concurrently.
        synchronized (this)
        {
            scope = _scope;
            groups = _groups;
        }
        long context = _pcsc.establishContext(scope);
        try
        {
            readers = _pcsc.listReaders(context,groups);
        }
        finally
        {
            // The context is released even when listing fails, and a release error is dropped so
            // it cannot replace the listing's own exception.
            try
            {
                _pcsc.releaseContext(context);
            }
            catch (PcscException ignore)
            {
            }
        }
        // Not reached if listReaders threw, because the exception leaves the method after the
        // finally block.
        ChannelConfig[] channelList = new ChannelConfig[readers.length];
        for (int i = 0; i < channelList.length; i++)
        {
            channelList[i] = new ChannelConfig(readers[i]);
            channelList[i].setCreator(getClass().getName());
            // each reader is offered as a single channel
            channelList[i].setQuantity(1);
            // Each entry records the scope it was listed under, as text from
            // PcscJni.Scope.toString.
            channelList[i].setParameter("Scope",PcscJni.Scope.toString(scope));
        }
        return channelList;
    }

    /** {@inheritDoc} */
    public ICardChannel openChannel(IChannelConfig channelConfig) throws TerminalException
    {
        String factory = channelConfig.getCreator();
        // A null or empty creator is accepted; only a non-empty name of another class is rejected,
        // and this check runs before the started check.
        if (factory != null && factory.length() > 0)
        {
            if (!getClass().getName().equals(factory))
            {
                throw new IllegalArgumentException("creator mismatch");
            }
        }
        assertStarted();
        return PcscSlotChannelManager.getInstance().openChannel(channelConfig);
    }

    /** {@inheritDoc} */
    public IChannelMonitor openMonitor(IChannelConfig channelConfig) throws TerminalException
    {
        String factory = channelConfig.getCreator();
        if (factory != null && factory.length() > 0)
        {
            if (!getClass().getName().equals(factory))
            {
                throw new IllegalArgumentException("creator mismatch");
            }
        }
        assertStarted();
        return PcscSlotChannelManager.getInstance().openMonitor(channelConfig);
    }

    /** {@inheritDoc} */
    public synchronized void reconfigure(String factoryConfig) throws TerminalException
    {
        // Defaults are restored first, so parts missing from the config do not keep earlier
        // values; for example "S|g1;g2" sets scope from "S" and groups {"g1","g2"}, while "S"
        // alone keeps the default group.
        _scope = 0;
        _groups = DEFAULT_GROUP;
        if (factoryConfig != null)
        {
            String[] params = Legacy.split(factoryConfig,"|");
            if (params.length > 0)
            {
                _scope = PcscJni.Scope.from(params[0]);
                // read scope
            }
            if (params.length > 1)
            {
                // read groups
                _groups = Legacy.split(params[1],";");
            }
        }
    }

    /** {@inheritDoc} */
    public void shutdown()
    {
        // Only the flag is cleared; the binding and configuration stay for a later startup.
        _started = false;
    }

    /**
     * Creates the {@link PcscJni} binding on first call, applies the factory
     * configuration and marks the factory as started.
     *
     * @param factoryConfig Factory configuration
     * @throws TerminalException An error occurred
     */
    public void startup(String factoryConfig) throws TerminalException
    {
        if (_pcsc == null)
        {
            _pcsc = new PcscJni();
        }
        reconfigure(factoryConfig);
        // Set last, so the factory does not become started if reconfigure throws.
        _started = true;
    }
}
