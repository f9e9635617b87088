package com.melnerio.offcard.trex.core.logging;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A log handler that receives the {@link TRexLogRecord}s of a test run.
 */
public abstract class TRexHandler extends Handler
{
	/**
	 * The thread the handler was created in: the thread of the test run.
	 */
	private final Thread mainThread = Thread.currentThread();

	/**
	 * Publishes a record of the test run.
	 * @param record the record
	 */
	public abstract void publish(TRexLogRecord record);

	/**
	 * Passes TRex records on to {@link #publish(TRexLogRecord)}; other records are ignored.
	 * @param record the record
	 */
	@Override
	public void publish(LogRecord record)
	{
		if (record instanceof TRexLogRecord && isLoggable(record))
		{
			publish((TRexLogRecord)record);
		}
	}

	/**
	 * @return the context of the current test run
	 */
	protected TestContext getTestContext()
	{
		return TRex.getCurrentTestRun().getContext();
	}

	/**
	 * @return the configuration of the current test run
	 */
	protected Configuration getConfiguration()
	{
		return TRex.getCurrentTestRun().getConfiguration();
	}

	/**
	 * @return {@code true} if called from the thread that runs the tests
	 */
	protected boolean inMainThread()
	{
		return Thread.currentThread() == mainThread;
	}
}
