package com.melnerio.offcard.xtrex.util.tupel;

/**
 * Implements a tuple with five elements.
 * 
 */
public class Quintuple<E1, E2, E3, E4, E5> extends Tuple {

	/**
	 * The serialVersionUID.
	 */
	static final long serialVersionUID = -7349323758522448461L;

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
	 * The fourth element.
	 */
	public final E4 element4;

	/**
	 * The fifth element.
	 */
	public final E5 element5;

	/**
	 * Creates a new instance of a quintuple.
	 * 
	 * @param element1
	 *            The first element.
	 * @param element2
	 *            The second element.
	 * @param element3
	 *            The third element.
	 * @param element4
	 *            The fourth element.
	 * @param element5
	 *            The fifth element.
	 */
	public Quintuple(final E1 element1, final E2 element2, final E3 element3,
			final E4 element4, final E5 element5) {
		// Elements are stored as given; null is allowed for any of them.
		this.element1 = element1;
		this.element2 = element2;
		this.element3 = element3;
		this.element4 = element4;
		this.element5 = element5;
	}

	/**
	 * Returns the number of elements.
	 * 
	 * @return The number of elements.
	 */
	public int numberOfElements() {
		// Must match the number of element fields.
		return 5;
	}

	/**
	 * Returns a new tuple. The second, third, fourth and fifth elements are
	 * used unchanged. The value of the first element is replaced.
	 * 
	 * @param element1
	 *            The new value for the first element.
	 * @return The new tuple with the replaced value.
	 */
	public Quintuple<E1, E2, E3, E4, E5> replace1(final E1 element1) {
		// Returns a new instance. This one is unchanged and the other four elements are shared
		// references.
		return new Quintuple<E1, E2, E3, E4, E5>(element1, this.element2,
				this.element3, this.element4, this.element5);
	}

	/**
	 * Returns a new tuple. The first, third, fourth and fifth elements are used
	 * unchanged. The value of the second element is replaced.
	 * 
	 * @param element2
	 *            The new value for the second element.
	 * @return The new tuple with the replaced value.
	 */
	public Quintuple<E1, E2, E3, E4, E5> replace2(final E2 element2) {
		return new Quintuple<E1, E2, E3, E4, E5>(this.element1, element2,
				this.element3, this.element4, this.element5);
	}

	/**
	 * Returns a new tuple. The first, second, fourth and fifth elements are
	 * used unchanged. The value of the third element is replaced.
	 * 
	 * @param element3
	 *            The new value for the third element.
	 * @return The new tuple with the replaced value.
	 */
	public Quintuple<E1, E2, E3, E4, E5> replace3(final E3 element3) {
		return new Quintuple<E1, E2, E3, E4, E5>(this.element1, this.element2,
				element3, this.element4, this.element5);
	}

	/**
	 * Returns a new tuple. The first, second, third and fifth elements are used
	 * unchanged. The value of the fourth element is replaced.
	 * 
	 * @param element4
	 *            The new value for the fourth element.
	 * @return The new tuple with the replaced value.
	 */
	public Quintuple<E1, E2, E3, E4, E5> replace4(final E4 element4) {
		return new Quintuple<E1, E2, E3, E4, E5>(this.element1, this.element2,
				this.element3, element4, this.element5);
	}

	/**
	 * Returns a new tuple. The first, second, third and fourth elements are
	 * used unchanged. The value of the fifth element is replaced.
	 * 
	 * @param element5
	 *            The new value for the fifth element.
	 * @return The new tuple with the replaced value.
	 */
	public Quintuple<E1, E2, E3, E4, E5> replace5(final E5 element5) {
		return new Quintuple<E1, E2, E3, E4, E5>(this.element1, this.element2,
				this.element3, this.element4, element5);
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

		final int hash4 = this.element4 != null ? this.element4.hashCode() : 0;

		final int hash5 = this.element5 != null ? this.element5.hashCode() : 0;

		// Each hash is rotated by its own amount (0, 6, 12, 20 and 26 bits), so the same values in
		// another order usually give another hash. With every element hash equal to 1, the result
		// is 0x04101041. A null element counts as 0, the same as an element whose hash is 0;
		// equals still tells them apart.
		return hash1 ^ (hash2 << 6 | hash2 >>> 26)
				^ (hash3 << 12 | hash3 >>> 20) ^ (hash4 << 20 | hash4 >>> 12)
				^ (hash5 << 26 | hash5 >>> 6);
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
		isEqual = obj instanceof Quintuple;

		if (isEqual) {
			final Quintuple<?, ?, ?, ?, ?> other = (Quintuple<?, ?, ?, ?, ?>) obj;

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

			isEqual = isEqual
					&& (this.element4 != null ? this.element4
							.equals(other.element4) : other.element4 == null);

			isEqual = isEqual
					&& (this.element5 != null ? this.element5
							.equals(other.element5) : other.element5 == null);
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
		// Null elements print as <null>; the output has the form {a|b|c|d|e}.
		sb.append(this.element1 != null ? this.element1 : "<null>");
		sb.append('|');
		sb.append(this.element2 != null ? this.element2 : "<null>");
		sb.append('|');
		sb.append(this.element3 != null ? this.element3 : "<null>");
		sb.append('|');
		sb.append(this.element4 != null ? this.element4 : "<null>");
		sb.append('|');
		sb.append(this.element5 != null ? this.element5 : "<null>");
		sb.append('}');
		return sb.toString();
	}

}
