package com.melnerio.offcard.xtrex.util.tupel;

import java.io.Serializable;

/**
 * Super-class of all tuple classes.
 * 
 */
public abstract class Tuple implements Cloneable, Serializable {

	/**
	 * Constructs a tuple.
	 */
	protected Tuple() {
		super();
	}

	/**
	 * Returns the number of elements.
	 * 
	 * @return The number of elements.
	 */
	public abstract int numberOfElements();

	/**
	 * Returns a clone of the tuple.
	 * 
	 * @return The clone of the tuple.
	 */
	@Override
	public Tuple clone() {
		Tuple result = this;
		try {
			// This is a shallow copy, so the elements are shared with the original. If cloning
			// failed, this instance itself is returned.
			result = (Tuple) super.clone();
		} catch (final CloneNotSupportedException cnsx) {
			// DO NOTHING
		}
		return result;
	}

}
