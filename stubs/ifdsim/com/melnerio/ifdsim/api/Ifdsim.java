/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The simulator, reached through static calls. The stand-in simulator runs in this JVM: starting,
 * connecting and stopping "processes" only hands out and drops a number (from 1000000001 on, above
 * any system process ID, so no process is ever stopped). Its virtual cards are numbered from 0 in
 * order of creation; asking for a card at a number not yet created makes one there, as if the
 * simulator's workspace held it. Every card's traffic goes to the one card of the VOP socket
 * setting (see Card).
 */
public final class Ifdsim
{
	/** The version text of terminals and instances. */
	static final String VERSION_TEXT = "6.00 (stand-in over the VOP socket)";

	static final State STATE = new State();

	private Ifdsim()
	{
	}

	/** A simulator version. */
	public static class Version
	{
		public int major;
		public int minor;

		Version(int major, int minor)
		{
			this.major = major;
			this.minor = minor;
		}
	}

	/** Connects to the running simulator instance; @return its process ID */
	public static long connect(int instance)
	{
		return STATE.connect();
	}

	/** Starts a simulator with the given command-line arguments and connects; @return its process ID */
	public static long startProcessAndConnect(String arguments)
	{
		STATE.startProcess();
		return STATE.connect();
	}

	public static void stopProcess(long processID)
	{
		STATE.stopProcess(processID);
	}

	public static void disconnect()
	{
		STATE.disconnect();
	}

	public static void disconnectAndStopProcess()
	{
		STATE.stopProcess(STATE.processID());
	}

	public static Version getVersion()
	{
		return new Version(6, 0);
	}

	/** Sets whether and after how many ms a pending send is cancelled; nothing is pending here. */
	public static void setSendCancelParams(boolean cancel, int timeout)
	{
		IfdsimJournal.record("send cancel " + cancel + " after " + timeout + " ms");
	}

	public static String getInstanceVersionInfo(int instance)
	{
		return "IFDSIM " + VERSION_TEXT;
	}

	public static String getInstanceModuleInfo(int instance)
	{
		return "VOP socket " + System.getProperty("ifdsim.vop.host", "localhost") + ':' + Integer.getInteger("ifdsim.vop.port", 2000);
	}

	/** @return the highest instance number: 0, there is one instance */
	public static int getInstanceCount()
	{
		return 0;
	}

	public static long getInstanceProcessId(int instance)
	{
		return STATE.processID();
	}

	public static void deleteCard(int index)
	{
		STATE.deleteCard(index);
	}

	public static Card getPCSCVirtualCard(int index)
	{
		return STATE.getCard(Card.class, index);
	}

	public static Iso14443Card get14443VirtualCard(int index)
	{
		return STATE.getCard(Iso14443Card.class, index);
	}

	public static Iso7816Card get7816VirtualCard(int index)
	{
		return STATE.getCard(Iso7816Card.class, index);
	}

	public static UsbCard getUsbVirtualCard(int index)
	{
		return STATE.getCard(UsbCard.class, index);
	}

	public static SocketCard getSocketVirtualCard(int index)
	{
		return STATE.getCard(SocketCard.class, index);
	}

	public static NetworkCard getNetworkVirtualCard(int index)
	{
		return STATE.getCard(NetworkCard.class, index);
	}

	public static SwpCard getSwpVirtualCard(int index)
	{
		return STATE.getCard(SwpCard.class, index);
	}

	public static OsciCard getOsciVirtualCard(int index)
	{
		return STATE.getCard(OsciCard.class, index);
	}

	/** An SPI card: a plain card here. */
	public static Card getSpiVirtualCard(int index)
	{
		return STATE.getCard(Card.class, index);
	}

	/**
	 * Creates a virtual card on a terminal given by number.
	 *
	 * @return the new card's number
	 */
	public static int createCard(int protocol, String parameters, int terminal, String name, Integer count)
	{
		return STATE.createCard(protocol, terminal, name);
	}

