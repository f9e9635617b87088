package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

/**
 * The base class for SPE parameter classes. Provides common SPE parameters
 * needed by <code>SpeVerificationParameters</code> and
 * <code>SpeModificationParameters</code>. All common parameters can be set
 * and requested using get/set methods.
 */
abstract public class SpeParameters {

	/**
	 * The values are single bits and can be ORed together. For example, MaxSizeReached |
	 * ValidationKeyPressed = 0x03 ends the entry on either event.
	 */
	public abstract class SpeValidationCondition {
		/**
		 * The PIN entry is accomplished if the number of PIN digits reaches the
		 * maximum number of digits.
		 */
		public static final int MaxSizeReached = 0x01;
		/**
		 * The PIN entry is accomplished when the validation key (Enter) is
		 * pressed by the user.
		 */
		public static final int ValidationKeyPressed = 0x02;
		/**
		 * The validation takes place when the terminal internal timeout
		 * occurs.
		 */
		public static final int TimeoutOccured = 0x04;
	}


	/**
	 * Creates an instance of <code>SpeParameters</code>.
	 * 
	 * @param command
	 *            specifies the parts of the APDU for verification
	 *            and modification of the PIN by an SC or HSM
	 * @param pinFormat
	 *            specifies the format of the plain PIN block
	 * @param minDigits
	 *            minimum digits the user has to enter
	 * @param maxDigits
	 *            maximum of accepted digits
	 */
	protected SpeParameters(Bytes command, ISpePinFormat pinFormat, int minDigits,
			int maxDigits) {
		// The command and format are required. The message parameters and event listener are not
		// required and stay null until they are set.
		Util.assertParameter(command);
		Util.assertParameter(pinFormat);
		_command = command;
		_format = pinFormat;
		_minDigits = minDigits;
		_maxDigits = maxDigits;
		// Both timeouts default to 15 seconds.
		_keyTimeout = 15;
		_speTimeout = 15;
		// By default only the Enter key completes the entry. Reaching the maximum length or a
		// timeout does not complete it unless those bits are added.
		_validationCondition = SpeValidationCondition.ValidationKeyPressed;
	}


	/**
	 * Returns the parts of the (PIN verify/modify) APDU.
	 * 
	 * @return APDU command
	 */
	public Bytes getCommand() {
		return _command;
	}

	/**
	 * Sets the parts of the (PIN verify/modify) APDU.
	 * 
	 * @param command
	 *            specifies the structure of the PIN verify or modification
	 *            APDU for the SC or HSM
	 */
	public void setCommand(Bytes command) {
		// This applies the same rule as the constructor, so the command can never be replaced by
		// null.
		Util.assertParameter(command);
		_command = command;
	}

	/**
	 * Returns the format of the plain PIN block. Defines how the PIN entered by
	 * the user should be formatted and sent to the SC or HSM.
	 * 
	 * @return the PIN format specification
	 */
	public ISpePinFormat getFormat() {
		return _format;
	}

	/**
	 * Sets the format of the plain PIN block. Defines how the PIN entered
	 * through the keyboard should be formatted and sent to the SC or HSM.
	 * 
	 * @param pinFormat
	 *            the PIN format specification
	 */
	public void setFormat(ISpePinFormat pinFormat) {
		// As with the command, the format is checked again whenever it is replaced.
		Util.assertParameter(pinFormat);
		_format = pinFormat;
	}

	/**
	 * Returns the timeout in seconds between two subsequent key presses.
	 * 
	 * @return keyTimeout timeout between key presses in seconds
	 */
	public int getKeyTimeout() {
		return _keyTimeout;
	}

	/**
	 * Sets the timeout in seconds between two subsequent key presses.
	 * 
	 * @param keyTimeout
	 *            timeout between key presses in seconds
	 */
	public void setKeyTimeout(int keyTimeout) {
		// Any int is accepted, including 0 and negative values.
		_keyTimeout = keyTimeout;
	}

	/**
	 * Returns the maximum number of digits the user must enter.
	 * 
	 * @return maxDigits the maximum number of digits the user must enter
	 */
	public int getMaxDigits() {
		return _maxDigits;
	}

	/**
	 * Sets the maximum number of digits the user must enter.
	 * 
	 * @param maxDigits
	 *            maximum number of digits the user must enter
	 */
	public void setMaxDigits(int maxDigits) {
		// No check keeps the maximum at or above the minimum. The two setters can be called in any
		// order.
		_maxDigits = maxDigits;
	}

	/**
	 * Returns references to indexes of messages to display during the PIN
	 * entry process.
	 * 
	 * @return the message parameters
	 */
	public SpeMessageParameters getMessageParameters() {
		// This returns null until setMessageParameters is called, and the setter also accepts
		// null.
		return _msgParams;
	}

	/**
	 * Sets references to indexes of messages to display during the PIN entry
	 * process.
	 * 
	 * @param msgParams
	 *            the message parameters
	 */
	public void setMessageParameters(SpeMessageParameters msgParams) {
		_msgParams = msgParams;
	}

	/**
	 * Returns the minimum number of digits the user must enter.
	 * 
	 * @return minDigits minimum number of digits the user must enter
	 */
	public int getMinDigits() {
		return _minDigits;
	}

	/**
	 * Sets the minimum number of digits the user must enter.
	 * 
	 * @param minDigits
	 *            minimum number of digits the user must enter
	 */
	public void setMinDigits(int minDigits) {
		_minDigits = minDigits;
	}

	/**
	 * Returns the <code>ISpeEventListener</code> object.
	 * 
	 * @return the event listener
	 */
	public ISpeEventListener getSpeEventListener() {
		// This may return null, because the constructor never sets a listener.
		return _speEventListener;
	}

	/**
	 * Sets the <code>ISpeEventListener</code> object.
	 * 
	 * @param speEventListener
	 *            the event listener
	 */
	public void setSpeEventListener(ISpeEventListener speEventListener) {
		_speEventListener = speEventListener;
	}

	/**
	 * Returns the terminal (internal) timeout in seconds.
	 * 
	 * @return speTimeout the terminal (internal) timeout in seconds
	 */
	public int getSpeTimeout() {
		return _speTimeout;
	}

	/**
	 * Sets the terminal (internal) timeout in seconds.
	 * 
	 * @param speTimeout
	 *            the terminal (internal) timeout in seconds
	 */
	public void setSpeTimeout(int speTimeout) {
		_speTimeout = speTimeout;
	}

	/**
	 * Returns the condition describing in which situation the PIN entry is
	 * accomplished. It is a bit mask of
	 * {@link SpeValidationCondition ValidationCondition} values.
	 * 
	 * @return the validation condition mask
	 */
	public int getValidationCondition() {
		return _validationCondition;
	}

	/**
	 * Sets the condition describing in which situation the PIN entry is
	 * accomplished. It is a bit mask of
	 * {@link SpeValidationCondition ValidationCondition} values.
	 * 
	 * @param condition
	 *            the validation condition mask
	 */
	public void setValidationCondition(int condition) {
		// Any int is accepted. Bits other than the three SpeValidationCondition flags are stored
		// unmasked.
		_validationCondition = condition;
	}


	protected Bytes _command;
	protected ISpePinFormat _format;
	protected int _keyTimeout;
	protected int _maxDigits;
	protected SpeMessageParameters _msgParams;
	protected int _minDigits;
	protected int _speTimeout;
	protected ISpeEventListener _speEventListener;

	protected int _validationCondition;
}
