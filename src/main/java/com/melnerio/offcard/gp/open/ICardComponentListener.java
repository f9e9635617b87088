package com.melnerio.offcard.gp.open;

/**
 * Listener for changes of the card components in a CardComponentCache.
 */
public interface ICardComponentListener
{
	public void cardComponentChanged(CardComponentEvent event);
}
