/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * An activation sequence of an ISO 7816 card.
 */
public class Sequence
{
	/** Time allowed for the ATR, in clock cycles. */
	public int atrWaitingTime = 40000;

	Sequence()
	{
	}
}
