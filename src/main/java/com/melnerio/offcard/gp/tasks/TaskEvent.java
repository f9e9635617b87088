/*
 * Holds a task together with a card applet proxy and an optional exception; each is set only by a
 * constructor and read back through a getter.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.open.CardAppletProxy;

public class TaskEvent {

//#region ctors
	public TaskEvent
	(
	  ITask task,
	  CardAppletProxy selectedCardApplet
	)
	{
	  // The exception is not set here, so getException returns null for events built with this
	  // constructor.
	  _task = task;
	  _selectedCardApplet = selectedCardApplet;
	}

	public TaskEvent
		(
			ITask task,
			CardAppletProxy selectedCardApplet,
			Exception exception
		)
	{
		_task = task;
		_selectedCardApplet = selectedCardApplet;
		_exception = exception;
	}
//#endregion

	private ITask _task;
	private CardAppletProxy _selectedCardApplet;
	private Exception _exception;
//#region properties
	public ITask getTask
	(
	)
	{
	  return _task;
	}

	public CardAppletProxy getSelectedCardApplet
	(
	)
	{
		return _selectedCardApplet;
	}

	public Exception getException
	(
	)
	{
		return _exception;
	}
//#endregion
}
