package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.TerminalException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CardChannelFactory implements ICardChannelFactory
{
	/**
	 * Volatile because setFilter is not synchronized, so readers see the latest filter.
	 */
	private volatile IChannelConfigFilter _filter = null;
	protected final List/*<IChannelConfig>*/ _staticChannelConfigs = new ArrayList();
	protected final Set/*<String>*/ _staticChannelNames = new HashSet();

	/**
	 * Convenience routine that actually filters an array of channel configurations
	 * according to the filter installed with {@link #setFilter(IChannelConfigFilter)}.
	 * If no filter has been installed, the input array will be passed through.
	 * @param input channel configurations to be filtered
	 * @return the channel configurations matching the filter
	 */
	protected ChannelConfig[] filter(ChannelConfig[] input)
	{
		IChannelConfigFilter filter = _filter;
		if (filter == null)
		{
			// With no filter the same array is returned, not a copy.
			return input;
		}

		return (ChannelConfig[])filter.match(input);
	}

	public synchronized ChannelConfig[] getStaticChannelList()
	{
		ChannelConfig[] staticList = new ChannelConfig[_staticChannelConfigs.size()];

		for (int i = 0; i < staticList.length; i++)
		{
			// Callers get clones whose creator is the runtime factory class name, so their edits
			// never change the stored configurations.
			ChannelConfig config = ((IChannelConfig)_staticChannelConfigs.get(i)).modifiableClone();
			config.setCreator(getClass().getName());
			staticList[i] = config;
		}
		return staticList;
	}

	public abstract void reconfigure(IChannelConfig[] channelConfigs) throws TerminalException;

	public void setFilter(IChannelConfigFilter filter)
	{
		_filter = filter;
	}
}
