package com.melnerio.offcard.xtrex.util.tupel;

/**
 * Implements a tuple with two elements.
 * 
 */
public class Pair<E1, E2> extends Tuple {

	/**
	 * The serialVersionUID.
	 */
	static final long serialVersionUID = 350943415881527785L;

	/**
	 * The first element.
	 */
	public final E1 element1;

	/**
	 * The second element.
	 */
	public final E2 element2;

	/**
	 * Creates a new instance of a pair.
	 * 
	 * @param element1
	 *            The first element.
	 * @param element2
	 *            The second element.
	 */
	public Pair(final E1 element1, final E2 element2) {
		this.element1 = element1;
		this.element2 = element2;
	}

	/**
	 * Returns the number of elements.
	 * 
	 * @return The number of elements.
	 */
	public int numberOfElements() {
		return 2;
	}

	/**
	 * Returns a new tuple. The second element is used unchanged. The value of
	 * the first element is replaced.
	 * 
	 * @param element1
	 *            The new value for the first element.
	 * @return The new tuple with the replaced value.
	 */
	public Pair<E1, E2> replace1(final E1 element1) {
		// The kept element is shared, not copied, and this pair is left unchanged.
		return new Pair<E1, E2>(element1, this.element2);
	}

	/**
	 * Returns a new tuple. The first element is used unchanged. The value of
	 * the second element is replaced.
	 * 
	 * @param element2
	 *            The new value for the second element.
	 * @return The new tuple with the replaced value.
	 */
	public Pair<E1, E2> replace2(final E2 element2) {
		return new Pair<E1, E2>(this.element1, element2);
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

		// The second hash is rotated by 16 bits so that swapped elements rarely collide. Hashes 1
		// and 2 give 0x20001; swapped, they give 0x10002. A null element counts as 0.
		return hash1 ^ (hash2 << 16 | hash2 >>> 16);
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

		// instanceof is false for null, so equals(null) returns false without further checks.
		isEqual = obj instanceof Pair;

		if (isEqual) {
			final Pair<?, ?> other = (Pair<?, ?>) obj;

			// A null element equals only a null element; otherwise the element's own equals
			// decides.
			isEqual = this.element1 != null ? this.element1
					.equals(other.element1) : other.element1 == null;

			isEqual = isEqual
					&& (this.element2 != null ? this.element2
							.equals(other.element2) : other.element2 == null);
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
		// A null element prints as <null>, so it looks the same as the string "<null>". The result
		// has the form {a|<null>}.
		sb.append(this.element1 != null ? this.element1 : "<null>");
		sb.append('|');
		sb.append(this.element2 != null ? this.element2 : "<null>");
		sb.append('}');
		return sb.toString();
	}

}
