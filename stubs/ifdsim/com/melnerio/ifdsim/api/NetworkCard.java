/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A card reached over the network by the simulator. Type only.
 */
public class NetworkCard extends Card
{
	NetworkCard(int index, int protocol, int terminalIndex)
	{
		super(index, protocol, terminalIndex);
	}
}
