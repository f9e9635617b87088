/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

/**
 * Creates card terminals and adds them to a registry. terminalInfo holds the factory's
 * configuration entries.
 */
public interface CardTerminalFactory
{
	void createCardTerminals(CardTerminalRegistry ctr, String[] terminalInfo) throws CardTerminalException, TerminalInitException;

	void open() throws CardTerminalException;

	void close() throws CardTerminalException;
}
