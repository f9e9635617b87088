package com.melnerio.offcard.xtrex.util.mutable;

import java.io.Serializable;

/**
 * A mutable primitive {@code Character} wrapper.
 * 
 */
public class MutableChar implements Serializable, Comparable<MutableChar> {

	/**
	 * The serialVersionUID.
	 */
	private static final long serialVersionUID = 5396961256508931051L;

	/**
	 * The mutable value.
	 */
	private char value;

	/**
	 * Constructor of class MutableChar.
	 */
	public MutableChar() {
		// DO NOTHING
	}

	/**
	 * Constructor of class MutableChar.
	 * 
	 * @param value
	 *            the initial value
	 */
	public MutableChar(char value) {
		this.value = value;
	}

	/**
	 * Sets the value.
	 * 
	 * @param value
	 *            the value to set
	 */
	public void setValue(char value) {
		this.value = value;
	}

	/**
	 * Transforms the value to upper case if the value is a letter.
	 */
	public void uppercase() {
		// Uses the single-char mapping, so a character whose upper case needs more than one char
		// keeps its value.
		this.value = Character.toUpperCase(this.value);
	}

	/**
	 * Transforms the value to lower case if the value is a letter.
	 */
	public void lowercase() {
		this.value = Character.toLowerCase(this.value);
	}

	/**
	 * Test if the value is a digit.
	 * 
	 * @return true if the value is a digit otherwise false.
	 */
	public boolean isDigit() {
		return Character.isDigit(this.value);
	}

	/**
	 * Test if the value is a whitespace.
	 * 
	 * @return true if the value is a whitespace otherwise false.
	 */
	public boolean isWhitespace() {
		return Character.isWhitespace(this.value);
	}

	/**
	 * Test if the value is a letter
	 * 
	 * @return true if the value is a letter otherwise false.
	 */
	public boolean isLetter() {
		return Character.isLetter(this.value);
	}

	/**
	 * Gets the primitive char value.
	 * 
	 * @return the primitive char value
	 */
	public int charValue() {
		// The char widens to int, so the result is always between 0 and 65535 and never negative.
		return this.value;
	}

	/**
	 * A Character instance with a copy of the inner value.
	 * 
	 * @return the new Character object
	 */
	public Character toCharacter() {
		return this.value;
	}

	/**
	 * True if and only if the argument is an object of the same type and
	 * contains the same value as this object.
	 * 
	 * @param obj
	 *            the object to compare with this object
	 * @return true if and only if the argument is an object of the same type
	 *         and contains the same value as this object
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MutableChar) {
			return this.value == ((MutableChar) obj).charValue();
		}
		return false;
	}

	/**
	 * Returns a suitable hashcode for an object.
	 * 
	 * @return a hashcode value for this object
	 */
	@Override
	public int hashCode() {
		// The hash is the char code itself, so equal values hash alike. Because setValue and the
		// case methods change it, an instance altered while used as a hash set element or map key
		// will not be found again.
		return this.value;
	}

	/**
	 * Compares two MutableChar objects numerically.
	 * 
	 * @param obj
	 *            the MutableChar instance to compare
	 * @return The value 0 if this MutableChar is equal to the argument; a value
	 *         less than 0 if this MutableChar is numerically less than the
	 *         argument; and a value greater than 0 if this MutableChar is
	 *         numerically greater than the argument
	 */
	@Override
	public int compareTo(MutableChar obj) {
		// Compares by char code. For example, 'A' (65) against 'a' (97) gives a negative result,
		// so upper case letters sort first. A null argument throws NullPointerException.
		return this.toCharacter().compareTo(obj.toCharacter());
	}

	/**
	 * Gets the inner value as a string.
	 * 
	 * @return a String representation of the value
	 */
	@Override
	public String toString() {
		return String.valueOf(this.value);
	}
}
