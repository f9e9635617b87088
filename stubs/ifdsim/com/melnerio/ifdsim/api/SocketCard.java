/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A card reached over a socket by the simulator. Type only.
 */
public class SocketCard extends Card
{
	SocketCard(int index, int protocol, int terminalIndex)
	{
		super(index, protocol, terminalIndex);
	}
}
