package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;

/**
 * Parses encoded TLVs into GenericTlv objects.
 */
public interface IGenericTlvParser
{
	public boolean isStrict();

	public void setStrict(boolean strict);

	/**
	 * Parses one TLV that fills the bytes.
	 */
	public GenericTlv create(Bytes tlv);

	/**
	 * Parses one TLV at index[0] and moves index[0] after it.
	 */
	public GenericTlv create(Bytes tlv, int[] index);

	/**
	 * Parses the TLVs that fill the bytes.
	 */
	public GenericTlv[] createTlvs(Bytes tlvs);

	/**
	 * Parses the TLVs in the range.
	 */
	public GenericTlv[] createTlvs(Bytes bytes, int index, int len);
}
