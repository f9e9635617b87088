package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;

import java.util.ArrayList;

/**
 * Default implementation for the parsing of GenericTlv objects out of byte streams.
 * The parser handles tag objects without any knowledge of the grammar. It depends on the
 * ability of proper tag creation by the implementing class.
 */
public abstract class GenericTlvParser implements IGenericTlvParser
{

	/**
	 * Initializes a tlv generic parser instance. This class is abstract and requires an
	 * implementing class which is used to generate tag copies of the specific tag algorithm.
	 */
	public GenericTlvParser()
	{ }

	// override IGenericTlvParser

	/**
	 * Indicates if decoding will be handled in strict mode or not. Note that by default strict
	 * mode is activated and thus a runtime exception will be thrown in case of an unresolvable
	 * parsing error.
	 * @return true if strict mode is activated, false otherwise
	 */
	public boolean isStrict()
	{
		return strict;		
	}

	/**
	 * Switches on/off the strict handling mode. A strict decoder handling indicates that a runtime
	 * exception will be thrown in case of an unresolvable parsing error.
	 * @param strict pass true for strict mode or false for non-strict mode
	 */
	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	/**
	 * Creates a generic TLV object out of given binary data. The complete buffer is parsed.
	 * @param tlv data block with TLV objects to interpret, must not be null
	 * @return In case the given data could be successfully interpreted as a TLV object, the
	 * resulting object will be returned. For bad data (such as missing, wrong or illegal tags and
	 * length fields but also missing value parts) a runtime exception will be thrown, if strict 
	 * mode was set for the parser.
	 * @throws IndexOutOfBoundsException if data field was too small for this TLV
	 */
	public GenericTlv create(Bytes tlv)
	{
		// A one-element array serves as an in/out index.
		int[] index = { 0 };
		GenericTlv gtlv = create(tlv, index);
		// The buffer must hold exactly one TLV; trailing bytes are rejected even in non-strict
		// mode.
		if (index[0] != tlv.getLength())
			throw new IllegalArgumentException("surplus bytes");
		return gtlv;
	}

	/**
	 * Parses the TLV out of given binary data block. The index is adjusted to the next byte after
	 * this TLV data.
	 * @param tlv data block with TLV objects to parsed out of, must not be null
	 * @param index offset if the TLV to start parsing from
	 * @return In case the given data could be successfully recognized as a TLV object, a
	 * non-null TLV object will be returned. For bad data (such as missing, wrong or illegal tags
	 * and length fields but also missing value parts) a runtime exception will be thrown, if strict
	 * mode was set for the parser.
	 * @throws IndexOutOfBoundsException if data field was too small for this TLV
	 */
	public GenericTlv create(Bytes tlv, int[] index)
	{
		// Parsing works on a copy, so the caller's index advances only when the whole TLV
		// succeeds.
		int[] offset = { index[0] };
		ITag tag = parseTag(tlv, offset);
		// The storage kind of the new TLV follows the parsed tag's constructed property.
		GenericTlv gtlv = new GenericTlv(tag);
		int length = tag.getLengthCodec().lengthFromBytes(tlv, offset);
		// Primitive values must fit in the remaining data.
		if (tlv.getLength() - offset[0] < length)
		{
			if (tag.isConstructed() == false)
			{
				throw new IndexOutOfBoundsException("not enough data given");
			}
			// constructed tags with a length beyond the data are limited to the available bytes
			length = tlv.getLength() - offset[0];
		}
		if (tag.isConstructed())
		{
			// Children are parsed recursively within the value range only. setChildren assigns
			// this TLV as their parent.
			gtlv.setChildren(createTlvs(tlv, offset[0], length));
		}
		else
		{
			gtlv.setValue(tlv, offset[0], length);
		}
		// Example: a 1-byte tag at 0 and a 1-byte length of 3 leave the index at 5.
		index[0] = offset[0] + length;
		return gtlv;
	}

	/**
	 * Parses a tag at current position into a Tag object.
	 * Strategy relies on an injected decoder with prototype tag. This prototype tag is
	 * then cloned and filled with the corresponding information and returned.
	 * @param content containing the data block must not be null
	 * @param index offset of the tag in the content bytes, index parameter is updated
	 * @return generated ITag object, filled with data
	 */
	protected abstract ITag parseTag(Bytes content, int[] index);

	/**
	 * Parses TLV objects out of a field and returns them in an array preserving the
	 * sequence of tlvs in this field.
	 * @param tlvs buffer holding the binary representation, must not be null and must contain the
	 * complete field
	 * @return In case the given data could be successfully recognized, a non-null
	 * array will be returned. For bad data (such as missing, wrong or illegal tags and length
	 * fields but also missing value parts) the TLVs parsed so far will be returned, if strict mode
	 * was not set for the parser. Otherwise a runtime exception will be thrown.
	 */
	public GenericTlv[] createTlvs(Bytes tlvs)
	{
		return createTlvs(tlvs, 0, -1);
	}

	/**
	 * Interprets a field and returns an array of GenericTags from it.
	 * @param bytes buffer holding the binary representation, must contain the complete field
	 * @param index offset where the field starts 
	 * @param len the number of bytes to interpret, -1 refers to the rest
	 * @return In case the given data could be successfully recognized, a non-null
	 * array will be returned. For bad data (such as missing, wrong or illegal tags and length
	 * fields but also missing value parts) the TLVs parsed so far will be returned, if strict mode
	 * was not set for the parser. Otherwise a runtime exception will be thrown.
	 */
	public GenericTlv[] createTlvs(Bytes bytes, int index, int len)
	{
		ArrayList tlvs = internalCreateTlvs(bytes, index, len, null);
		return (GenericTlv[]) tlvs.toArray(new GenericTlv[tlvs.size()]);
	}

	/**
	 * Internal factory which can be overwritten by deriving class.
	 * The method may add parent information to the generated object.
	 * @param bytes buffer holding the binary representation
	 * @param index offset where the field starts 
	 * @param len the number of bytes to interpret, negative value refers the rest
	 * @param parent to assign child objects to or null
	 */
	protected ArrayList internalCreateTlvs(Bytes bytes, int index, int len, GenericTlv parent)
	{
		int[] os;
		GenericTlv t;
		ArrayList tlvs;

		if (bytes == null)
		{
			// A null buffer yields an empty list instead of an exception.
			return new ArrayList();
		}

		tlvs = new ArrayList();
		os = new int[] { index };
		// len is replaced by what assertRange returns; the loop below is bounded by index + len.
		len = bytes.assertRange(index, len);

		while (os[0] < index + len)
		{
			try
			{
				t = create(bytes, os);
			}
			catch (RuntimeException e)
			{
				// Strict mode rethrows as is; otherwise the TLVs parsed so far are returned and
				// the rest is ignored.
				if (strict) throw e;  // exceptions are thrown as is
				return tlvs; // safely return any yet interpreted TLVs.
			}
			// A TLV running past the field end is rejected in both modes, since this check is
			// outside the try.
			if (os[0] > index + len) throw new IndexOutOfBoundsException();
			// Set directly so a deriving class can attach children without relocation.
			t._parent = parent;
			tlvs.add(t);
		}

		return tlvs;
	}


	// instance data

	boolean strict = true;

}
