package com.melnerio.offcard.xtrex.util.mutable;

import java.io.Serializable;

/**
 * A mutable primitive {@code Long} wrapper.
 * 
 */
public class MutableLong implements Serializable {

	/**
	 * The serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The mutable value.
	 */
	private long value;

	/**
	 * Constructor of class MutableLong.
	 * 
	 * @param value
	 *            the initial value
	 */
	public MutableLong(long value) {
		this.value = value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the value to set
	 */
	public void setValue(long value) {
		this.value = value;
	}

	/**
	 * Adds one to the value.
	 */
	public void increment() {
		this.value++;
	}

	/**
	 * Subtracts one from the value.
	 */
	public void decrement() {
		this.value--;
	}

	/**
	 * Gets the primitive long value.
	 * 
	 * @return the primitive long value
	 */
	public long longValue() {
		return this.value;
	}

	/**
	 * A Long instance with a copy of the inner value.
	 * 
	 * @return the new Long object
	 */
	public Long toLong() {
		return this.value;
	}

	/**
	 * The value as 8 bytes, big-endian.
	 * 
	 * @return the bytes
	 */
	public byte[] toByteArray() {
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++) {
			result[i] = (byte) (this.value >>> (56 - 8 * i));
		}
		return result;
	}
}
