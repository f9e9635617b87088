package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;

/**
 * One element of a send pipeline: handles the sends of its provider, or passes them on to the
 * next handler while that one is active.
 */
public interface ISendHandler extends ISender
{
	/**
	 * Sets the next handler of the pipeline; null detaches the current one.
	 */
	public void acceptSendHandler(ISendHandler handler);

	public void disable();

	public void enable();

	/**
	 * @return the provider this handler sends through.
	 */
	public ISendProvider getSendProvider();

	/**
	 * @return true while sends may be redirected to this handler.
	 */
	public boolean isActive();

	public boolean isEnabled();

	public void setSendProvider(ISendProvider sendProvider);
}
