package com.melnerio.offcard.terminal.spe;

/**
 * This class defines three formats of PIN encoding: binary, Binary Coded
 * Decimal (BCD) and ASCII.
 */
public class SpePinDigitEncoding {

	/**
	 * Returns the encoding type.
	 * 
	 * @return the encoding
	 */
	public int getEncoding() {
		// The codes are 0 for Binary, 1 for BCD and 2 for ASCII.
		return _encoding;
	}

	/**
	 * Returns a string representing the symbolic name of this encoding.
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * The constructor is private, so the three constants below are the only instances and can be
	 * compared with ==.
	 */
	private SpePinDigitEncoding(int encoding, String name) {
		_encoding = encoding;
		_name = name;
	}


	private int _encoding;
	private String _name;


	public static final SpePinDigitEncoding Binary =
		new SpePinDigitEncoding(0, "Binary");

	public static final SpePinDigitEncoding Bcd =
		new SpePinDigitEncoding(1, "BCD");
		
	public static final SpePinDigitEncoding Ascii =
		new SpePinDigitEncoding(2, "ASCII");
}
