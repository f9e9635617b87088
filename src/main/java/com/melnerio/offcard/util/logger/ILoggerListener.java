package com.melnerio.offcard.util.logger;

import java.util.EventListener;

/**
 * Receives the messages of a Logger.
 */
public interface ILoggerListener extends EventListener
{
	public void messageCalled(LoggerEvent event);
}
