package com.melnerio.offcard.trex.smartcard.iso7816;

import java.io.IOException;

/**
 * A transmitter that provides acces to partial commands transmission.
 * 
 */
public interface CommandPartTransmitter {
	/**
	 * Transmits a partial command to the card and return the card's response
	 * 
	 * @param apdu
	 *            the complete APDU session command
	 * @param commandPart
	 *            the data to be transmitted to the card.
	 * @param lastPartOfCommand
	 *            <code>true</code> if this is the last part of the current
	 *            session command. If <code>false</code> , additional parts are
	 *            is expected.
	 * @return the APDU card response for this partial session.
	 * @throws IOException
	 */
	APDUResponse transmitPartial(APDUSession apdu, byte[] commandPart,
            boolean lastPartOfCommand) throws IOException;
}
