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
}
