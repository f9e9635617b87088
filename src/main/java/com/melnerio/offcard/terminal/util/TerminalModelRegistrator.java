package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Ats;
import com.melnerio.offcard.terminal.HistoricalBytes;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.util.ModelRegistry;

/**
 * Registers the XML models of the terminal packages with the ModelRegistry (loaded by name by it).
 */
public class TerminalModelRegistrator implements ModelRegistry.IModelRegistrator
{
	public void register(ModelRegistry modelRegistry)
	{
		modelRegistry.register(Atr.Xml.ElementName, Atr.class);
		modelRegistry.register(Ats.Xml.ElementName, Ats.class);
		modelRegistry.register(HistoricalBytes.Xml.ElementName, HistoricalBytes.class);
		modelRegistry.register(ChannelConfig.Xml.ElementName, ChannelConfig.class);
	}
}
