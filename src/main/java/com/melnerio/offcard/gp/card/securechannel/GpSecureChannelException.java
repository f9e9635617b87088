/*
 * Signals secure channel failures as a TerminalException, so any handler for terminal errors also
 * catches them; each constructor hands its message and cause to the superclass.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.terminal.TerminalException;

public class GpSecureChannelException extends TerminalException {

    private static final long serialVersionUID = 8552281198270273300L;

    public GpSecureChannelException() {
	super();
    }

    public GpSecureChannelException(final String message) {
	super(message);
    }

    public GpSecureChannelException(final String message, final Throwable cause) {
	super(message, cause);
    }

    /**
     * A null cause gives an empty message instead of null; otherwise the message is the cause's
     * toString.
     */
    public GpSecureChannelException(final Exception cause) {
	super(cause == null ? "" : cause.toString(), cause);
    }

}
