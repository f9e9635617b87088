/*
 * Supplies the single manager that creates javax.smartcardio slots, one SmartcardioSlotChannel for
 * each accepted configuration.
 */
package com.melnerio.offcard.terminal.smartcardio.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;

class SmartcardioSlotChannelManager extends SlotChannelManager
{
	private static SmartcardioSlotChannelManager _instance; 

	/**
	 * Created on first use; synchronized so that concurrent first calls share one instance.
	 */
	static synchronized SmartcardioSlotChannelManager getInstance()
	{
		if (_instance == null) 
		{
			_instance = new SmartcardioSlotChannelManager ();
		}
		return _instance;
	}
	
	private SmartcardioSlotChannelManager() 
	{
	}
	
	@Override
	protected void assertChannelConfig (IChannelConfig channelConfig) 
	{
		// Only channel id 1 is accepted; any other id fails before a slot is created.
		if (channelConfig.getId() != 1) 
		{
			throw new IllegalArgumentException("channel identifier not supported: " + Integer.toString(channelConfig.getId()));
		}
	}
	
	@Override
	protected SlotChannel internalCreateSlot (IChannelConfig channelConfig) throws TerminalException 
	{
		return new SmartcardioSlotChannel (channelConfig);
	}
}
