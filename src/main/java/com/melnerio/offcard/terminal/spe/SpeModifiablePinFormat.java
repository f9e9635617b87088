package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Util;

/**
 * Class specifying the format of the PIN, whose values can be modified after
 * creation.
 */
public class SpeModifiablePinFormat extends SpePinFormat implements
		ISpeModifiablePinFormat {
	/**
	 * Creates a PIN format with the specified values. By default left
	 * justification, no length field and no reserved bytes will be selected.
	 * 
	 * @param encoding
	 *            digit encoding (binary, BCD or ASCII)
	 * @param blockSize
	 *            length (in bits) of available memory on the secure
	 *            cryptographic module or smart card (usually 64 bits)
	 */
	public SpeModifiablePinFormat(SpePinDigitEncoding encoding,
			int blockSize) {
		// The superclass fills in the defaults: block position 0, left justification, and a length
		// field of size 0 at position 0.
		super(encoding, blockSize);
	}

	/**
	 * Creates a PIN format with the specified values.
	 * 
	 * @param encoding
	 *            digit encoding (binary, BCD or ASCII)
	 * @param blockSize
	 *            length (in bits) of available memory
	 * @param blockPosition
	 *            number of reserved bytes before the PIN entry
	 * @param rightJusitification
	 *            <i>true</i> to align the PIN digits to the right (for BCD and
	 *            ASCII encoding only)
	 * @param lengthFieldSize
	 *            size (in bits) of the digit-count field
	 * @param lengthFieldPosition
	 *            position of the digit-count field within the PIN block
	 */
	public SpeModifiablePinFormat(SpePinDigitEncoding encoding,
			int blockSize, int blockPosition,
			boolean rightJusitification, int lengthFieldSize,
			int lengthFieldPosition) {
		// The superclass checks the encoding. The numeric values are stored without any range
		// check.
		super(encoding, blockSize, blockPosition, rightJusitification,
				lengthFieldSize, lengthFieldPosition);
	}


	/***************************************************************************
	 * Implementation methods of ISpeModifiablePinFormat.
	 * 
	 */

	/**
	 * Sets the position of the PIN block inside the available memory range of
	 * the secure cryptographic module.
	 * 
	 * @param blockPosition
	 *            number of reserved bytes before the PIN entry starts
	 */
	@Override
	public void setBlockPosition(int blockPosition) {
		// This writes the volatile field inherited from SpePinFormat, so readers on other threads
		// see the new value. No setter checks that the fields fit together, for example that the
		// length field lies inside the block.
		_blockPosition = blockPosition;
	}

	/**
	 * Sets the available size of memory on the secure cryptographic module.
	 * 
	 * @param blockSize
	 *            the total length of the PIN block (inc. length field and
	 *            reserved space) in bits
	 */
	@Override
	public void setBlockSize(int blockSize) {
		// The block size is counted in bits, while the block position is counted in bytes.
		_blockSize = blockSize;
	}

	/**
	 * Sets the digit encoding of the PIN block.
	 * 
	 * @param encoding
	 *            digit encoding
	 */
	@Override
	public void setDigitEncoding(SpePinDigitEncoding encoding) {
		// The encoding goes through the same check as in the SpePinFormat constructor, so it
		// passes that check on every path.
		Util.assertParameter(encoding);
		_digitEncoding = encoding;
	}

	/**
	 * Sets the position of the PIN digits counter within the PIN block.
	 * 
	 * @param lengthFieldPosition
	 *            the position of the PIN length (# digits) field with respect
	 *            to the PIN block start
	 */
	@Override
	public void setLengthFieldPosition(int lengthFieldPosition) {
		// The value is taken as given, with no check against the block size.
		_lengthFieldPosition= lengthFieldPosition;
	}

	/**
	 * Sets the size of the PIN digits counter in bits.
	 * 
	 * @param lengthFieldSize
	 *            size of the PIN length field in bits
	 */
	@Override
	public void setLengthFieldSize(int lengthFieldSize) {
		// A size of 0 means the block has no length field.
		_lengthFieldSize = lengthFieldSize;
	}

	/**
	 * Defines the flag whether to align the PIN digits to the right. This is
	 * only relevant if the encoding is BCD or ASCII.
	 * 
	 * @param align
	 *            <i>true</i> to align to the right <i>false</i> to align to the
	 *            left
	 */
	@Override
	public void setRightJustification(boolean align) {
		// The flag is stored whatever the encoding is, although it only matters for BCD and ASCII.
		_isRightJustification = align;
	}
}
