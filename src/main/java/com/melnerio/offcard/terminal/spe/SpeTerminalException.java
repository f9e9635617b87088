package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.terminal.TerminalException;

import java.util.HashMap;
import java.util.Map;

/**
 * This exception is thrown when the SPE call fails. In addition to the standard
 * exception constructors <code>SpeTerminalException</code> holds an error
 * code.
 */
public class SpeTerminalException extends TerminalException {

	/**
	 * Creates an instance with no error info.
	 */
	public SpeTerminalException() {
	}

	/**
	 * Creates an instance with the specified error code.
	 * 
	 * @param errorCode
	 *            Error code set by SPE
	 */
	public SpeTerminalException(int errorCode) {
		// A code that is not in ErrorCodes gives a null message. Boxing the code makes the lookup
		// match the keys by value.
		super((String) ErrorCodes.get(new Integer(errorCode)));
		_errorCode = errorCode;
	}

	/**
	 * Creates an instance with the specified error code and message.
	 * 
	 * @param errorCode
	 *            error code set by SPE
	 * @param message
	 *            error message
	 */
	public SpeTerminalException(int errorCode, String message) {
		super(message);
		_errorCode = errorCode;
	}

	/**
	 * Creates an instance with the specified error message.
	 * 
	 * @param message
	 *            error message
	 */
	public SpeTerminalException(String message) {
		super(message);
	}

	/**
	 * Creates an instance with the specified error message and cause.
	 * 
	 * @param message
	 *            error message
	 * @param cause
	 *            root cause
	 */
	public SpeTerminalException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates an instance with the specified cause.
	 * 
	 * @param cause
	 *            root cause
	 */
	public SpeTerminalException(Exception cause) {
		// A null cause gives an empty message instead of a NullPointerException.
		super(cause == null ? "" : cause.toString(), cause);
	}

	/**
	 * Returns the SPE specific error code.
	 * 
	 * @return error code set by the SPE call
	 */
	public int getSpeErrorCode() {
		return _errorCode;
	}

	private static final long serialVersionUID = 8741308784176854588L;
	/**
	 * Constructors that take no code leave the code at Unknown (-1).
	 */
	private int _errorCode = Unknown;
	/**
	 * These local codes are negative, so they never clash with the positive codes registered
	 * below.
	 */
	public final static int Unknown = -1;
	public static final int UnsupportedOperation = -2;
	

 /**
   * Maps SPE error codes to their error descriptions.
   */
	public static final Map ErrorCodes = new HashMap();

	/**
	 * Static constants for error codes, initialized below
	 */
	public static final int NewPinConfirmationError;
	/**
	 * These are assigned in the static block, not at declaration, so they are not compile-time
	 * constants.
	 */
	public static final int ParameterError;
	public static final int PinLengthError;
	public static final int Cancelled;
	public static final int Timeout;

	/* Initialization of error description Map */
	static {
		// Static initializers run in textual order. ErrorCodes must be declared above this block,
		// otherwise put would hit a null map. The public map can also be changed by any caller.
		Cancelled = 0x6401;
         ErrorCodes.put(new Integer(Cancelled), "SPE operation cancelled by the cancel button");
		 
		NewPinConfirmationError = 0x6402;
         ErrorCodes.put(new Integer(NewPinConfirmationError), "Confirmation of the new PIN failed");
		 
		ParameterError = 0x6b80; 
         ErrorCodes.put(new Integer(ParameterError), "Invalid parameter in SPE command");
		
		PinLengthError = 0x6403;
         ErrorCodes.put(new Integer(PinLengthError), "Entered PIN too short or too long");
		 
		Timeout = 0x6400;
         ErrorCodes.put(new Integer(Timeout), "SPE operation timed out");		
		
	};


}
