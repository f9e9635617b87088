/*
 * Stand-in for the OpenCard Framework host (opencard.opt.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.opt.terminal;

import opencard.core.terminal.CardTerminalException;

/**
 * A terminal that takes commands for the reader itself (not for the card).
 */
public interface TerminalCommand
{
	byte[] sendTerminalCommand(byte[] cmd) throws CardTerminalException;
}
