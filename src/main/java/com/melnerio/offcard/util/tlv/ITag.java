package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.ICodeGenerationContext;

/**
 * The tag of a generic TLV: knows its encoding and the length codec of its TLV.
 */
public interface ITag extends Cloneable, IBytesSerializable
{
	/**
	 * Resets the tag to its initial value.
	 * @return this tag.
	 */
	public ITag clear();

	public Object clone();

	/**
	 * Sets the tag from its complete encoding.
	 * @return this tag.
	 */
	public ITag from(Bytes bytes);

	/**
	 * Sets the tag from the encoding at index.
	 * @return the index after the tag.
	 */
	public int from(Bytes bytes, int index);

	/**
	 * Sets the tag from its hex encoding.
	 * @return this tag.
	 */
	public ITag from(String hexValue);

	public ILengthCodec getLengthCodec();

	/**
	 * @return the size of the tag's encoding in bytes.
	 */
	public int getSize();

	/**
	 * Writes the tag's encoding at index.
	 * @return the index after the tag.
	 */
	public int intoBytes(Bytes bytes, int index);

	public boolean isConstructed();

	/**
	 * @return this tag.
	 */
	public ITag setLengthCodec(ILengthCodec lengthCodec);

	public String toSourceCode(ICodeGenerationContext context);

	/**
	 * Checks that the bytes at index hold this tag.
	 * @return the index after the tag.
	 */
	public int verifyTag(Bytes bytes, int index);
}
