package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.StringProperties;

/**
 * Secure PIN entry on a reader with a pin pad.
 */
public interface ISpeController
{
	/**
	 * @return the reader's secure PIN entry features and properties.
	 */
	public StringProperties getSpeProperties() throws TerminalException;

	/**
	 * Lets the user enter the old and new PIN on the reader and sends the command to the card.
	 */
	public ResponseApdu modifyPin(SpeModificationParameters parameters) throws TerminalException;

	/**
	 * Lets the user enter the PIN on the reader and sends the command to the card.
	 */
	public ResponseApdu verifyPin(SpeVerificationParameters parameters) throws TerminalException;
}
