package com.melnerio.offcard.terminal.spe;

/**
 * How a PIN entered on the reader's pin pad is placed into the command APDU.
 */
public interface ISpePinFormat
{
	/**
	 * @return position of the PIN block in the command data (bytes).
	 */
	public int getBlockPosition();

	/**
	 * @return size of the PIN block (bytes).
	 */
	public int getBlockSize();

	public SpePinDigitEncoding getDigitEncoding();

	/**
	 * @return position of the PIN length field (bits).
	 */
	public int getLengthFieldPosition();

	/**
	 * @return size of the PIN length field (bits).
	 */
	public int getLengthFieldSize();

	public boolean isRightJustification();
}
