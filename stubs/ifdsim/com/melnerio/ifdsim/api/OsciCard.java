/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A card on an oscilloscope-monitored terminal. Type only.
 */
public class OsciCard extends Card
{
	OsciCard(int index, int protocol, int terminalIndex)
	{
		super(index, protocol, terminalIndex);
	}
}
