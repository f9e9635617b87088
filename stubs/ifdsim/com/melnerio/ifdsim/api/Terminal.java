/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * The simulated terminal (reader) that holds a virtual card. There is no reader behind it:
 * terminal commands are answered with no data.
 */
public class Terminal
{
	private final int index;

	Terminal(int index)
	{
		this.index = index;
	}

	/** Restarts the terminal; nothing to restart here. */
	public void reboot()
	{
		IfdsimJournal.record("terminal " + index + " REBOOT");
	}

	/** Sends a terminal command; answered with no data. */
	public SCData send(SCData command)
	{
		IfdsimJournal.record("terminal " + index + " CMD: " + command);
		return new SCData();
	}

	/** @return the terminal version text */
	@Override
	public String toString()
	{
		return "IFDSIM stand-in terminal " + index + " " + Ifdsim.VERSION_TEXT;
	}
}
