package com.melnerio.offcard.terminal.spe;

/**
 * A PIN format whose values can be changed.
 */
public interface ISpeModifiablePinFormat extends ISpePinFormat
{
	public void setBlockPosition(int blockPosition);

	public void setBlockSize(int blockSize);

	public void setDigitEncoding(SpePinDigitEncoding encoding);

	public void setLengthFieldPosition(int lengthFieldPosition);

	public void setLengthFieldSize(int lengthFieldSize);

	public void setRightJustification(boolean align);
}
