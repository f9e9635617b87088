/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * An HCI service (host and gates) registered on an SWP card. A message is an HCP header (bits 7-6
 * the type: 00 command, 01 event, 10 response) and its data. A command sent on the pipe of a
 * registered gate gets the answer a gate gives: ANY_OK (80) for ANY_SET_PARAMETER (01, the value
 * kept per gate and parameter), ANY_OPEN_PIPE (03) and ANY_CLOSE_PIPE (04), ANY_OK + the value set
 * before for ANY_GET_PARAMETER (02) or ANY_E_REG_PAR_UNKNOWN (85) for a parameter never set,
 * ANY_E_CMD_PAR_UNKNOWN (82) for a parameter command without its parameter, and
 * ANY_E_CMD_NOT_SUPPORTED (87) for any other command. Events and responses get no answer; they
 * are journaled, as everything sent is.
 */
public class SwpService
{
	/** What receiveHciMessage returns when nothing came within the timeout. */
	static final int TIMEOUT = -100;

	private final int host;
	private final String gates;
	private volatile boolean closed;

	/** Answers not yet received: the pipe, then the message. */
	private final Queue<Object[]> answers = new ArrayDeque<Object[]>();
	/** Parameters set, by gate << 8 | parameter. */
	private final Map<Integer, SCData> registry = new HashMap<Integer, SCData>();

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
	public synchronized int receiveHciMessage(SCData message, int timeout)
	{
		long end = System.currentTimeMillis() + Math.max(timeout, 0);
		long left;
		while (answers.isEmpty() && !closed && (left = end - System.currentTimeMillis()) > 0)
		{
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		Object[] answer = answers.poll();
		if (answer == null)
		{
			return TIMEOUT;
		}
		IfdsimJournal.record("HCI host " + host + " pipe " + answer[0] + " RECEIVE: " + answer[1]);
		message.append((SCData) answer[1]);
		return ((Integer) answer[0]).intValue();
	}

	public synchronized void sendHciMessage(int pipe, SCData message)
	{
		IfdsimJournal.record("HCI host " + host + " pipe " + pipe + " SEND: " + message);
		if (closed || message.isEmpty() || (message.getByte(0) & 0xC0) != 0 || !isGate(pipe))
		{
			return;
		}
		Integer parameter = message.size() > 1 ? Integer.valueOf(pipe << 8 | message.getByte(1)) : null;
		SCData answer = new SCData(new byte[] { (byte) 0x80 });
		switch (message.getByte(0))
		{
			case 0x01:
				if (parameter == null)
				{
					answer.setByte(0, 0x82);
					break;
				}
				registry.put(parameter, message.mid(2, message.size() - 2));
				break;
			case 0x02:
				if (parameter == null)
				{
					answer.setByte(0, 0x82);
				}
				else if (registry.containsKey(parameter))
				{
					answer.append(registry.get(parameter));
				}
				else
				{
					answer.setByte(0, 0x85);
				}
				break;
			case 0x03:
			case 0x04:
				break;
			default:
				answer.setByte(0, 0x87);
				break;
		}
		answers.add(new Object[] { Integer.valueOf(pipe), answer });
		notifyAll();
	}

	/** @return the pipes of a gate: pipe IDs of this stand-in equal the gate IDs */
	public HciPipeInfo getPipeInfo(int gate)
	{
		return new HciPipeInfo(gate);
	}

	public synchronized void closeService()
	{
		closed = true;
		notifyAll();
		IfdsimJournal.record("HCI host " + host + " gates " + gates + " closed");
	}

	/** @return whether gates (hex, two digits a gate) names the gate of this pipe */
	private boolean isGate(int pipe)
	{
		String hex = gates.replaceAll("[^0-9A-Fa-f]", "");
		for (int i = 0; i + 2 <= hex.length(); i += 2)
		{
			if (Integer.parseInt(hex.substring(i, i + 2), 16) == pipe)
			{
				return true;
			}
		}
		return false;
	}
}
