package com.melnerio.offcard.terminal.lite;

/**
 * Selects channel configurations.
 */
public interface IChannelConfigFilter
{
	/**
	 * @return the configurations of the input that match the filter.
	 */
	public IChannelConfig[] match(IChannelConfig[] input);
}
