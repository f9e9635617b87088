package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

/**
 * An over-the-air (OTA) session to a card: APDUs sent in secured OTA packets with the keys of an
 * OTA key set.
 */
public interface IOta
{
	public void closeSession();

	/**
	 * @return whether a session is open
	 */
	public boolean isOpen();

	public void openSession(OtaKeySet keySet, OtaParameters parameters, SimTlkParameters tlkParameters)
		throws TerminalException;

	/**
	 * Sends one APDU with the given OTA key values.
	 */
	public Bytes send(Bytes apdu, Bytes cipherKeyValue, Bytes checkKeyValue, Bytes dataEncKeyValue)
		throws TerminalException;

	/**
	 * Sends the APDUs as one batch and returns the last response.
	 */
	public Bytes send(Bytes[] apdus) throws TerminalException;

	/**
	 * @param appendGet whether case 4 commands get their response data by GET RESPONSE
	 */
	public void setCase4Mode(boolean appendGet);
}
