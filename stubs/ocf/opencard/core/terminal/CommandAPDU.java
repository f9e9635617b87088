/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

/**
 * A command APDU as a byte buffer.
 */
public class CommandAPDU
{
	private final byte[] apdu;

	public CommandAPDU(byte[] apdu)
	{
		this.apdu = apdu.clone();
	}

	public byte[] getBytes()
	{
		return apdu.clone();
	}
}
