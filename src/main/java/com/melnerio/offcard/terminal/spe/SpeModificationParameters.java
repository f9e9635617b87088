package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Bytes;

/**
 * Parameters for the secure entry of the old and new PIN, including entering
 * and confirming new PIN values. It is used when prompting the user to change
 * the PIN for a smart card or terminal. Information entered by the user is
 * formatted as described in the <code>ISpePinFormat</code> object.
 * <p>
 * The insertion positions of the old and new PIN within the command can be
 * specified using the set/get methods.
 */
public class SpeModificationParameters extends SpeParameters {

	/**
	 * Creates an instance initialized with the specified values. Attributes
	 * confirmNew and requestOld will be set to <i>true</i>.
	 * 
	 * @param command
	 *            specifies the structure of the PIN modify APDU
	 * @param insertionPositionOld
	 *            offset in the PIN modify command at which the old PIN
	 *            should be inserted
	 * @param insertionPositionNew
	 *            offset in the PIN modify command at which the new PIN
	 *            should be inserted
	 * @param format
	 *            specifies the format of the plain PIN block and describes how
	 *            the PIN entered through the keyboard should be formatted and
	 *            sent to the SC or HSM
	 * @param minDigits
	 *            minimum number of digits the user must enter
	 * @param maxDigits
	 *            maximum number of digits the user must enter
	 */
	public SpeModificationParameters(Bytes command, int insertionPositionOld,
			int insertionPositionNew, ISpePinFormat format, int minDigits, 
			int maxDigits) {
		// The superclass checks the command and format, sets both timeouts to 15 seconds and sets
		// the validation condition to the Enter key.
		super(command, format, minDigits, maxDigits);
		// Neither offset is checked against the length of the command bytes. Both are stored as
		// given.
		_insertionPositionOld = insertionPositionOld;
		_insertionPositionNew = insertionPositionNew;
		// By default the old PIN is requested first and the new PIN is entered twice. Either
		// setting can be switched off later through its setter.
		_confirmNew = true;
		_requestOld = true;
	}

	/**
	 * Returns the offset in the PIN modify command at which the old PIN should
	 * be inserted.
	 * 
	 * @return insertion position of current PIN entry
	 */
	public int getInsertionPositionOld() {
		return _insertionPositionOld;
	}

	/**
	 * Returns the offset in the PIN modify command at which the new PIN should
	 * be inserted.
	 * 
	 * @return insertion position of new PIN entry
	 */
	public int getInsertionPositionNew() {
		return _insertionPositionNew;
	}

	/**
	 * Returns whether the new PIN will be entered twice for confirmation.
	 * 
	 * @return <i>true</i> if the new PIN will be entered twice
	 */
	public boolean getConfirmNew() {
		return _confirmNew;
	}

	/**
	 * Returns whether the old PIN will be asked before the new.
	 * 
	 * @return <i>true</i> if old should be asked before new PIN
	 */
	public boolean getRequestOld() {
		return _requestOld;
	}

	/**
	 * Sets the offset in the PIN modify command at which the old PIN should be
	 * inserted.
	 * 
	 * @param insertionPositionOld
	 *            the offset in the APDU to insert the old PIN
	 */
	public void setInsertionPositionOld(int insertionPositionOld) {
		// The value is not checked against the command length or against the offset of the new
		// PIN.
		_insertionPositionOld = insertionPositionOld;
	}

	/**
	 * Set the offset in the PIN modify command at which the new PIN should be
	 * inserted.
	 * 
	 * @param insertionPositionNew
	 *            the offset in the APDU to insert the new PIN
	 */
	public void setInsertionPositionNew(int insertionPositionNew) {
		_insertionPositionNew = insertionPositionNew;
	}

	/**
	 * Defines whether the new PIN value should be entered twice for
	 * confirmation.
	 * 
	 * @param confirm
	 *            set to <i>true</i> to ask the user for the new PIN twice
	 */
	public void setConfirmNew(boolean confirm) {
		// Any combination of the two flags is accepted. No check ties them to each other or to the
		// offsets.
		_confirmNew = confirm;
	}

	/**
	 * Defines whether the old PIN will be demanded before prompting for the new. 
	 * 
	 * @param request <i>true</i> to request the old PIN before the new
	 */
	public void setRequestOld(boolean request){
		_requestOld = request;	
	}


	/**
	 * The fields are protected, so subclasses can change them directly without going through the
	 * setters.
	 */
	protected int _insertionPositionOld;
	protected int _insertionPositionNew;

	protected boolean _confirmNew;
	protected boolean _requestOld;

}
