/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

/**
 * A card reader with one or more slots. Plug-ins implement the abstract members; the host calls
 * the public ones (sendAPDU, reset) which hand on to the internal hooks.
 */
public abstract class CardTerminal
{
	private final String name;
	private final String type;
	private int slots;

	/**
	 * @param address the reader's address; not kept, nothing asks for it
	 */
	protected CardTerminal(String name, String type, String address)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	protected void addSlots(int count)
	{
		slots += count;
	}

	/** Raised by a plug-in when it sees a card come in; this stand-in has no event listeners. */
	protected void cardInserted(int slot)
	{
	}

	/** Raised by a plug-in when it sees a card go; this stand-in has no event listeners. */
	protected void cardRemoved(int slot)
	{
	}

	public abstract void open() throws CardTerminalException;

	public abstract void close() throws CardTerminalException;

	public abstract boolean isCardPresent(int slot) throws CardTerminalException;

	public abstract CardID getCardID(int slot) throws CardTerminalException;

	protected abstract CardID internalReset(int slot, int ms) throws CardTerminalException;

	protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU capdu, int ms) throws CardTerminalException;

	/** Resets the card in the slot and returns its new identity. */
	public CardID reset(int slot, int ms) throws CardTerminalException
	{
		checkSlot(slot);
		return internalReset(slot, ms);
	}

	/** Sends a command APDU to the card in the slot; ms is the plug-in's timeout. */
	public ResponseAPDU sendAPDU(int slot, CommandAPDU capdu, int ms) throws CardTerminalException
	{
		checkSlot(slot);
		return internalSendAPDU(slot, capdu, ms);
	}

	private void checkSlot(int slot) throws CardTerminalException
	{
		if (slot < 0 || slot >= slots)
		{
			throw new CardTerminalException("no slot " + slot, this);
		}
	}

	@Override
	public String toString()
	{
		return type + " " + name;
	}
}
