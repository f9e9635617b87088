package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * This error indicates that an interruption has occurred.
 */
@NotLogged
public final class InterruptedError extends RuntimeError {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after recompiling.
	 */
	static final long serialVersionUID = 4848493679623822076L;

	public InterruptedError() {
	}

	public InterruptedError(String message) {
		super(message);
	}
}
