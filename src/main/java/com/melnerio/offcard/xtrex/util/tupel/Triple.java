package com.melnerio.offcard.xtrex.util.tupel;

/**
 * Implements a tuple with three elements.
 * 
 */
public class Triple<E1, E2, E3> extends Tuple {

	/**
	 * The serialVersionUID.
	 */
	static final long serialVersionUID = -3060127377513028112L;

	/**
	 * The first element.
	 */
	public final E1 element1;

	/**
	 * The second element.
	 */
	public final E2 element2;

	/**
	 * The third element.
	 */
	public final E3 element3;

	/**
	 * Creates a new instance of a triple.
	 * 
	 * @param element1
	 *            The first element.
	 * @param element2
	 *            The second element.
	 * @param element3
	 *            The third element.
	 */
	public Triple(final E1 element1, final E2 element2, final E3 element3) {
		this.element1 = element1;
		this.element2 = element2;
		this.element3 = element3;
	}

	/**
	 * Returns the number of elements.
	 * 
	 * @return The number of elements.
	 */
	public int numberOfElements() {
		// Must match the number of element fields.
		return 3;
	}

	/**
	 * Returns a new tuple. The second and third elements are used unchanged.
	 * The value of the first element is replaced.
	 * 
	 * @param element1
	 *            The new value for the first element.
	 * @return The new tuple with the replaced value.
	 */
	public Triple<E1, E2, E3> replace1(final E1 element1) {
		// Returns a new instance. This one is unchanged and the other two elements are shared
		// references.
		return new Triple<E1, E2, E3>(element1, this.element2, this.element3);
	}

	/**
	 * Returns a new tuple. The first and third elements are used unchanged. The
	 * value of the second element is replaced.
	 * 
	 * @param element2
	 *            The new value for the second element.
	 * @return The new tuple with the replaced value.
	 */
	public Triple<E1, E2, E3> replace2(final E2 element2) {
		return new Triple<E1, E2, E3>(this.element1, element2, this.element3);
	}

	/**
	 * Returns a new tuple. The first and second elements are used unchanged.
	 * The value of the third element is replaced.
	 * 
	 * @param element3
	 *            The new value for the third element.
	 * @return The new tuple with the replaced value.
	 */
	public Triple<E1, E2, E3> replace3(final E3 element3) {
		return new Triple<E1, E2, E3>(this.element1, this.element2, element3);
	}

	/**
	 * Returns a hash code for this instance.
	 * 
	 * @return A hash code for this instance.
	 */
	@Override
	public int hashCode() {
		final int hash1 = this.element1 != null ? this.element1.hashCode() : 0;

		final int hash2 = this.element2 != null ? this.element2.hashCode() : 0;

		final int hash3 = this.element3 != null ? this.element3.hashCode() : 0;

		// Each hash is rotated by a different amount (0, 11 and 21 bits), so the same values in
		// another order usually give another hash. With every element hash equal to 1, the result
		// is 0x00200801. Null elements count as 0.
		return hash1 ^ (hash2 << 11 | hash2 >>> 21)
				^ (hash3 << 21 | hash3 >>> 11);
	}

	/**
	 * Checks is this object is equal to the other object.
	 * 
	 * @param obj
	 *            The other object.
	 * @return true if both objects have the same element values, otherwise
	 *         false.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(final Object obj) {
		boolean isEqual;

		// instanceof is false for null, so equals(null) returns false.
		isEqual = obj instanceof Triple;

		if (isEqual) {
			final Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;

			// A null element matches only a null element; otherwise the element's own equals
			// decides.
			isEqual = this.element1 != null ? this.element1
					.equals(other.element1) : other.element1 == null;

			// Once two elements differ, && skips the remaining equals calls.
			isEqual = isEqual
					&& (this.element2 != null ? this.element2
							.equals(other.element2) : other.element2 == null);

			isEqual = isEqual
					&& (this.element3 != null ? this.element3
							.equals(other.element3) : other.element3 == null);
		}

		return isEqual;
	}

	/**
	 * Returns the string representation of the tuple.
	 * 
	 * @return A string representation of the tuple.
	 */
	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append('{');
		// Null elements print as <null>; the output has the form {a|b|c}.
		sb.append(this.element1 != null ? this.element1 : "<null>");
		sb.append('|');
		sb.append(this.element2 != null ? this.element2 : "<null>");
		sb.append('|');
		sb.append(this.element3 != null ? this.element3 : "<null>");
		sb.append('}');
		return sb.toString();
	}

}
