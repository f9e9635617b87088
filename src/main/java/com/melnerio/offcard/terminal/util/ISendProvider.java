package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;

/**
 * A sender that hands its sends to a pipeline of send handlers.
 */
public interface ISendProvider extends ISender
{
	/**
	 * Sets the next handler of the pipeline; null detaches the current one.
	 */
	public void acceptSendHandler(ISendHandler handler);
}
