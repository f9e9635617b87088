package com.melnerio.offcard.trex.core;

/**
 * The result of a test step.
 * A step that fails throws or logs an error instead of returning.
 */
public enum Result
{
	OK
}
