package com.melnerio.offcard.util;

/**
 * Formats bytes as text.
 */
public interface IBytesFormatter
{
	public String format(Bytes bytes);
}
