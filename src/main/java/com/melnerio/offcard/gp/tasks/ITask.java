package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.IXmlNsSerializable;

/**
 * Serializable task element interface.
 */
public interface ITask extends IXmlNsSerializable
{
	/**
	 * Executes the task.
	 * @param engine Specifies the current task engine. The task may access the selected
	 * card info and the selected card applet.
	 * @throws TerminalException on execution errors.
	 */
	void execute(ITaskEngine engine) throws TerminalException;

	/**
	 * Hands the update handler the files the task refers to.
	 */
	void acceptUpdateHandler(ITaskUpdateHandler handler);

	/**
	 * @return the task's name.
	 */
	String getName();

	/**
	 * Sets the task's name.
	 */
	void setName(String name);

	/**
	 * @param result true for the task's result, false for the task's info.
	 * @return the task's info or result text.
	 */
	String toString(boolean result);

	/**
	 * @param result true for the task's result, false for the task's info.
	 * @param format the format of the text, or null.
	 * @return the task's info or result text.
	 */
	String toString(boolean result, ITaskFormat format);

	/**
	 * Adds the source code performing the task to the code generation context.
	 */
	void toSourceCode(ITaskCodeGenerationContext context);
}
