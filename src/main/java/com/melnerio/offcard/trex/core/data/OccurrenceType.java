package com.melnerio.offcard.trex.core.data;

/**
 * How often an element may occur (see {@link Occurrence}).
 */
public enum OccurrenceType
{
	ONCE,
	MANY
}
