package com.melnerio.offcard.trex.core.logging;

import java.util.logging.Level;

/**
 * The kinds of events a {@link TRexLogRecord} reports.
 * The first five are the message levels, in ascending order. The other events pass the
 * default threshold (INFO); the log handlers decide which of them they show.
 */
public enum LogEvent
{
	DEBUG(Level.FINE),
	CONFIG(Level.CONFIG),
	INFO(Level.INFO),
	WARNING(Level.WARNING),
	ERROR(Level.SEVERE),
	INVOKE(Level.INFO),
	RETURN(Level.INFO),
	THROW(Level.INFO),
	TIMING(Level.INFO),
	STATE_CHANGE(Level.INFO),
	TIMEOUT(Level.WARNING),
	SEQUENCE_NUMBER(Level.INFO),
	UNKNOWN(Level.INFO);

	private final Level level;

	private LogEvent(Level level)
	{
		this.level = level;
	}

	/**
	 * @return the logging level of records of this event
	 */
	public Level getLevel()
	{
		return level;
	}
}
