/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's one registry: holds the terminals factories create and the pollables to poll. The
 * OpenCard host polls from a thread of its own; here the host calls poll().
 */
public final class CardTerminalRegistry
{
	private static final CardTerminalRegistry REGISTRY = new CardTerminalRegistry();

	private final List<CardTerminal> terminals = new ArrayList<CardTerminal>();
	private final List<Pollable> pollables = new ArrayList<Pollable>();

	private CardTerminalRegistry()
	{
	}

	public static CardTerminalRegistry getRegistry()
	{
		return REGISTRY;
	}

	public synchronized void add(CardTerminal terminal)
	{
		terminals.add(terminal);
	}

	public synchronized CardTerminal[] getCardTerminals()
	{
		return terminals.toArray(new CardTerminal[0]);
	}

	public synchronized void addPollable(Pollable pollable)
	{
		if (!pollables.contains(pollable))
		{
			pollables.add(pollable);
		}
	}

	public synchronized void removePollable(Pollable pollable)
	{
		pollables.remove(pollable);
	}

	/** Polls every registered pollable once. */
	public void poll() throws CardTerminalException
	{
		Pollable[] current;
		synchronized (this)
		{
			current = pollables.toArray(new Pollable[0]);
		}
		for (Pollable pollable : current)
		{
			pollable.poll();
		}
	}
}
