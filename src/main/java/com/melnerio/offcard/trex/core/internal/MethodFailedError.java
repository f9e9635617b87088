package com.melnerio.offcard.trex.core.internal;

/**
 * This error indicates that a method has failed.
 */
public final class MethodFailedError extends RuntimeError {
	static final long serialVersionUID = 8673672017919701774L;

	public MethodFailedError() {
	}

	/**
	 * The failure that made the method fail is kept as the cause.
	 */
	public MethodFailedError(Throwable cause) {
		super(cause);
	}
}
