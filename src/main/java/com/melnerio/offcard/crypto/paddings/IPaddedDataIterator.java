package com.melnerio.offcard.crypto.paddings;

import java.util.NoSuchElementException;

import com.melnerio.offcard.util.Bytes;

/**
 * Iterates over the blocks of padded data.
 */
public interface IPaddedDataIterator
{
	/**
	 * @return the padding the cipher engine applies itself (e.g. "NoPadding").
	 */
	public String getEnginePadding();

	/**
	 * @return the padding specifier the iterator was created for.
	 */
	public String getPadding();

	public boolean hasNext();

	/**
	 * Splits the data into padded blocks of the given size and starts the iteration.
	 */
	public void init(Bytes data, int blockSize);

	/**
	 * @return the next block.
	 */
	public Bytes next() throws NoSuchElementException;
}
