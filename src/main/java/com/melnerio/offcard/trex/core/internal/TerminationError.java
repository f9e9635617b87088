package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * An error is thrown in code points of the thread, which has to be terminated, on using the XTRex-termination methods.
 */
@NotLogged
public final class TerminationError extends RuntimeError {
  /**
   * This is a fixed serialization id; changing it breaks deserializing instances that were
   * serialized before.
   */
  static final long serialVersionUID = -4550060951505690757L;

  /**
   * All constructors pass straight through to RuntimeError.
   */
  public TerminationError() {
    super();
  }

  public TerminationError(String message) {
    super(message);
  }

  public TerminationError(Throwable cause) {
    super(cause);
  }

  public TerminationError(String message, Throwable cause) {
    super(message, cause);
  }

}
