/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

/**
 * Identifies the card in a terminal slot by its ATR (terminal and slot are not kept).
 */
public class CardID
{
	private final byte[] atr;

	public CardID(CardTerminal terminal, int slot, byte[] atr)
	{
		this.atr = atr.clone();
	}

	public byte[] getATR()
	{
		return atr.clone();
	}
}
