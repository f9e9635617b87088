/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * An HCI service (host and gates) registered on an SWP card. No SWP/HCI peer is behind it: what
 * is sent is journaled, and a receive waits its timeout and reports -100 (timeout).
 */
public class SwpService
{
	/** What receiveHciMessage returns when nothing came within the timeout. */
	static final int TIMEOUT = -100;

	private final int host;
	private final String gates;
	private volatile boolean closed;

	SwpService(int host, String gates)
	{
		this.host = host;
		this.gates = gates;
	}

	/**
	 * Waits up to timeout ms for an HCI message.
	 *
	 * @return the pipe ID it came on, or -100 on timeout
	 */
	public int receiveHciMessage(SCData message, int timeout)
	{
		if (timeout > 0 && !closed)
		{
			try
			{
				Thread.sleep(timeout);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		return TIMEOUT;
	}

	public void sendHciMessage(int pipe, SCData message)
	{
		IfdsimJournal.record("HCI host " + host + " pipe " + pipe + " SEND: " + message);
	}

	/** @return the pipes of a gate: pipe IDs of this stand-in equal the gate IDs */
	public HciPipeInfo getPipeInfo(int gate)
	{
		return new HciPipeInfo(gate);
	}

	public void closeService()
	{
		closed = true;
		IfdsimJournal.record("HCI host " + host + " gates " + gates + " closed");
	}
}
