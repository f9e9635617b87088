package com.melnerio.offcard.util;

/**
 * Gives the text that describes a status word.
 */
public interface IResponseMessages
{
	/**
	 * @return the message for the status word, or null if none is known.
	 */
	public String getResponseMessage(int status);
}
