package com.melnerio.offcard.trex.smartcard.ifdsim;

/** RuntimeException wrapping a cause together with a message. */
public final class InvocationException extends RuntimeException {

	/**
	 * A fixed serialVersionUID keeps the serialized form compatible.
	 */
	static final long serialVersionUID = -4792235435683524437L;


	/** Construct with a message and the causing throwable. */
	InvocationException(String message, Throwable cause) {
		super(message, cause);
	}

}
