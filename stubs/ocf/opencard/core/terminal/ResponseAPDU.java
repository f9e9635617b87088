/*
 * Stand-in for the OpenCard Framework host (opencard.core.terminal): only the members the tree's
 * OCF plug-in (terminal/opencard) uses, written from its callers. Not the OpenCard Framework itself.
 */
package opencard.core.terminal;

/**
 * A response APDU: data followed by SW1 SW2.
 */
public class ResponseAPDU
{
	private final byte[] apdu;

	public ResponseAPDU(byte[] apdu)
	{
		this.apdu = apdu.clone();
	}

	public byte[] getBytes()
	{
		return apdu.clone();
	}
}
