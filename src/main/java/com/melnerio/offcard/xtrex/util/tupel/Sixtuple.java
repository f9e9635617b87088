package com.melnerio.offcard.xtrex.util.tupel;

/**
 * Implements a tuple with six elements.
 * 
 */
public class Sixtuple<E1, E2, E3, E4, E5, E6> extends Tuple {

	/**
	 * The serialVersionUID.
	 */
	static final long serialVersionUID = 6057495322846399264L;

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
	 * The sixth element.
	 */
	public final E6 element6;

	/**
	 * Creates a new instance of a sixtuple.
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
	 * @param element6
	 *            The sixth element.
	 */
	public Sixtuple(final E1 element1, final E2 element2, final E3 element3,
			final E4 element4, final E5 element5, final E6 element6) {
		// Elements are stored as given; null is allowed for any of them.
		this.element1 = element1;
		this.element2 = element2;
		this.element3 = element3;
		this.element4 = element4;
		this.element5 = element5;
		this.element6 = element6;
	}

	/**
	 * Returns the number of elements.
	 * 
	 * @return The number of elements.
	 */
	public int numberOfElements() {
		// Must match the number of element fields.
		return 6;
	}

	/**
	 * Returns a new tuple. The second, third, fourth, fifth and sixth elements
	 * are used unchanged. The value of the first element is replaced.
	 * 
	 * @param element1
	 *            The new value for the first element.
	 * @return The new tuple with the replaced value.
	 */
	public Sixtuple<E1, E2, E3, E4, E5, E6> replace1(final E1 element1) {
		// Returns a new instance. This one is unchanged and the other five elements are shared
		// references.
		return new Sixtuple<E1, E2, E3, E4, E5, E6>(element1, this.element2,
				this.element3, this.element4, this.element5, this.element6);
	}

	/**
	 * Returns a new tuple. The first, third, fourth, fifth and sixth elements
	 * are used unchanged. The value of the second element is replaced.
	 * 
	 * @param element2
	 *            The new value for the second element.
	 * @return The new tuple with the replaced value.
	 */
	public Sixtuple<E1, E2, E3, E4, E5, E6> replace2(final E2 element2) {
		return new Sixtuple<E1, E2, E3, E4, E5, E6>(this.element1, element2,
				this.element3, this.element4, this.element5, this.element6);
	}

	/**
	 * Returns a new tuple. The first, second, fourth, fifth and sixth elements
	 * are used unchanged. The value of the third element is replaced.
	 * 
	 * @param element3
	 *            The new value for the third element.
	 * @return The new tuple with the replaced value.
	 */
	public Sixtuple<E1, E2, E3, E4, E5, E6> replace3(final E3 element3) {
		return new Sixtuple<E1, E2, E3, E4, E5, E6>(this.element1,
				this.element2, element3, this.element4, this.element5,
				this.element6);
	}

	/**
	 * Returns a new tuple. The first, second, third, fifth and sixth elements
	 * are used unchanged. The value of the fourth element is replaced.
	 * 
	 * @param element4
	 *            The new value for the fourth element.
	 * @return The new tuple with the replaced value.
	 */
	public Sixtuple<E1, E2, E3, E4, E5, E6> replace4(final E4 element4) {
		return new Sixtuple<E1, E2, E3, E4, E5, E6>(this.element1,
				this.element2, this.element3, element4, this.element5,
				this.element6);
	}

	/**
	 * Returns a new tuple. The first, second, third, fourth and sixth elements
	 * are used unchanged. The value of the fifth element is replaced.
	 * 
	 * @param element5
	 *            The new value for the fifth element.
	 * @return The new tuple with the replaced value.
	 */
	public Sixtuple<E1, E2, E3, E4, E5, E6> replace5(final E5 element5) {
		return new Sixtuple<E1, E2, E3, E4, E5, E6>(this.element1,
				this.element2, this.element3, this.element4, element5,
				this.element6);
	}

	/**
	 * Returns a new tuple. The first, second, third, fourth and fifth elements
	 * are used unchanged. The value of the sixth element is replaced.
	 * 
	 * @param element6
	 *            The new value for the sixth element.
	 * @return The new tuple with the replaced value.
	 */
	public Sixtuple<E1, E2, E3, E4, E5, E6> replace6(final E6 element6) {
		// As with the other replace methods, only the sixth position changes; all other references
		// are passed through.
		return new Sixtuple<E1, E2, E3, E4, E5, E6>(this.element1,
				this.element2, this.element3, this.element4, this.element5,
				element6);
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

		final int hash6 = this.element6 != null ? this.element6.hashCode() : 0;

		// Each hash is rotated by its own amount (0, 5, 10, 16, 22 and 27 bits), so the same
		// values in another order usually give another hash. With every element hash equal to 1,
		// the result is 0x08410421. A null element counts as 0, the same as an element whose hash
		// is 0; equals still tells them apart.
		return hash1 ^ (hash2 << 5 | hash2 >>> 27)
				^ (hash3 << 10 | hash3 >>> 22) ^ (hash4 << 16 | hash4 >>> 16)
				^ (hash5 << 22 | hash5 >>> 10) ^ (hash6 << 27 | hash6 >>> 5);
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
		isEqual = obj instanceof Sixtuple;

		if (isEqual) {
			final Sixtuple<?, ?, ?, ?, ?, ?> other = (Sixtuple<?, ?, ?, ?, ?, ?>) obj;

			// A null element matches only a null element; otherwise the element's own equals
			// decides.
			isEqual = this.element1 != null ? this.element1
					.equals(other.element1) : other.element1 == null;

			// Once two elements differ, && skips the remaining equals calls, so later elements are
			// not touched.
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

			isEqual = isEqual
					&& (this.element6 != null ? this.element6
							.equals(other.element6) : other.element6 == null);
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
		// Null elements print as <null>; the output has the form {a|b|c|d|e|f}.
		sb.append(this.element1 != null ? this.element1 : "<null>");
		sb.append('|');
		sb.append(this.element2 != null ? this.element2 : "<null>");
		sb.append('|');
		sb.append(this.element3 != null ? this.element3 : "<null>");
		sb.append('|');
		sb.append(this.element4 != null ? this.element4 : "<null>");
		sb.append('|');
		sb.append(this.element5 != null ? this.element5 : "<null>");
		sb.append('|');
		sb.append(this.element6 != null ? this.element6 : "<null>");
		sb.append('}');
		return sb.toString();
	}

}
