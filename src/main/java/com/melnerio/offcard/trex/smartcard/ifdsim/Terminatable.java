package com.melnerio.offcard.trex.smartcard.ifdsim;

/**
 * A worker bound to a virtual card (such as an HCI receiver thread) that must be stopped before
 * its card is deleted. Registered with the terminal that owns the card.
 */
public interface Terminatable
{
	/**
	 * Stops the worker; returns once it no longer uses the card.
	 */
	void terminate();
}
