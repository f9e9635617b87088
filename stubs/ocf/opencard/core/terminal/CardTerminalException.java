/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

/**
 * A card terminal failed; optionally names the terminal.
 */
public class CardTerminalException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CardTerminalException(String message)
	{
		this(message, null);
	}

	public CardTerminalException(String message, CardTerminal terminal)
	{
		super(terminal == null ? message : message + " (" + terminal.getName() + ")");
	}
}
