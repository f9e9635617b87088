package com.melnerio.offcard.trex.core.data;

/**
 * A token naming an element that an inserter puts into a container of type {@code T}.
 * @param <T> the type of the container
 */
public interface InsertToken<T>
{
	/**
	 * @return the inserter for this token
	 */
	Object getInserter();
}
