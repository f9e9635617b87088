package com.melnerio.offcard.trex.core.data;

/**
 * Transforms the data units a session sends or receives.
 * Sessions and listeners create transformers by class name (no-argument constructor).
 * @param <D> the type of data units transformed
 */
public interface Transformer<D extends DataUnit> extends Cloneable
{
	/**
	 * @param data the data unit
	 * @return the transformed data unit
	 */
	D transform(D data);

	/**
	 * @return a copy of this transformer
	 */
	public Transformer<D> clone();
}
