package com.melnerio.offcard.gp.tasks;

/**
 * Receives the execution events of the tasks a task engine runs.
 */
public interface ITaskListener
{
	/**
	 * Called before a task is executed.
	 * @param event the task and the card applet selected at the time.
	 */
	void taskExecuting(TaskEvent event);

	/**
	 * Called after a task was executed successfully.
	 * @param event the task and the card applet selected at the time.
	 */
	void taskExecuted(TaskEvent event);

	/**
	 * Called when a task failed.
	 * @param event the task, the card applet selected at the time and the exception.
	 */
	void taskFailed(TaskEvent event);
}