	/**
	 * Creates a virtual card on a terminal given by name ("host::terminal").
	 *
	 * @return the new card's number
	 */
	public static int createCard(int protocol, String parameters, String terminal, String name)
	{
		return STATE.createCard(protocol, 0, name + " on " + terminal);
	}

	/**
	 * The one simulator: its process number, connection and virtual cards.
	 */
	static final class State
	{
		private static long nextProcessID = 1000000000L;

		private final List<Slot> slots = new ArrayList<Slot>();
		private long processID;
		private boolean connected;

		synchronized long startProcess()
		{
			processID = ++nextProcessID;
			IfdsimJournal.record("process " + processID + " started");
			return processID;
		}

		synchronized long connect()
		{
			if (processID == 0)
			{
				startProcess();
			}
			connected = true;
			return processID;
		}

		synchronized boolean connectProcess(long id)
		{
			if (id != processID || id == 0)
			{
				return false;
			}
			connected = true;
			return true;
		}

		synchronized long processID()
		{
			return processID;
		}

		synchronized void disconnect()
		{
			connected = false;
			Card.closeLink();
		}

		synchronized void stopProcess(long id)
		{
			if (id == processID && id != 0)
			{
				IfdsimJournal.record("process " + processID + " stopped");
				disconnect();
				slots.clear();
				processID = 0;
			}
		}

		synchronized int createCard(int protocol, int terminal, String name)
		{
			slots.add(new Slot(protocol, terminal));
			IfdsimJournal.record("card " + (slots.size() - 1) + " created: " + name);
			return slots.size() - 1;
		}

		synchronized <C extends Card> C getCard(Class<C> type, int index)
		{
			if (index < 0)
			{
				throw new IllegalArgumentException("no virtual card " + index);
			}
			while (slots.size() <= index)
			{
				slots.add(new Slot(type == Iso7816Card.class ? Protocols.T1 : 0, 0));
			}
			Slot slot = slots.get(index);
			if (!type.isInstance(slot.card))
			{
				slot.card = newCard(type, index, slot.protocol, slot.terminal);
			}
			return type.cast(slot.card);
		}

		synchronized void deleteCard(int index)
		{
			if (index < 0 || index >= slots.size())
			{
				throw new IllegalArgumentException("no virtual card " + index);
			}
			Slot slot = slots.remove(index);
			if (slot.card != null && slot.card.isActivated())
			{
				slot.card.deactivate();
			}
			for (int i = index; i < slots.size(); i++)
			{
				if (slots.get(i).card != null)
				{
					slots.get(i).card.index = i;
				}
			}
			IfdsimJournal.record("card " + index + " deleted");
		}

		synchronized void deleteCard(Card card)
		{
			for (int i = 0; i < slots.size(); i++)
			{
				if (slots.get(i).card == card)
				{
					deleteCard(i);
					return;
				}
			}
			throw new IllegalArgumentException("virtual card " + card.index + " does not exist");
		}

		synchronized void deleteAll()
		{
			while (!slots.isEmpty())
			{
				deleteCard(slots.size() - 1);
			}
		}

		private static Card newCard(Class<? extends Card> type, int index, int protocol, int terminal)
		{
			if (type == Iso7816Card.class)
			{
				return new Iso7816Card(index, protocol, terminal);
			}
			if (type == Iso14443Card.class)
			{
				return new Iso14443Card(index, protocol, terminal);
			}
			if (type == UsbCard.class)
			{
				return new UsbCard(index, protocol, terminal);
			}
			if (type == SwpCard.class)
			{
				return new SwpCard(index, protocol, terminal);
			}
			if (type == SocketCard.class)
			{
				return new SocketCard(index, protocol, terminal);
			}
			if (type == NetworkCard.class)
			{
				return new NetworkCard(index, protocol, terminal);
			}
			if (type == OsciCard.class)
			{
				return new OsciCard(index, protocol, terminal);
			}
			return new Card(index, protocol, terminal);
		}
	}

	/** A place in the simulator's card list. */
	private static final class Slot
	{
		final int protocol;
		final int terminal;
		Card card;

		Slot(int protocol, int terminal)
		{
			this.protocol = protocol;
			this.terminal = terminal;
		}
	}
}
