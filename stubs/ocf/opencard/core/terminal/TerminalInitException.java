/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

/**
 * A terminal factory could not create or initialise its terminals.
 */
public class TerminalInitException extends CardTerminalException
{
	private static final long serialVersionUID = 1L;

	public TerminalInitException(String message)
	{
		super(message);
	}
}
