package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.TerminalException;

/**
 * Creates card channels and monitors of one kind of reader. Registered with the
 * {@link ChannelRegistry}, which calls startup with the factory's configuration string.
 */
public interface ICardChannelFactory
{
	/**
	 * @return the channels this factory offers now.
	 */
	public ChannelConfig[] getChannelList() throws TerminalException;

	public ICardChannel openChannel(IChannelConfig channelConfig) throws TerminalException;

	public IChannelMonitor openMonitor(IChannelConfig channelConfig) throws TerminalException;

	/**
	 * Applies a new factory configuration.
	 */
	public void reconfigure(String factoryConfig) throws TerminalException;

	/**
	 * Starts the factory with its configuration.
	 */
	public void startup(String factoryConfig) throws TerminalException;

	public void shutdown();
}
