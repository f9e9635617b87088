package com.melnerio.offcard.trex.core;

/**
 * A closeable resource.
 */
public interface Closeable {

	/**
	 * Closes the resource.
	 * 
	 * @throws Exception
	 *             Failed to close resource.
	 */
	void close() throws Exception;

	/**
	 * Determines whether this resource is closed.
	 * 
	 * @return State of resource.
	 */
	boolean isClosed();

}
