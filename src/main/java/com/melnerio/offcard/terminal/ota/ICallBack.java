package com.melnerio.offcard.terminal.ota;

import com.melnerio.offcard.util.Bytes;

/**
 * Cache of data received asynchronously (OTA communication).
 */
public interface ICallBack
{
	public boolean add(Bytes data);

	/**
	 * @return the oldest entry, or null when empty.
	 */
	public Bytes remove();

	public Bytes[] toArray();

	public Bytes[] toArrayAndClear();

	public void clear();
}
