package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Util;

/**
 * Class specifying the format of the PIN.
 * <p>
 * To avoid long configurations each time a SPE is started, there are some often
 * used format configurations predefined: the Binary 8Bytes, the BCD 8Bytes and
 * the Ascii 8Bytes entries, each with a PIN block of 64 bits.
 * <p>
 * A predefined format 2 PIN block is also provided.
 */
public class SpePinFormat implements ISpePinFormat {

	/**
	 * Creates a PIN format with the specified values. By default justification
	 * is to the left, no length field provided and no reserved bytes will be
	 * selected.
	 * 
	 * @param digitEncoding
	 *            digit encoding (binary, BCD or ASCII)
	 * @param blockSize
	 *            the total length of the PIN block (inc. length field and
	 *            reserved space) in bits
	 */
	public SpePinFormat(SpePinDigitEncoding digitEncoding, int blockSize) {
		// The defaults are block position 0, left justification, and no length field (size 0 at
		// position 0).
		this(digitEncoding, blockSize, 0, false, 0, 0);
	}

	/**
	 * Creates a PIN format with the specified values.
	 * 
	 * @param encoding
	 *            digit encoding (Binary, BCD or Ascii)
	 * @param blockSize
	 *            length (in bits) of available memory
	 * @param blockPosition
	 *            number of reserved bytes before the PIN block
	 * @param isRightJustification
	 *            <i>true</i> to align the PIN digits to the right (for BCD and
	 *            ASCII encoding only)
	 * @param lengthFieldSize
	 *            size (in bits) of the digit-count field
	 * @param lengthFieldPosition
	 *            position of the digit-count field within the PIN block
	 */
	public SpePinFormat(SpePinDigitEncoding encoding, int blockSize,
			int blockPosition, boolean isRightJustification,
			int lengthFieldSize, int lengthFieldPosition) {
		// The encoding is required. None of the numeric values is range checked.
		Util.assertParameter(encoding);
		_digitEncoding = encoding;
		_blockSize = blockSize;
		_blockPosition = blockPosition;
		_isRightJustification = isRightJustification;
		_lengthFieldSize = lengthFieldSize;
		_lengthFieldPosition = lengthFieldPosition;
	}


	/**
	 * Returns the number of reserved bytes before the PIN digits.
	 * 
	 * @return number of reserved bytes before the PIN digits
	 */
	@Override
	public int getBlockPosition() {
		return _blockPosition;
	}

	/**
	 * Return the length (in bits) of available memory.
	 * 
	 * @return length (in bits) of available memory
	 */
	@Override
	public int getBlockSize() {
		return _blockSize;
	}

	/**
	 * Returns the encoding (Binary, BCD or Ascii, see
	 * {@link SpePinDigitEncoding} class)
	 * 
	 * @return digit encoding (Binary, BCD or Ascii)
	 */
	@Override
	public SpePinDigitEncoding getDigitEncoding() {
		return _digitEncoding;
	}

	/**
	 * Returns the position in the PIN block of the field containing the PIN
	 * length, counted with respect to the PIN block start.
	 * 
	 * @return the position in the PIN block of the PIN length field
	 */
	@Override
	public int getLengthFieldPosition() {
		return _lengthFieldPosition;
	}

	/**
	 * Returns the size in bits of the length field.
	 * 
	 * @return size of the length (number of PIN digits) field in bits
	 */
	@Override
	public int getLengthFieldSize() {
		return _lengthFieldSize;
	}

	/**
	 * Returns the flag whether the PIN digits should be right justified or not.
	 * 
	 * @return <i>true</i> if aligned to the right, <i>false</i> aligned to the
	 *         left
	 */
	@Override
	public boolean isRightJustification() {
		return _isRightJustification;
	}


	/**
	 * These fields are package visible so that SpeModifiablePinFormat can set them. Each field is
	 * volatile on its own, so a reader can see a mix of old and new values while a format is being
	 * changed field by field.
	 */
	volatile int _blockPosition;
	volatile int _blockSize;
	volatile SpePinDigitEncoding _digitEncoding;
	volatile int _lengthFieldPosition;
	volatile int _lengthFieldSize;
	volatile boolean _isRightJustification;


	/**
	 * This format uses BCD digits in a 56-bit block at block position 8, left justified, with a
	 * 4-bit length field at position 4.
	 */
	public static final ISpePinFormat Format2PinBlock =
		new SpePinFormat(SpePinDigitEncoding.Bcd, 56, 8, false, 4, 4);
		
	/**
	 * 64 bits is 8 bytes, which gives the names. The predefined formats are plain SpePinFormat
	 * objects without setters, shared by every user.
	 */
	public static final ISpePinFormat Binary8Bytes =
		new SpePinFormat(SpePinDigitEncoding.Binary, 64);

	public static final ISpePinFormat Bcd8Bytes =
		new SpePinFormat(SpePinDigitEncoding.Bcd, 64);

	public static final ISpePinFormat Ascii8Bytes =
		new SpePinFormat(SpePinDigitEncoding.Ascii, 64);
}
