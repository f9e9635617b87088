package com.melnerio.offcard.gp.tasks;

/**
 * Is notified upon all changes of a {@link TaskLog}.
 */
public interface ITaskLogListener
{
	/**
	 * An APDU was added to the last task of the log.
	 */
	void apduAdded(ApduLogElement apdu);

	/**
	 * The whole log changed (e.g. it was cleared or loaded).
	 */
	void modelChanged();

	/**
	 * A task was added to the log.
	 */
	void taskAdded(TaskLogElement task);

	/**
	 * A task was removed from the log.
	 */
	void taskRemoved(TaskLogElement task);

	/**
	 * A task of the log got its result or error.
	 */
	void taskUpdated(TaskLogElement task);
}
