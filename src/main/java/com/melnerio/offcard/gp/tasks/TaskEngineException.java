/*
 * Unchecked exception for task engine failures; each constructor hands its message and cause to
 * RuntimeException, and the cause-only form uses the cause's text as the message.
 */
package com.melnerio.offcard.gp.tasks;

/**
 * Specific exception for task engine
 */
public class TaskEngineException extends java.lang.RuntimeException {

  private static final long serialVersionUID = 5021802343401621716L;

  //#region ctors
  /**
   * Constructor.
   */
  public TaskEngineException ()
  {
  }

  /**
   * Constructor.
   */
  public TaskEngineException
  (
    String message
  )
  {
    super (message);
  }

  /**
   * Constructor.
   */
  public TaskEngineException
  (
    String message,
    Throwable cause
  )
  {
    super (message,cause);
  }

  /**
   * Constructor.
   */
  public TaskEngineException
  (
    Exception cause
  )
  {
    // A null cause gives an empty message instead of failing on the toString call.
    super (cause == null ? "" : cause.toString(),cause);
  }
  //#endregion
}
