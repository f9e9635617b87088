package com.melnerio.offcard.terminal.spe;

/**
 * Indexes of SPE messages to be shown during the PIN entry dialog. The text
 * messages displayed on the terminal's display are proprietary. Check the
 * documentation of your particular terminal device for detailed information.
 */
public class SpeMessageParameters {

	/**
	 * Creates an instance of <code>SpeMessageParameters</code>. After creation
	 * the language identifier equals 0 and no specific messages are shown.
	 */
	public SpeMessageParameters() {
		// The language identifier keeps the int default of 0. An empty array is used instead of
		// null, so getMessageIndexes never returns null.
		_messageIndexes = new int[0];
	}

	/**
	 * Creates an instance of <code>SpeMessageParameters</code> with the
	 * specified values. If no messageIndexes are provided, no message is
	 * displayed.
	 * 
	 * @param languageId
	 *            language identifier
	 * @param messageIndexes
	 *            index(es) of the message to be displayed during the PIN
	 *            verification phase
	 */
	public SpeMessageParameters(int languageId, int[] messageIndexes) {
		_languageId = languageId;
		// A null argument becomes an empty array, meaning no message. A non-null array is stored
		// by reference, so later changes by the caller show through the getter.
		_messageIndexes = messageIndexes != null ? messageIndexes : new int[0];
	}


	/**
	 * Returns the language identifier.
	 * 
	 * @return language identifier
	 */
	public int getLanguageId() {
		return _languageId;
	}

	/**
	 * Returns the index(es) of the message(s) displayed during the PIN
	 * verification phase.
	 * 
	 * @return index(es) of the message(s)
	 */
	public int[] getMessageIndexes() {
		return _messageIndexes;
	}

	/**
	 * Sets the language identifier for the text informations displayed on the
	 * device's display.
	 * 
	 * @param languageId
	 *            language identifier
	 */
	public void setLanguageId(int languageId) {
		_languageId = languageId;
	}

	/**
	 * Sets the indexes of the texts to be displayed during the PIN
	 * verification phase. If no indexes are provided, no message is displayed.
	 * 
	 * @param messageIndexes
	 *            index(es) of the message(s) to be displayed during the PIN
	 *            verification phase
	 */
	public void setMessageIndexes(int[] messageIndexes) {
		// This follows the same null rule as the constructor, keeping the field non-null after
		// every call.
		_messageIndexes = messageIndexes != null ? messageIndexes : new int[0];
	}


	private int _languageId;
	private int[] _messageIndexes;
}
