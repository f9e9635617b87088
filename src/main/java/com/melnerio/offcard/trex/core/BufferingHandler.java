package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.TRexLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Keeps the log records of a test run, so that log handlers attached later receive the records
 * published before they were attached (after that only warnings and errors are kept).
 * <p>
 * It is the first handler of {@link TRexLogger#LOGGER}: when a record arrives and the logger has
 * handlers that have not been served yet, the buffered records are published to them first, then
 * the logger passes the new record on. {@link #replay(Logger)} does the same for the handlers of a
 * logger at once (e.g. a console handler added when the run failed); each handler gets the buffered
 * records only once.
 * </p>
 */
public class BufferingHandler extends Handler
{
	/**
	 * The buffered records.
	 */
	private final List<LogRecord> records = new ArrayList<LogRecord>();

	/**
	 * The handlers that have received the buffered records.
	 */
	private final Set<Handler> served = Collections.newSetFromMap(new IdentityHashMap<Handler, Boolean>());

	@Override
	public synchronized void publish(LogRecord record)
	{
		replay(TRexLogger.LOGGER);
		// Once the log handlers are served, only warnings and errors are kept (for the console
		// TRex adds when the run fails), so a long run does not pile up its records here.
		if (isLoggable(record) && (served.isEmpty() || record.getLevel().intValue() >= Level.WARNING.intValue()))
		{
			records.add(record);
		}
	}

	/**
	 * Publishes the buffered records that meet the logger's level to each handler of the logger that
	 * has not received them yet.
	 * @param logger the logger whose handlers receive the records
	 */
	public synchronized void replay(Logger logger)
	{
		for (Handler handler : logger.getHandlers())
		{
			if (!(handler instanceof BufferingHandler) && served.add(handler))
			{
				for (LogRecord record : records)
				{
					// Records buffered before the threshold was set are passed on only if they meet it.
					if (logger.isLoggable(record.getLevel()))
					{
						handler.publish(record);
					}
				}
			}
		}
	}

	@Override
	public void flush()
	{
	}

	@Override
	public synchronized void close()
	{
		records.clear();
		served.clear();
	}
}
