package com.melnerio.offcard.trex.core;

/**
 * An object that writes messages to the TRex log.
 */
public interface Loggable
{
	void logError(String message);

	void logWarning(String message);

	void logInfo(String message);

	void logDebug(String message);
}
