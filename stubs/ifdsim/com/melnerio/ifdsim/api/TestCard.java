/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A test card: not a Card, it only carries its terminal. This stand-in never hands one out.
 */
public final class TestCard
{
	public Terminal terminal;

	private TestCard()
	{
	}
}
