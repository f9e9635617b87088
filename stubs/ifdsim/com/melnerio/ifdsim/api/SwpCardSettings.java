/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * Settings of an SWP card; timeouts in ms.
 */
public class SwpCardSettings
{
	public int ackTimeout = 5000;
	public int cceCmdResponseTimeout = 5000;
	public int connectionTimeout = 5000;
	public int cceActivationTimeout = 500;
	public boolean lowPowerActivation;

	SwpCardSettings()
	{
	}

	SwpCardSettings copy()
	{
		SwpCardSettings copy = new SwpCardSettings();
		copy.ackTimeout = ackTimeout;
		copy.cceCmdResponseTimeout = cceCmdResponseTimeout;
		copy.connectionTimeout = connectionTimeout;
		copy.cceActivationTimeout = cceActivationTimeout;
		copy.lowPowerActivation = lowPowerActivation;
		return copy;
	}
}
