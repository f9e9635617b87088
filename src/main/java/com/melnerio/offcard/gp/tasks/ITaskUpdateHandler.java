package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.util.ICapFile;

/**
 * Visitor handed through task files, macro files, macros and tasks by acceptUpdateHandler; it
 * collects the files a task sequence refers to.
 */
public interface ITaskUpdateHandler
{
	/**
	 * Called by a task file.
	 */
	void setTaskFile(TaskFile taskFile);

	/**
	 * Called by a macro file.
	 */
	void setMacroFile(MacroFile macroFile);

	/**
	 * Called by a task that refers to a CAP file.
	 */
	void addCapFile(ICapFile capFile);
}
