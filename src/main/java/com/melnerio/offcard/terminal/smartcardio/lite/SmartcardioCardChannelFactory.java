package com.melnerio.offcard.terminal.smartcardio.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.ICardChannelFactory;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Lite factory creating Smartcardio card channels.
 */
public class SmartcardioCardChannelFactory implements ICardChannelFactory {
    /**
     * Volatile so that a shutdown on one thread is seen by other threads calling assertStarted.
     */
    private volatile boolean _started;
    private TerminalFactory _factory;

    private void assertStarted() {
	if (!_started)
	    throw new IllegalStateException("factory not started");
    }

    /**
     * Get all channels supported. Channel names are used to open a card channel.
     * @return channel names of the form &lt;reader name&gt;
     */
    @Override
    public ChannelConfig[] getChannelList() throws TerminalException {
	assertStarted();

	// query channels
	List<CardTerminal> terminalList = null;
	try {
	    terminalList = _factory.terminals().list();
	} catch (CardException e) {
	    throw new TerminalException(e);
	}

	// create channel names
	ChannelConfig[] channelList = new ChannelConfig[terminalList.size()];
	for (int i = 0; i < channelList.length; i++) {
	    channelList[i] = new ChannelConfig(terminalList.get(i).getName());
	    channelList[i].setCreator(getClass().getName()); // set creator
	    // Quantity 1: each reader offers only its basic channel.
	    channelList[i].setQuantity(1); // a.k.a basic channel
	}

	// done
	return channelList;
    }

    /**
     * Create a card channel from specified configuration.
     * @param channelConfig lite configuration
     * @return card channel
     * @throws IllegalArgumentException on creator mismatch
     */
    @Override
    public ICardChannel openChannel(IChannelConfig channelConfig) throws TerminalException {
	final String factory = channelConfig.getCreator();
	// A null or empty creator is accepted. A mismatch is reported before the started check, so it
	// shows up even on a stopped factory.
	if (factory != null && factory.length() > 0 && !getClass().getName().equals(factory))
	    throw new IllegalArgumentException("creator mismatch");
	
	assertStarted();

	return SmartcardioSlotChannelManager.getInstance().openChannel(channelConfig);
    }

    /**
     * Open a channel monitor as configured.
     * @throws IllegalArgumentException on creator mismatch
     */
    @Override
    public IChannelMonitor openMonitor(IChannelConfig channelConfig) throws TerminalException {
	final String factory = channelConfig.getCreator();
	if (factory != null && factory.length() > 0 && !getClass().getName().equals(factory))
	    throw new IllegalArgumentException("creator mismatch");

	assertStarted();
	
	return SmartcardioSlotChannelManager.getInstance().openMonitor(channelConfig);
    }

    /**
     * Reconfigure factory.
     * This factory does not support reconfiguration.
     * @param factoryConfig includes factory configuration (i.e. resource names)
     */
    @Override
    public void reconfigure(String factoryConfig) throws TerminalException {
	// ignored
    }

    /**
     * Shut down the factory.
     */
    @Override
    public void shutdown() {
	_started = false;
    }

    /**
     * Start factory.
     * @param factoryConfig includes factory configuration (i.e. resource names)
     * @throws TerminalException
     */
    @Override
    public void startup(String factoryConfig) throws TerminalException {
	// The TerminalFactory is created once and kept across shutdown and startup, so a restart
	// reuses the same factory.
	if (_factory == null)
	    _factory = TerminalFactory.getDefault();
	
	// Configuration is ignored, since reconfigure does nothing here.
	reconfigure(factoryConfig);
	_started = true;
    }

}
