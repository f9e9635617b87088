package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.NotLogged;

/** Thrown, if an uncaught <code>Throwable</code> is thrown inside a new thread. */
@NotLogged
public class ThreadError extends RuntimeError {

  /**
   * This is a fixed serialization id; changing it breaks deserializing instances that were
   * serialized before.
   */
  static final long serialVersionUID = -7739135826983477052L;

  /** thread which terminated with an uncaught <code>Throwable</code> */
  private final Thread terminated;

  public ThreadError(Thread thread, Throwable cause) {
    // The message uses the thread name and the cause's simple class name, so a null thread or
    // cause throws NullPointerException.
    super("thread \"" + thread.getName() + "\" terminated with uncaught " + cause.getClass().getSimpleName(), cause);
    this.terminated = thread;
  }

  public Thread getThread() {
    return terminated;
  }

}
