package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Bytes;

/**
 * Parameters for the secure entry of the PIN through the SPE command. The
 * information entered by the user is formatted as described in the
 * <code>ISpePinFormat</code> object.
 */
public class SpeVerificationParameters extends SpeParameters {
	/**
	 * Creates an instance initialized with the specified values.
	 * 
	 * @param command
	 *            the data parts of the PIN verify APDU
	 * @param pinFormat
	 *            specifies the format of the plain PIN block, which describes
	 *            how the PIN entered through the keyboard should be formatted
	 *            and sent to the SC or HSM
	 * @param minDigits
	 *            minimum number of digits the user has to enter
	 * @param maxDigits
	 *            maximum number of digits the user can enter
	 */
	public SpeVerificationParameters(Bytes command, ISpePinFormat pinFormat, int minDigits,
			int maxDigits) {
		// This adds nothing to SpeParameters. It has the same null checks and the same defaults:
		// 15-second timeouts, Enter-key validation, and no message parameters or listener.
		super(command, pinFormat, minDigits, maxDigits);
	}
}
