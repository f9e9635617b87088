/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

/**
 * A terminal that the registry polls for card insertion and removal.
 */
public interface Pollable
{
	void poll() throws CardTerminalException;
}
