package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;

/**
 * Thrown when the execution of a task is canceled (e.g. an authentication strategy gives up).
 */
public class TaskCanceledException extends TerminalException
{
	private static final long serialVersionUID = 1L;

	public TaskCanceledException(String message)
	{
		super(message);
	}
}
