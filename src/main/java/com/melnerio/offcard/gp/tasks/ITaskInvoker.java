package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;

/**
 * Executes tasks.
 */
public interface ITaskInvoker
{
	/**
	 * Executes the task.
	 * @param task the task to be executed.
	 * @throws TerminalException on execution errors.
	 */
	void execute(ITask task) throws TerminalException;
}
