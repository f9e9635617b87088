package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;
import com.melnerio.offcard.xtrex.util.tupel.Pair;
import com.melnerio.offcard.xtrex.util.tupel.Quadruple;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <code>TLV</code>, i.e. a sequence of bytes consisting of tag, length and value.
 * <p>
 * This implementation of a TLV combines the following representations:
 * <ul>
 * <li>BER-TLV (ISO 8825-1/ITU-T X.690) with either definite or indefinite length values</li>
 * <li>COMPREHENSION-TLV (ETSI TS 102 223)</li>
 * <li>COMPACT-TLV (ISO 7816-4)</li>
 * <li>SIMPLE-TLV (ISO 7816-4)</li>
 * <li>DGI (Data Object Group Identifier, i.e. 2 byte tag values)</li>
 * </ul>
 * The implementation automatically detects all possible TLV types of an instance, as a byte sequence might be valid in more than one representation of TLVs at the same time.
 * <p>
 * Remark: Within the scope of equality (i.e. 'equals' and 'hashCode'), a <code>TLV</code> is a byte sequence only. Thus, any two <code>TLV</code> instances are considered equal if they have the same byte sequences.
 */
public final class TLV implements ByteSequence, Iterable<TLV>
{
	/**
	 * This must be declared before END_OF_CONTENTS. That constant is built during class
	 * initialisation by a constructor that replaces a null value with EMPTY_ARRAY, and a later
	 * declaration would still be null at that point.
	 */
	private static final byte[] EMPTY_ARRAY = new byte[0];
	
	/** Bit mask of the constructed flag in the first BER-TLV tag byte */
	public static final byte CONSTRUCTED = 0x20;
	
	/**
	 * <tt>Type</tt>s represent the different formats of TLVs as detectable by this implementation.
	 */
	public enum Type
	{
		/** <code>Type</code> to represent all non-<code>INVALID</code> TLVs handled by this class */
		ANY_VALID
		{
            @Override
            public String toString()
			{
				return "BER-TLV, COMPREHENSION-TLV, COMPACT-TLV, SIMPLE-TLV, DGI";
			}
		},
		/** Marker <code>Type</code> to represent invalid TLVs handled by this class */
		INVALID
        {
            @Override
            public String toString()
			{
				return "not-a-valid-TLV";
			}
		},
        /** BER-TLV, i.e. ISO 8825-1/ITU-T X.690, structure indicated via the constructed bit of tag byte #1 */
		BER_TLV
        {
            @Override
            public String toString()
			{
				return "BER-TLV";
			}
		},
		/** COMPREHENSION-TLV as defined in ETSI TS 102 223 */
        COMPREHENSION_TLV
        {
            @Override
            public String toString()
			{
				return "COMPREHENSION-TLV";
			}
		},
        /** COMPACT-TLV as defined in ISO 7816-4 */
        COMPACT_TLV
		{
            @Override
            public String toString()
			{
				return "COMPACT-TLV";
			}
		},
		/** SIMPLE-TLV as defined in ISO 7816-4 */
		SIMPLE_TLV
        {
            @Override
            public String toString()
			{
				return "SIMPLE-TLV";
			}
		},
		/** DGI, i.e. <code>TLV</code> constrained to 2 bytes for tag values */
		DGI
        {
            @Override
            public String toString()
			{
				return "DGI";
			}
		};
		
		/**
		 * Converts one or more <code>Type</code>s to an <code>EnumSet</code>, expanding <code>ANY_VALID</code> to all valid <code>Type</code>s.
		 * 
		 * @param types
		 *            one or more <code>Type</code>s (none means <code>ANY_VALID</code>)
		 * @return the <code>EnumSet</code> representation
		 */
		static EnumSet<Type> asSet(Type... types)
		{
			// null or no types means ANY_VALID. EnumSet.copyOf throws on a list that contains
			// null.
			EnumSet<Type> result = types != null && types.length != 0 ? EnumSet.copyOf(Arrays.asList(types)) : EnumSet.of(ANY_VALID);
			
			if (result.contains(ANY_VALID))
			{
				result.remove(ANY_VALID);
				// EnumSet iterates in declaration order, so every loop over this set tries BER_TLV
				// first and DGI last. Reordering the constants changes which encoding a TLV gets
				// and which tag getTag reports.
				result.addAll(EnumSet.of(BER_TLV, COMPREHENSION_TLV, COMPACT_TLV, SIMPLE_TLV, DGI));
			}
			
			return result;
		}
		
		/**
		 * Converts one or more <code>Type</code>s to a <code>String</code>.
		 * 
		 * @param types
		 *            one or more <code>Type</code>s
		 * @return the <code>String</code> representation
		 */
		public static String toString(Type... types)
		{
			// ANY_VALID is expanded, so the text names each format. An explicit INVALID is listed
			// as well.
			EnumSet<Type> set = asSet(types);
			Iterator<Type> it = set.iterator();
			StringBuilder result = new StringBuilder();
			
			if (it.hasNext())
			{
				result.append(it.next());
			}
			while (it.hasNext())
			{
				result.append(", ").append(it.next());
			}
			
			return result.toString();
		}
	}
	
	/** Indefinite length BER-TLV structure end TLV */
	private static final TLV END_OF_CONTENTS = new TLV(0, (byte[]) null, Type.BER_TLV);
	
	/**
	 * These are the upper bounds when checks accept values in unsigned notation.
	 */
	private static final int BYTE_MAX_VALUE_UNSIGNED = 255;
	private static final int SHORT_MAX_VALUE_UNSIGNED = 65535;
	
	/**
	 * Filled lazily by detectTypes. Later calls only shrink it through retainAll, and only is()
	 * resets it.
	 */
	private EnumSet<Type> types = null;
	
	/**
	 * Never reassigned after construction and never handed out, because toByteArray copies it.
	 * equals and the hash cache rely on this.
	 */
	private byte[] data;
	/**
	 * null until needed. Constructors that build from parts store those parts here directly
	 * instead of parsing data again.
	 */
	private TLV[] childTLVs = null;
	
	/** Hash cache similar to 'String' */
	private int hash = 0;
	
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param value
	 *            the value (may be <code>null</code>)
	 * @throws IllegalArgumentException
	 *             if the tag-value-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 */
	public TLV(int tag, byte[] value)
	{
		// INVALID is allowed too, so any tag and value can be built. A tag that no format can
		// carry falls back to the INVALID form.
		this(tag, value, Type.ANY_VALID, Type.INVALID);
	}

	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence in one of the given <code>TLV</code> formats.
	 *
	 * @param tag
	 *            the tag
	 * @param value
	 *            the value (may be <code>null</code>)
	 * @param allowed
	 *            the <code>Type</code>s allowed (if multiple ones are possible, the resulting <code>TLV</code> instance will have all of them)
	 * @throws IllegalArgumentException
	 *             if the tag-value-pair cannot be interpreted as any of the <code>Type</code>s <code>allowed</code>
	 */
	public TLV(int tag, byte[] value, Type... allowed)
	{
		// A null value becomes empty, so the length field encodes 0.
		if (value == null)
		{
			value = EMPTY_ARRAY;
		}
		
		// INVALID is requested in both maps so that a fallback encoding exists when no valid
		// format can carry this tag and length.
		EnumMap<Type, Pair<byte[], Integer>> tags = getTagBytes(tag, Type.ANY_VALID, Type.INVALID);
		EnumMap<Type, Pair<byte[], Integer>> lengths = getLengthBytes(value.length, Type.ANY_VALID, Type.INVALID);
		
		// A format survives only if it can encode both the tag and the length.
		tags.keySet().retainAll(lengths.keySet());
		lengths.keySet().retainAll(tags.keySet());
		
		// INVALID is always in both maps, so a size above 1 means a valid format exists. INVALID
		// is then dropped and remains only as the sole fallback.
		if (tags.size() > 1)
		{
			tags.keySet().remove(Type.INVALID);
			lengths.keySet().remove(Type.INVALID);
		}
		
		// The allowed filter is applied last, so an allowed list containing INVALID can still fall
		// back to it. Example: tag 0x123456 fits no format and is written as 12 34 56 followed by
		// the length bytes.
		tags.keySet().retainAll(Type.asSet(allowed));
		lengths.keySet().retainAll(tags.keySet());
		
		if (tags.isEmpty())
		{
			throw new IllegalArgumentException("not interpretable as " + Type.toString(allowed) + ": tag=" + StringUtil.toHexString(tag, 8) + ", value=" + StringUtil.toHexString(value, 2));
		}
		else if (tags.size() == 1)
		{
			Type type = tags.keySet().iterator().next();
			
			this.types = EnumSet.of(type);
			this.data = encode(type, tags.get(type), lengths.get(type), value);
		}
		else
		{
			byte[] bytes;
			
			// Formats are tried in declaration order. The first encoding becomes data, and later
			// formats are kept only if they produce identical bytes. Example: tag 5A with value 01
			// 02 03 gives 5A 03 01 02 03 for BER-TLV, COMPREHENSION-TLV and SIMPLE-TLV. DGI would
			// give 00 5A 03 01 02 03 and is dropped.
			for (Type type : Type.asSet(Type.ANY_VALID))
			{
				if (tags.containsKey(type))
				{
					bytes = encode(type, tags.get(type), lengths.get(type), value);
					
					if (this.types == null)
					{
						this.types = EnumSet.of(type);
						this.data = bytes;
					}
					else if (Arrays.equals(this.data, bytes))
					{
						this.types.add(type);
					}
				}
			}
		}
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param value
	 *            the <code>byte</code> sequence holding the value of the <code>TLV</code>
	 * @param offset
	 *            the offset of the value bytes in the given byte sequence
	 * @param length
	 *            the length of the value bytes in the given byte sequence
	 * @throws IllegalArgumentException
	 *             if the tag-value-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 */
	@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "done on purpose for array boundary check")
	public TLV(int tag, byte[] value, int offset, int length)
	{
		// Arrays.copyOfRange pads with zeros when offset + length runs past the array, so an
		// overlong range is caught by the read below instead. That read has to follow this(...),
		// which must be the first statement.
		this(tag, Arrays.copyOfRange(value, offset, offset + length));
		
		if (length > 0)
		{
			// perform boundary check on value bytes in given data buffer
			byte checkUpperBound = value[offset + length - 1];
		}
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence in one of the given <code>TLV</code> formats.
	 *
	 * @param tag
	 *            the tag
	 * @param value
	 *            the <code>byte</code> sequence holding the value of the <code>TLV</code>
	 * @param offset
	 *            the offset of the value bytes in the given byte sequence
	 * @param length
	 *            the length of the value bytes in the given byte sequence
	 * @param allowed
	 *            the <code>Type</code>s allowed (if multiple ones are possible, the resulting <code>TLV</code> instance will have all of them)
	 * @throws IllegalArgumentException
	 *             if the tag-value-pair cannot be interpreted as any of the <code>Type</code>s <code>allowed</code>
	 */
	@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "done on purpose for array boundary check")
	public TLV(int tag, byte[] value, int offset, int length, Type... allowed)
	{
		// This does the same range check as the constructor without allowed types.
		this(tag, Arrays.copyOfRange(value, offset, offset + length), allowed);
		
		if (length > 0)
		{
			// perform boundary check on value bytes in given data buffer
			byte checkUpperBound = value[offset + length - 1];
		}
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param value
	 *            the <code>ByteSequence</code> holding the value of the <code>TLV</code> (may be <code>null</code>)
	 * @throws IllegalArgumentException
	 *             if the tag-value-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 */
	public TLV(int tag, ByteSequence value)
	{
		this(tag, value != null ? value.toByteArray() : null);
	}
	
	/**
	 * Overload of the <code>TLV(int, ByteSequence)</code> constructor that allows providing the <code>TLV</code>s <code>Type</code> as well.
	 * 
	 * @param tag
	 *            the tag
	 * @param value
	 *            the <code>ByteSequence</code> holding the value of the <code>TLV</code> (may be <code>null</code>)
	 * @param allowed
	 *            the <code>Type</code>s allowed (if multiple ones are possible, the resulting <code>TLV</code> instance will have all of them)
	 * @throws IllegalArgumentException
	 *             if the tag-value-pair cannot be interpreted as any of the <code>Type</code>s <code>allowed</code>
	 * @see TLV#TLV(int, ByteSequence)
	 */
	public TLV(int tag, ByteSequence value, Type... allowed)
	{
		this(tag, value != null ? value.toByteArray() : null, allowed);
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and <code>TLV</code> as value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param child
	 *            the child <code>TLV</code> to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-child-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 */
	public TLV(int tag, TLV child)
	{
		// The cast selects TLV(int, ByteSequence). Only the child's bytes are kept, not the
		// instance, so getValues parses a new child later.
		this(tag, (ByteSequence) child);
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param value
	 *            the value, represented as hex string (may be <code>null</code>)
	 * @throws IllegalArgumentException
	 *             if the tag-value-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 */
	public TLV(int tag, String value)
	{
		this(tag, StringUtil.parseByteArray(value));
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence in one of the given <code>TLV</code> formats.
	 *
	 * @param tag
	 *            the tag
	 * @param value
	 *            the value, represented as hex string (may be <code>null</code>)
	 * @param allowed
	 *            the <code>Type</code>s allowed (if multiple ones are possible, the resulting <code>TLV</code> instance will have all of them)
	 * @throws IllegalArgumentException
	 *             if the tag-value-pair cannot be interpreted as any of the <code>Type</code>s <code>allowed</code>
	 */
	public TLV(int tag, String value, Type... allowed)
	{
		this(tag, StringUtil.parseByteArray(value), allowed);
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param values
	 *            the values, i.e. the byte sequences to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-values-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 */
	public TLV(int tag, byte[]... values)
	{
		// Type.ANY_VALID leaves out INVALID, so a tag that no format can carry throws here, unlike
		// with TLV(int, byte[]).
		this(tag, Type.ANY_VALID, values);
	}
	
	/**
	 * Overload of the <code>TLV(int, byte[]...)</code> constructor that allows providing the <code>TLV</code>s <code>Type</code> as well.
	 * 
	 * @param tag
	 *            the tag
	 * @param type
	 *            the <code>TLV</code> type to consider
	 * @param values
	 *            the values, i.e. the byte sequences to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-values-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 * @see TLV#TLV(int, byte[]...)
	 */
	public TLV(int tag, Type type, byte[]... values)
	{
		if (values == null)
		{
			values = new byte[0][0];
		}
		else
		{
			// The array is copied so that replacing null entries below leaves the caller's array
			// untouched.
			values = Arrays.copyOf(values, values.length);
		}
		
		// ensure array contents are not null (i.e. convert them to an empty array)
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == null)
			{
				values[i] = EMPTY_ARRAY;
			}
		}
		
		int length = 0;
		
		for (byte[] tlv : values)
		{
			// Each part is at most Integer.MAX_VALUE bytes, so a single overflow always shows up
			// as a negative sum, which is checked after every addition.
			if ((length += tlv.length) < 0)
			{
				throw new IllegalArgumentException("total size of TLV exceeds " + Integer.MAX_VALUE);
			}
		}
		
		EnumMap<Type, Pair<byte[], Integer>> tags = getTagBytes(tag, Type.ANY_VALID, Type.INVALID);
		EnumMap<Type, Pair<byte[], Integer>> lengths = getLengthBytes(length, Type.ANY_VALID, Type.INVALID);
		
		tags.keySet().retainAll(lengths.keySet());
		lengths.keySet().retainAll(tags.keySet());
		
		if (tags.size() > 1)
		{
			tags.keySet().remove(Type.INVALID);
			lengths.keySet().remove(Type.INVALID);
		}
		
		// ANY_VALID expands to all valid formats. INVALID stays only when it is passed explicitly
		// as type.
		tags.keySet().retainAll(Type.asSet(type));
		lengths.keySet().retainAll(tags.keySet());
		
		if (tags.isEmpty())
		{
			throw new IllegalArgumentException("not interpretable as " + Type.toString(type) + ": tag=" + StringUtil.toHexString(tag, 8) + ", length=" + length);
		}
		else if (tags.size() == 1)
		{
			Type detected = tags.keySet().iterator().next();
			
			this.types = EnumSet.of(detected);
			this.data = encode(detected, tags.get(detected), lengths.get(detected), join(values));
			
			if (detected != Type.INVALID)
			{
				this.childTLVs = new TLV[values.length];
				
				for (int i = 0; i < values.length; i++)
				{
					// Requesting BER_TLV requires each part to be exactly one BER-TLV or
					// COMPREHENSION-TLV, otherwise IllegalArgumentException is thrown. Any other
					// request takes each part as a child without checking it.
					this.childTLVs[i] = type == Type.BER_TLV ? new TLV(values[i], Type.BER_TLV, Type.COMPREHENSION_TLV) : new TLV(values[i]);
				}
			}
		}
		else
		{
			byte[] value = join(values);
			byte[] bytes;
			
			for (Type possible : Type.asSet(Type.ANY_VALID))
			{
				if (tags.containsKey(possible))
				{
					bytes = encode(possible, tags.get(possible), lengths.get(possible), value);
					
					if (this.types == null)
					{
						this.types = EnumSet.of(possible);
						this.data = bytes;
					}
					else if (Arrays.equals(this.data, bytes))
					{
						this.types.add(possible);
					}
				}
			}
			
			// After the multi-format branch, parts become children without any format check.
			this.childTLVs = new TLV[values.length];
			
			for (int i = 0; i < values.length; i++)
			{
				this.childTLVs[i] = new TLV(values[i]);
			}
		}
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param values
	 *            the values, i.e. the byte sequences to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-values-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 */
	public TLV(int tag, ByteSequence... values)
	{
		this(tag, Type.ANY_VALID, values);
	}
	
	/**
	 * Overload of the <code>TLV(int, ByteSequence...)</code> constructor that allows providing the <code>TLV</code>s <code>Type</code> as well.
	 * 
	 * @param tag
	 *            the tag
	 * @param type
	 *            the <code>TLV</code> type to consider
	 * @param values
	 *            the values, i.e. the byte sequences to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-values-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 * @see TLV#TLV(int, ByteSequence...)
	 */
	public TLV(int tag, Type type, ByteSequence... values)
	{
		if (values == null)
		{
			values = new ByteSequence[0];
		}
		
		int length = 0;
		
		for (ByteSequence tlv : values)
		{
			// null entries count as zero bytes and later become empty children.
			if ((length += tlv != null ? tlv.getLength() : 0) < 0)
			{
				throw new IllegalArgumentException("total size of TLV exceeds " + Integer.MAX_VALUE);
			}
		}
		
		EnumMap<Type, Pair<byte[], Integer>> tags = getTagBytes(tag, Type.ANY_VALID, Type.INVALID);
		EnumMap<Type, Pair<byte[], Integer>> lengths = getLengthBytes(length, Type.ANY_VALID, Type.INVALID);
		
		tags.keySet().retainAll(lengths.keySet());
		lengths.keySet().retainAll(tags.keySet());
		
		if (tags.size() > 1)
		{
			tags.keySet().remove(Type.INVALID);
			lengths.keySet().remove(Type.INVALID);
		}
		
		tags.keySet().retainAll(Type.asSet(type));
		lengths.keySet().retainAll(tags.keySet());
		
		if (tags.isEmpty())
		{
			throw new IllegalArgumentException("not interpretable as " + Type.toString(type) + ": tag=" + StringUtil.toHexString(tag, 8) + ", length=" + length);
		}
		else if (tags.size() == 1)
		{
			Type detected = tags.keySet().iterator().next();
			
			this.types = EnumSet.of(detected);
			this.data = encode(detected, tags.get(detected), lengths.get(detected), join(values));
			
			if (detected != Type.INVALID)
			{
				this.childTLVs = new TLV[values.length];
				
				for (int i = 0; i < values.length; i++)
				{
					if (type == Type.BER_TLV)
					{
						if (values[i] instanceof TLV)
						{
							// detectTypes also narrows the part's own cached types to these two
							// formats as a side effect.
							if (((TLV) values[i]).detectTypes(Type.BER_TLV, Type.COMPREHENSION_TLV).isEmpty())
							{
								throw new IllegalArgumentException(values[i].toString() + " is not interpretable as " + Type.toString(Type.BER_TLV, Type.COMPREHENSION_TLV));
							}
							
							// A TLV part is stored as the child itself, so find and findNext
							// return the very object that was passed in.
							this.childTLVs[i] = (TLV) values[i];
						}
						else
						{
							this.childTLVs[i] = values[i] != null ? new TLV(values[i], Type.BER_TLV, Type.COMPREHENSION_TLV) : new TLV(EMPTY_ARRAY, Type.BER_TLV, Type.COMPREHENSION_TLV);
						}
					}
					else
					{
						this.childTLVs[i] = values[i] instanceof TLV ? (TLV) values[i] : values[i] != null ? new TLV(values[i]) : new TLV(EMPTY_ARRAY);
					}
				}
			}
		}
		else
		{
			byte[] value = join(values);
			byte[] bytes;
			
			for (Type possible : Type.asSet(Type.ANY_VALID))
			{
				if (tags.containsKey(possible))
				{
					bytes = encode(possible, tags.get(possible), lengths.get(possible), value);
					
					if (this.types == null)
					{
						this.types = EnumSet.of(possible);
						this.data = bytes;
					}
					else if (Arrays.equals(this.data, bytes))
					{
						this.types.add(possible);
					}
				}
			}
			
			this.childTLVs = new TLV[values.length];
			
			for (int i = 0; i < values.length; i++)
			{
				this.childTLVs[i] = values[i] instanceof TLV ? (TLV) values[i] : values[i] != null ? new TLV(values[i]) : new TLV(EMPTY_ARRAY);
			}
		}
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param values
	 *            the values, represented as hex strings, i.e. the byte sequences to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-values-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 */
	public TLV(int tag, String... values)
	{
		this(tag, toByteArrays(values));
	}
	
	/**
	 * Overload of the <code>TLV(int, String...)</code> constructor that allows providing the <code>TLV</code>s <code>Type</code> as well.
	 * 
	 * @param tag
	 *            the tag
	 * @param type
	 *            the <code>TLV</code> type to consider
	 * @param values
	 *            the values, represented as hex strings, i.e. the byte sequences to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-values-pair cannot be interpreted as any of the supported <code>TLV</code> formats
	 * @see TLV#TLV(int, String...)
	 */
	public TLV(int tag, Type type, String... values)
	{
		this(tag, type, toByteArrays(values));
	}
	
	/**
	 * Instantiates a <code>TLV</code> object using the given tag and value to form a byte sequence consisting of one, but maybe multiple representations.
	 * 
	 * @param tag
	 *            the tag
	 * @param values
	 *            the values, i.e. the byte sequences to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-values-pair cannot be decoded into a <code>TLV</code> as any of the supported <code>TLV</code> formats
	 */
	public TLV(int tag, Object... values)
	{
		this(tag, Type.ANY_VALID, values);
	}
	
	/**
	 * Overload of the <code>TLV(int, Object...)</code> constructor that allows providing the <code>TLV</code>s <code>Type</code> as well.
	 * 
	 * @param tag
	 *            the tag
	 * @param type
	 *            the <code>TLV</code> type to consider
	 * @param values
	 *            the values, i.e. the byte sequences to be contained in the new <code>TLV</code>
	 * @throws IllegalArgumentException
	 *             if the tag-values-pair cannot be decoded into a <code>TLV</code> as any of the supported <code>TLV</code> formats
	 * @see TLV#TLV(int, Object...)
	 */
	public TLV(int tag, Type type, Object... values)
	{
		// Each part is collected either as its TLV instance or as a byte[]. Arrays of TLV or
		// ByteSequence are flattened into separate parts, and null becomes an empty part. The
		// later casts rely on this: anything that is not a TLV is a byte[].
		ArrayList<Object> tlvs = new ArrayList<>();
		int length = 0;
		
		for (Object tlv : values)
		{
			if (tlv == null)
			{
				tlvs.add(EMPTY_ARRAY);
			}
			else if (tlv instanceof byte[])
			{
				length += ((byte[]) tlv).length;
				tlvs.add(tlv);
			}
			else if (tlv instanceof TLV)
			{
				length += ((TLV) tlv).getLength();
				tlvs.add(tlv);
			}
			else if (tlv instanceof TLV[])
			{
				for (TLV tlv_ : (TLV[]) tlv)
				{
					length += tlv_ != null ? tlv_.getLength() : 0;
					tlvs.add(tlv_ != null ? tlv_ : EMPTY_ARRAY);
				}
			}
			else if (tlv instanceof ByteSequence)
			{
				length += ((ByteSequence) tlv).getLength();
				// Other ByteSequence kinds are converted to bytes, so only TLV parts keep their
				// identity as children.
				tlvs.add(((ByteSequence) tlv).toByteArray());
			}
			else if (tlv instanceof ByteSequence[])
			{
				for (ByteSequence bs : (ByteSequence[]) tlv)
				{
					length += bs != null ? bs.getLength() : 0;
					tlvs.add(bs != null ? bs.toByteArray() : EMPTY_ARRAY);
				}
			}
			else if (tlv instanceof String)
			{
				byte[] b = StringUtil.parseByteArray((String) tlv);
				
				length += b.length;
				tlvs.add(b);
			}
			else
			{
				throw new IllegalArgumentException("cannot decode an instance of " + ClassUtil.getSimpleClassName(tlv.getClass()) + " into a TLV");
			}
			
			if (length < 0)
			{
				throw new IllegalArgumentException("total size of TLV exceeds " + Integer.MAX_VALUE);
			}
		}
		
		EnumMap<Type, Pair<byte[], Integer>> tags = getTagBytes(tag, Type.ANY_VALID, Type.INVALID);
		EnumMap<Type, Pair<byte[], Integer>> lengths = getLengthBytes(length, Type.ANY_VALID, Type.INVALID);
		
		tags.keySet().retainAll(lengths.keySet());
		lengths.keySet().retainAll(tags.keySet());
		
		if (tags.size() > 1)
		{
			tags.keySet().remove(Type.INVALID);
			lengths.keySet().remove(Type.INVALID);
		}
		
		tags.keySet().retainAll(Type.asSet(type));
		lengths.keySet().retainAll(tags.keySet());
		
		if (tags.isEmpty())
		{
			throw new IllegalArgumentException("not interpretable as " + Type.toString(type) + ": tag=" + StringUtil.toHexString(tag, 8) + ", length=" + length);
		}
		else if (tags.size() == 1)
		{
			Type detected = tags.keySet().iterator().next();
			
			this.types = EnumSet.of(detected);
			this.data = encode(detected, tags.get(detected), lengths.get(detected), join(tlvs));
			
			if (detected != Type.INVALID)
			{
				int i = 0;
				
				this.childTLVs = new TLV[tlvs.size()];
				
				for (Object tlv : tlvs)
				{
					if (type == Type.BER_TLV)
					{
						if (tlv instanceof TLV)
						{
							if (((TLV) tlv).detectTypes(Type.BER_TLV, Type.COMPREHENSION_TLV).isEmpty())
							{
								throw new IllegalArgumentException(tlv.toString() + " is not interpretable as " + Type.toString(Type.BER_TLV, Type.COMPREHENSION_TLV));
							}
							
							this.childTLVs[i++] = (TLV) tlv;
						}
						else
						{
							this.childTLVs[i++] = new TLV((byte[]) tlv, Type.BER_TLV, Type.COMPREHENSION_TLV);
						}
					}
					else
					{
						this.childTLVs[i++] = tlv instanceof TLV ? (TLV) tlv : new TLV((byte[]) tlv);
					}
				}
			}
		}
		else
		{
			byte[] value = join(tlvs);
			byte[] bytes;
			int i;
			
			for (Type possible : Type.asSet(Type.ANY_VALID))
			{
				if (tags.containsKey(possible))
				{
					bytes = encode(possible, tags.get(possible), lengths.get(possible), value);
					
					if (this.types == null)
					{
						this.types = EnumSet.of(possible);
						this.data = bytes;
					}
					else if (Arrays.equals(this.data, bytes))
					{
						this.types.add(possible);
					}
				}
			}
			
			i = 0;
			this.childTLVs = new TLV[tlvs.size()];
			
			for (Object tlv : tlvs)
			{
				this.childTLVs[i++] = tlv instanceof TLV ? (TLV) tlv : new TLV((byte[]) tlv);
			}
		}
	}
	
	/**
	 * Instantiates a <code>TLV</code> object representing the given data.
	 * 
	 * @param tlv
	 *            the data
	 * @see TLV#TLV(byte[], Type...)
	 */
	public TLV(byte[] tlv)
	{
		// Any bytes are accepted. Types are detected on first use and can come out empty when a
		// header is recognised but its length does not match the data.
		this.data = Arrays.copyOf(tlv, tlv.length);
	}
	
	/**
	 * Instantiates a <code>TLV</code> object representing the given data of one of the given <code>TLV</code> <code>Type</code>s.
	 * 
	 * @param tlv
	 *            the data
	 * @param allowed
	 *            the <code>Type</code>s allowed (if multiple ones are possible, the resulting <code>TLV</code> instance will have all of them)
	 * @throws IllegalArgumentException
	 *             if the given byte sequence is not a valid <code>TLV</code> of one of the given <code>Type</code>s
	 */
	public TLV(byte[] tlv, Type... allowed)
	{
		this(tlv);
		
		// Detection runs with the allowed filter first, so from here on the cached set holds only
		// allowed formats. A later is() for another format detects again.
		if (detectTypes(allowed).isEmpty())
		{
			throw new IllegalArgumentException(StringUtil.toHexString(tlv, 2) + " is not interpretable as " + Type.toString(allowed));
		}
	}
	
	/**
	 * Instantiates a <code>TLV</code> object representing the <code>TLV</code> contained in the given data buffer.
	 * 
	 * @param data
	 *            the data buffer containing the <code>TLV</code> (remaining data in the data buffer will be ignored)
	 * @param offset
	 *            offset of <code>TLV</code> in the data buffer
	 * @param length
	 *            length of <code>TLV</code> in the data buffer
	 * @throws IndexOutOfBoundsException
	 *             if the given data buffer byte range is out of bounds
	 * @see TLV#TLV(byte[], int, int, Type...)
	 */
	public TLV(byte[] data, int offset, int length)
	{
		this.data = new byte[length];
		System.arraycopy(data, offset, this.data, 0, length);
	}
	
	/**
	 * Instantiates a <code>TLV</code> object representing the <code>TLV</code> contained in the given data buffer.
	 * 
	 * @param data
	 *            the data buffer containing the <code>TLV</code> (remaining data in the data buffer will be ignored)
	 * @param offset
	 *            offset of <code>TLV</code> in the data buffer
	 * @param length
	 *            length of <code>TLV</code> in the data buffer
	 * @param allowed
	 *            the <code>Type</code>s allowed
	 * @throws IllegalArgumentException
	 *             if the given data contents is not a valid <code>TLV</code> of one of the given <code>Type</code>s
	 * @throws IndexOutOfBoundsException
	 *             if the given data buffer byte range is out of bounds
	 */
	public TLV(byte[] data, int offset, int length, Type... allowed)
	{
		this(data, offset, length);
		
		if (detectTypes(allowed).isEmpty())
		{
			throw new IllegalArgumentException(StringUtil.toHexString(Arrays.copyOfRange(data, offset, offset + length), 2) + " is not interpretable as " + Type.toString(allowed));
		}
	}
	
	/**
	 * Instantiates a <code>TLV</code> object representing the given data.
	 * 
	 * @param tlv
	 *            the data
	 * @see TLV#TLV(ByteSequence, Type...)
	 */
	public TLV(ByteSequence tlv)
	{
		this(tlv.toByteArray());
	}
	
	/**
	 * Instantiates a <code>TLV</code> object representing the given data of one of the given <code>TLV</code> <code>Type</code>s.
	 * 
	 * @param tlv
	 *            the data
	 * @param allowed
	 *            the <code>Type</code>s allowed (if multiple ones are possible, the resulting <code>TLV</code> instance will have all of them)
	 * @throws IllegalArgumentException
	 *             if the given byte sequence is not a valid <code>TLV</code> of one of the given <code>Type</code>s
	 */
	public TLV(ByteSequence tlv, Type... allowed)
	{
		this(tlv.toByteArray(), allowed);
	}
	
	/**
	 * Instantiates a <code>TLV</code> object representing the given data.
	 * 
	 * @param tlv
	 *            the data, represented as hex string
	 * @see TLV#TLV(String, Type...)
	 */
	public TLV(String tlv)
	{
		this(StringUtil.parseByteArray(tlv));
	}
	
	/**
	 * Instantiates a <code>TLV</code> object representing the given data of one of the given <code>TLV</code> <code>Type</code>s.
	 * 
	 * @param tlv
	 *            the data, represented as hex string
	 * @param allowed
	 *            the <code>Type</code>s allowed (if multiple ones are possible, the resulting <code>TLV</code> instance will have all of them)
	 * @throws IllegalArgumentException
	 *             if the given string is not a valid <code>TLV</code> of one of the given <code>Type</code>s
	 */
	public TLV(String tlv, Type... allowed)
	{
		this(StringUtil.parseByteArray(tlv), allowed);
	}
	
	/**
	 * Gets the tag contained in the <code>TLV</code>.
	 * <p>
	 * Side-effect: if multiple representations are possible, <code>Type</code>s yielding a different tag than the first one are dropped.
	 * 
	 * @return the tag (may be <code>0</code>)
	 * @throws IllegalStateException
	 *             if no tag can be detected
	 */
	public int getTag()
	{
		// Only the cached types are decoded.
		EnumMap<Type, Quadruple<Integer, Integer, Integer, Integer>> tagAndLengths = decodeTagAndLength(this.data, 0, detectTypes(Type.ANY_VALID, Type.INVALID).toArray(new Type[0]));
		Quadruple<Integer, Integer, Integer, Integer> tagAndLength;
		int result;
		
		switch (tagAndLengths.size())
		{
			case 0:
			throw new IllegalStateException("no tag detectable in " + toString());
			
			case 1:
			result = tagAndLengths.values().iterator().next().element1;
			break;
			
			default:
			result = -1;
			boolean found = false;
			
			// The first format in declaration order is the reference, and formats that read a
			// different tag are dropped from the cache. Example: 00 01 00 is BER-TLV tag 00 with
			// value 00 and also DGI tag 0001 with an empty value. getTag returns 0 and drops DGI.
			for (Type type : Type.asSet(Type.ANY_VALID))
			{
				if ((tagAndLength = tagAndLengths.get(type)) != null)
				{
					if (!found)
					{
						result = tagAndLength.element1;
						found = true;
					}
					else if (result != tagAndLength.element1)
					{
						// forget about it - tag differs
						this.types.remove(type);
					}
				}
			}
			
			break;
		}
		
		return result;
	}
	
	/**
	 * Gets the value contained in the <code>TLV</code>.
	 * <p>
	 * Side-effect: if multiple representations are possible, <code>Type</code>s yielding a different value offset than the first one are dropped.
	 * 
	 * @return the value (may be empty)
	 * @throws IllegalStateException
	 *             if no value can be detected
	 */
	public byte[] getValue()
	{
		EnumMap<Type, Quadruple<Integer, Integer, Integer, Integer>> tagAndLengths = decodeTagAndLength(this.data, 0, detectTypes(Type.ANY_VALID, Type.INVALID).toArray(new Type[0]));
		Quadruple<Integer, Integer, Integer, Integer> tagAndLength;
		byte[] result;
		int offset;
		
		switch (tagAndLengths.size())
		{
			case 0:
			throw new IllegalStateException("no value detectable in " + toString());
			
			case 1:
			tagAndLength = tagAndLengths.values().iterator().next();
			// The value runs from the end of the header to the end of data. The encoded length is
			// not used, which works because detection demands an exact fit. For an indefinite
			// BER-TLV the value includes the trailing 00 00.
			offset = tagAndLength.element2 + tagAndLength.element4;
			result = this.data.length > offset ? Arrays.copyOfRange(this.data, offset, this.data.length) : EMPTY_ARRAY;
			break;
			
			default:
			result = null;
			offset = -1;
			
			// With 00 01 00, the BER-TLV value starts at offset 2 and the DGI value at offset 3,
			// so DGI is dropped.
			for (Type type : Type.asSet(Type.ANY_VALID))
			{
				if ((tagAndLength = tagAndLengths.get(type)) != null)
				{
					if (result == null)
					{
						offset = tagAndLength.element2 + tagAndLength.element4;
						result = this.data.length > offset ? Arrays.copyOfRange(this.data, offset, this.data.length) : EMPTY_ARRAY;
					}
					else if (offset != tagAndLength.element2 + tagAndLength.element4)
					{
						// forget about it - value byte offset differs
						this.types.remove(type);
					}
				}
			}
			
			break;
		}
		
		return result;
	}
	
	/**
	 * Gets the child <code>TLV</code>s contained in the <code>TLV</code>.
	 * 
	 * @return the child <code>TLV</code>s contained in this <code>TLV</code>, i.e. an empty array in case the <code>TLV</code> is invalid
	 */
	public TLV[] getValues()
	{
		if (this.childTLVs == null)
		{
			// The children are decoded lazily and cached, and an INVALID TLV has none. A tail that
			// no format recognises becomes a single INVALID child.
			this.childTLVs = detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID) ? new TLV[0] : decode(getValue());
			
			if (this.childTLVs.length > 0 && hasIndefiniteEncoding())
			{
				// The 00 00 terminator is decoded as the last child of an indefinite value and
				// removed here, so the children match those of the definite form.
				if (END_OF_CONTENTS.equals(this.childTLVs[this.childTLVs.length - 1]))
				{
					this.childTLVs = Arrays.copyOf(this.childTLVs, this.childTLVs.length - 1);
				}
			}
		}
		
		// A copy keeps callers from altering the cache. A zero-length array cannot be altered and
		// is returned as it is.
		return this.childTLVs.length == 0 ? this.childTLVs : Arrays.copyOf(this.childTLVs, this.childTLVs.length);
	}
	
	/**
	 * Gets the byte length of the value field, i.e. the length of the <code>TLV</code> not considering the bytes for encoding the tag and length.
	 * <p>
	 * Side-effect: if multiple representations are possible, <code>Type</code>s yielding a different value length than the first one are dropped.
	 * 
	 * @return the value field length
	 */
	public int getValueLength()
	{
		EnumMap<Type, Quadruple<Integer, Integer, Integer, Integer>> tagAndLengths = decodeTagAndLength(this.data, 0, detectTypes(Type.ANY_VALID, Type.INVALID).toArray(new Type[0]));
		Quadruple<Integer, Integer, Integer, Integer> tagAndLength;
		int result;
		
		switch (tagAndLengths.size())
		{
			case 0:
			throw new IllegalStateException("no value detectable in " + toString());
			
			case 1:
			tagAndLength = tagAndLengths.values().iterator().next();
			// This is computed from the data length, so for an indefinite BER-TLV it counts the 00
			// 00 terminator too.
			result = this.data.length - (tagAndLength.element2 + tagAndLength.element4);
			break;
			
			default:
			result = -1;
			
			for (Type type : Type.asSet(Type.ANY_VALID))
			{
				if ((tagAndLength = tagAndLengths.get(type)) != null)
				{
					if (result < 0)
					{
						result = this.data.length - (tagAndLength.element2 + tagAndLength.element4);
					}
					else if (result != this.data.length - (tagAndLength.element2 + tagAndLength.element4))
					{
						// forget about it - value length differs
						this.types.remove(type);
					}
				}
			}
			
			break;
		}
		
		return result;
	}
	
	/**
	 * Gets a value byte from the <code>TLV</code>.
	 * 
	 * @param offset
	 *            the offset in the <code>TLV</code> value from which to get the value
	 * @return the value byte
	 * @throws IndexOutOfBoundsException
	 *             if <code>offset</code> is out of bounds
	 */
	public byte getValueByte(int offset)
	{
		byte[] value = getValue();
		
		if (offset < 0 || offset >= value.length)
		{
			throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
		}
		
		return value[offset];
	}
	
	/**
	 * Gets a value byte range from the <code>TLV</code>.
	 * 
	 * @param offset
	 *            the offset in the <code>TLV</code> value from which to get the value
	 * @param length
	 *            the number of byte(s) after <code>offset</code> to get
	 * @return the value byte range, i.e. <code>length</code> bytes starting at <code>offset</code> within the <code>TLV</code> value
	 * @throws IndexOutOfBoundsException
	 *             if <code>offset</code> is out of bounds
	 */
	public byte[] getValueRange(int offset, int length)
	{
		int end = offset + length;
		
		checkValueMinLength(end);
		
		return Arrays.copyOfRange(getValue(), offset, end);
	}
	
	/**
	 * Gets an unsigned value byte from the <code>TLV</code>.
	 * 
	 * @param offset
	 *            the offset in the <code>TLV</code> value from which to get the value
	 * @return the unsigned value byte
	 * @throws IndexOutOfBoundsException
	 *             if <code>offset</code> is out of bounds
	 */
	public int getValueByteUnsigned(int offset)
	{
		return getValueByte(offset) & 0xff;
	}
	
	/**
	 * Gets a value short from the <code>TLV</code>.
	 * 
	 * @param offset
	 *            the offset in the <code>TLV</code> value from which to get the value
	 * @return the value short
	 * @throws IndexOutOfBoundsException
	 *             if <code>offset</code> is out of bounds
	 */
	public short getValueShort(int offset)
	{
		byte[] value = getValue();
		
		// shorts use 2 bytes, so there has to be another byte after the given one!
		if (offset < 0 || offset >= value.length - 1)
		{
			throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
		}
		
		// The high byte is sign-extended and the cast keeps 16 bits: 80 01 gives -32767 (0x8001).
		return (short) (value[offset] << 8 | value[offset + 1] & 0xff);
	}
	
	/**
	 * Gets an unsigned value short from the <code>TLV</code>.
	 * 
	 * @param offset
	 *            the offset in the <code>TLV</code> value from which to get the value
	 * @return the unsigned value short
	 * @throws IndexOutOfBoundsException
	 *             if <code>offset</code> is out of bounds
	 */
	public int getValueShortUnsigned(int offset)
	{
		return getValueShort(offset) & 0xffff;
	}
	
	/**
	 * Gets a value int from the <code>TLV</code>.
	 * 
	 * @param offset
	 *            the offset in the <code>TLV</code> value from which to get the value
	 * @return the value int
	 * @throws IndexOutOfBoundsException
	 *             if <code>offset</code> is out of bounds
	 */
	public int getValueInt(int offset)
	{
		// The signed high half is shifted up and the unsigned low half is ORed in: 80 00 00 01
		// gives 0x80000001. The second call checks that the bytes at offset + 2 and offset + 3
		// exist.
		return (int)getValueShort(offset) << 16 | getValueShortUnsigned(offset + 2);
	}
	
	/**
	 * Gets an unsigned value int from the <code>TLV</code>.
	 * 
	 * @param offset
	 *            the offset in the <code>TLV</code> value from which to get the value
	 * @return the unsigned value int
	 * @throws IndexOutOfBoundsException
	 *             if <code>offset</code> is out of bounds
	 */
	public long getValueIntUnsigned(int offset)
	{
		return getValueInt(offset) & 0xFFFFFFFFL;
	}
	
	/**
	 * Gets a value long from the <code>TLV</code>.
	 * 
	 * @param offset
	 *            the offset in the <code>TLV</code> value from which to get the value
	 * @return the value long
	 * @throws IndexOutOfBoundsException
	 *             if <code>offset</code> is out of bounds
	 */
	public long getValueLong(int offset)
	{
		// Same pattern over two ints. Taking the low half unsigned keeps its sign bit from
		// spreading into the high half.
		return (long)getValueInt(offset) << 32 | getValueIntUnsigned(offset + 4);
	}
	
	/**
	 * Indicates if the <code>TLV</code> is a constructed BER-TLV.
	 * 
	 * @return <code>true</code> if constructed, else <code>false</code>
	 */
	public boolean isConstructed()
	{
		if (this.detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.BER_TLV))
		{
			// constructed flag in first tag byte (0: primitive, 1: constructed)
			return (this.data[0] & 0x20) != 0;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Checks if this <code>TLV</code> is a BER-TLV whose constructed parts recursively contain only BER-TLVs (and, if allowed, COMPREHENSION-TLVs).
	 * 
	 * @param allowComprehension
	 *            whether to allow COMPREHENSION-TLV values wherever BER-TLV values are allowed
	 * @return <code>true</code> if strict, <code>false</code> otherwise
	 * @see TLV#checkBERstrict(boolean)
	 */
	public boolean isBERstrict(boolean allowComprehension)
	{
		// checkBERstrict reports failure through assert, so this returns false only when
		// assertions are enabled for this class.
		try
		{
			checkBERstrict(allowComprehension);
			
			return true;
		}
		catch (AssertionError ae)
		{
			return false;
		}
	}
	
	/**
	 * Returns a BER-TLV representing the same tag and child <code>TLV</code>s as this BER-TLV, but encoded with indefinite length (terminated by the <i>end of contents</i> <code>TLV</code> <code>00 00</code>) or with definite length.
	 * <p>
	 * If this <code>TLV</code> already has the requested encoding, it is returned itself. Only the outermost length encoding is changed.
	 * 
	 * @param indefinite
	 *            whether the result shall contain encoded indefinite length (<code>true</code>) or encoded definite length (<code>false</code>)
	 * @return a BER-TLV encoded as indicated by parameter <code>indefinite</code>
	 * @throws UnsupportedOperationException
	 *             if this is not a BER-TLV or does not contain a chain of valid <code>TLV</code>s
	 */
	public TLV indefiniteEncoding(boolean indefinite)
	{
		if (detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.BER_TLV))
		{
			TLV result = this;
			// element3 is -1 exactly for an indefinite length.
			Quadruple<Integer, Integer, Integer, Integer> tl = decodeTagAndLength(this.data, 0, Type.BER_TLV).get(Type.BER_TLV);
			ArrayList<Object> tlvs;
			
			// getValues() fills childTLVs, so the loop below can read the cache directly.
			tlvs = new ArrayList<>(Arrays.asList(getValues()));
			
			// only chains of valid TLVs can be re-encoded
			for (TLV tlv : this.childTLVs)
			{
				if (tlv.detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID))
				{
					throw new UnsupportedOperationException(toString() + " does not contain a chain of valid TLVs");
				}
			}
			
			if (indefinite && tl.element3 != -1)
			{
				// definite TLV to indefinite TLV: append END_OF_CONTENTS
				tlvs.add(END_OF_CONTENTS);
				result = new TLV(encode(Type.BER_TLV, getTagBytes(getTag(), Type.BER_TLV).get(Type.BER_TLV), new Pair<>(new byte[] { (byte) 0x80 }, 1), join(tlvs)), Type.BER_TLV);
				// The new TLV shares the child array. Callers never see that array directly,
				// because getValues returns copies.
				result.childTLVs = this.childTLVs;
			}
			else if (!indefinite && tl.element3 == -1)
			{
				// indefinite TLV to definite TLV: child TLVs no longer contain END_OF_CONTENTS
				byte[] value = join(tlvs);
				result = new TLV(encode(Type.BER_TLV, getTagBytes(getTag(), Type.BER_TLV).get(Type.BER_TLV), getLengthBytes(value.length, Type.BER_TLV).get(Type.BER_TLV), value), Type.BER_TLV);
				result.childTLVs = this.childTLVs;
			}
			
			return result;
		}
		else
		{
			throw new UnsupportedOperationException(toString() + " is not a " + Type.BER_TLV);
		}
	}
	
	/**
	 * Indicates if the <code>TLV</code> is a BER-TLV using indefinite length encoding.
	 * 
	 * @return <code>true</code> if BER-TLV using indefinite length encoding, <code>false</code> otherwise
	 */
	public boolean hasIndefiniteEncoding()
	{
		return detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.BER_TLV) && decodeTagAndLength(this.data, 0, Type.BER_TLV).get(Type.BER_TLV).element3 == -1;
	}
	
	/**
	 * Gets the number of child <code>TLV</code>s contained in the <code>TLV</code>.
	 * <p>
	 * Note: This method is more efficient than <code>getValues().length</code>.
	 * 
	 * @return the number of child <code>TLV</code>s contained in this <code>TLV</code>.
	 * @see TLV#getValues()
	 */
	public int numberOfChildTLVs()
	{
		// Once the cache is filled, this avoids the copy that getValues makes.
		return (this.childTLVs != null ? this.childTLVs : getValues()).length;
	}
	
	/**
	 * Returns a <code>TLV</code> with the same tag as this one and the given child <code>TLV</code> appended to the child <code>TLV</code>s.
	 * 
	 * @param child
	 *            the child <code>TLV</code> to add (may be <code>null</code>, then <code>this</code> is returned)
	 * @return the resulting <code>TLV</code> 
	 * @throws UnsupportedOperationException
	 *             if this <code>TLV</code> is invalid or the result is no longer representable as any of its prior <code>Type</code>s
	 * @see TLV#indefiniteEncoding(boolean)
	 */
	public TLV add(TLV child)
	{
		if (detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID))
		{
			throw new UnsupportedOperationException("cannot add child TLV to an invalid TLV");
		}
		
		TLV result = this;
		
		if (child != null)
		{
			// Child instances are kept by reference in the new TLV.
			ArrayList<Object> tlvs = new ArrayList<>(Arrays.asList(this.childTLVs != null ? this.childTLVs : getValues()));
			
			tlvs.add(child);
			
			byte[] value = join(tlvs);
			// Unlike the constructors, this does not request INVALID. The choice is also limited
			// to the formats this TLV currently has, and the first of them in declaration order
			// encodes the result.
			EnumMap<Type, Pair<byte[], Integer>> tags = getTagBytes(getTag(), Type.ANY_VALID);
			EnumMap<Type, Pair<byte[], Integer>> lengths = getLengthBytes(value.length, Type.ANY_VALID);
			
			tags.keySet().retainAll(lengths.keySet());
			lengths.keySet().retainAll(tags.keySet());

			tags.keySet().retainAll(this.types);
			lengths.keySet().retainAll(this.types);
			
			if (tags.isEmpty())
			{
				throw new UnsupportedOperationException("no longer representable as " + Type.toString(this.types.toArray(new Type[this.types.size()])) + " after adding " + child);
			}
			else
			{
				Type type = tags.keySet().iterator().next();
				
				if (hasIndefiniteEncoding())
				{
					tlvs.add(END_OF_CONTENTS);
					
					result = new TLV(encode(Type.BER_TLV, tags.get(Type.BER_TLV), new Pair<>(new byte[] { (byte) 0x80 }, 1), join(tlvs)), Type.BER_TLV);
					
					// remove END_OF_CONTENTS again
					tlvs.remove(tlvs.size() - 1);
					
					// The child array leaves out END_OF_CONTENTS, matching what getValues returns
					// for an indefinite TLV.
					result.childTLVs = tlvs.toArray(new TLV[tlvs.size()]);
				}
				else
				{
					result = new TLV(encode(type, tags.get(type), lengths.get(type), value), this.types.toArray(new Type[this.types.size()]));
					result.childTLVs = tlvs.toArray(new TLV[tlvs.size()]);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a <code>TLV</code> with the same tag as this one and the first child <code>TLV</code> equal to the given one removed.
	 * 
	 * @param child
	 *            the child <code>TLV</code> to remove (if not contained, <code>this</code> is returned)
	 * @return the resulting <code>TLV</code> 
	 * @throws UnsupportedOperationException
	 *             if this <code>TLV</code> is invalid or the result is no longer representable as any of its prior <code>Type</code>s
	 * @see TLV#remove(int)
	 */
	public TLV remove(TLV child)
	{
		// Matching is by byte equality, so the first child with equal bytes is removed, even if it
		// is a different instance.
		int idx = indexOf(child);
		
		return idx >= 0 ? remove(idx) : this;
	}
	
	/**
	 * Returns a <code>TLV</code> with the same tag as this one and the child <code>TLV</code> at the given index removed.
	 * 
	 * @param index
	 *            the index of the child <code>TLV</code> to remove
	 * @return the resulting <code>TLV</code> 
	 * @throws IndexOutOfBoundsException
	 *             if <code>index</code> not in bounds
	 * @throws UnsupportedOperationException
	 *             if this <code>TLV</code> is invalid or the result is no longer representable as any of its prior <code>Type</code>s
	 */
	public TLV remove(int index)
	{
		if (detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID))
		{
			throw new UnsupportedOperationException("cannot remove child TLV from an invalid TLV");
		}
		
		ArrayList<Object> tlvs = new ArrayList<>(Arrays.asList(this.childTLVs != null ? this.childTLVs : getValues()));
		
		if (index < 0 || index >= tlvs.size())
		{
			throw new IndexOutOfBoundsException("no child TLV available for index " + index);
		}

		Object child = tlvs.remove(index);
		
		byte[] value = join(tlvs);
		EnumMap<Type, Pair<byte[], Integer>> tags = getTagBytes(getTag(), Type.ANY_VALID);
		EnumMap<Type, Pair<byte[], Integer>> lengths = getLengthBytes(value.length, Type.ANY_VALID);
		
		tags.keySet().retainAll(lengths.keySet());
		lengths.keySet().retainAll(tags.keySet());

		tags.keySet().retainAll(this.types);
		lengths.keySet().retainAll(this.types);
		
		TLV result;
		
		if (tags.isEmpty())
		{
			throw new UnsupportedOperationException("no longer representable as " + Type.toString(this.types.toArray(new Type[this.types.size()])) + " after removing " + child);
		}
		
		Type type = tags.keySet().iterator().next();
		
		if (hasIndefiniteEncoding())
		{
			tlvs.add(END_OF_CONTENTS);
			
			result = new TLV(encode(Type.BER_TLV, tags.get(Type.BER_TLV), new Pair<>(new byte[] { (byte) 0x80 }, 1), join(tlvs)), Type.BER_TLV);
			
			// remove END_OF_CONTENTS again
			tlvs.remove(tlvs.size() - 1);
			
			result.childTLVs = tlvs.toArray(new TLV[tlvs.size()]);
		}
		else
		{
			result = new TLV(encode(type, tags.get(type), lengths.get(type), value), this.types.toArray(new Type[this.types.size()]));
			result.childTLVs = tlvs.toArray(new TLV[tlvs.size()]);
		}
		
		return result;
	}
	
	/**
	 * Searches the child <code>TLV</code>s (not recursively) for a <code>TLV</code> having the given <code>tag</code>.
	 * 
	 * @param tag
	 *            the tag to seek
	 * @return the first child <code>TLV</code> having the given <code>tag</code>, or <code>null</code> if none is found
	 */
	public TLV find(int tag)
	{
		for (TLV tlv : this)
		{
			if (tlv.getTag() == tag)
			{
				return tlv;
			}
		}
		
		return null;
	}
	
	/**
	 * Searches the child <code>TLV</code>s (not recursively) for a <code>TLV</code> having any of the given <code>tags</code>.
	 * 
	 * @param tags
	 *            the tags to seek
	 * @return the first child <code>TLV</code> having any of the given <code>tags</code>, or <code>null</code> if none is found
	 */
	public TLV find(int... tags)
	{
		for (TLV tlv : this)
		{
			for (int tag : tags)
			{
				if (tlv.getTag() == tag)
				{
					return tlv;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Searches the child <code>TLV</code>s (not recursively) for the next <code>TLV</code> having the given <code>tag</code> after <code>from</code>.
	 * 
	 * @param tag
	 *            the tag to seek
	 * @param from
	 *            the child <code>TLV</code> after which to start searching (<code>null</code> to search from the first child)
	 * @return the next child <code>TLV</code> having the given <code>tag</code>, or <code>null</code> if none is found
	 * @throws IllegalArgumentException
	 *             in case <code>from</code> is not a child of this <code>TLV</code>
	 */
	public TLV findNext(int tag, TLV from)
	{
		// END_OF_CONTENTS here only marks "from not yet passed", and null means matching is
		// active. from is compared by identity. That works because getValues copies the array but
		// hands out the same cached child instances every time.
		TLV result = from == null ? null : END_OF_CONTENTS;
		
		for (TLV tlv : this)
		{
			if (result == END_OF_CONTENTS && tlv == from)
			{
				result = null;
			}
			else if (result == null && tlv.getTag() == tag)
			{
				return tlv;
			}
		}
		
		// Still the marker after the loop, so from was never met.
		if (result == END_OF_CONTENTS)
		{
			throw new IllegalArgumentException("from-TLV is not a child of this TLV");
		}
		
		return null;
	}
	
	/**
	 * Searches the child <code>TLV</code>s (not recursively) for the next <code>TLV</code> having any of the given <code>tags</code> after <code>from</code>.
	 * 
	 * @param from
	 *            the child <code>TLV</code> after which to start searching (<code>null</code> to search from the first child)
	 * @param tags
	 *            the tags to seek
	 * @return the next child <code>TLV</code> having any of the given <code>tags</code>, or <code>null</code> if none is found
	 * @throws IllegalArgumentException
	 *             in case <code>from</code> is not a child of this <code>TLV</code>
	 */
	public TLV findNext(TLV from, int... tags)
	{
		TLV result = from == null ? null : END_OF_CONTENTS;
		
		for (TLV tlv : this)
		{
			if (result == END_OF_CONTENTS && tlv == from)
			{
				result = null;
			}
			else if (result == null)
			{
				for (int tag : tags)
				{
					if (tlv.getTag() == tag)
					{
						return tlv;
					}
				}
			}
		}
		
		if (result == END_OF_CONTENTS)
		{
			throw new IllegalArgumentException("from-TLV is not a child of this TLV");
		}
		
		return null;
	}
	
	/**
	 * Searches the child <code>TLV</code>s list for the given <code>TLV</code> and returns its index or -1 in case the child <code>TLV</code> was not found.
	 * <p>
	 * Equality of <code>TLV</code>s follows the semantic of <code>TLV.equals()</code>, i.e. the underlying byte sequences need to be identical for <code>TLV</code>s to be considered equal.
	 * 
	 * @param child
	 *            the <code>TLV</code> to seek among the child <code>TLV</code>s
	 * @return the smallest index of the seeked child <code>TLV</code> or -1 if not found
	 */
	public int indexOf(TLV child)
	{
		TLV[] tlvs = this.childTLVs != null ? this.childTLVs : getValues();
		
		for (int i = 0; i < tlvs.length; i++)
		{
			if (tlvs[i].equals(child))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Indicates if the <code>TLV</code> is interpretable as one of the given <code>TLV</code> <code>Type</code>s.
	 * <p>
	 * Side-effect: the detected <code>Type</code>s will be reset and re-detected if none of them is amongst the given ones.
	 * 
	 * @param type
	 *            the <code>Type</code>s to check
	 * @return <code>true</code> if interpretable as <code>type</code>, else <code>false</code>
	 */
	public boolean is(Type... type)
	{
		// The cache is asked first. If none of the requested formats is cached, the cache is
		// dropped and detected again, since earlier narrowing (getTag, getValue, an allowed list)
		// may have removed a format the bytes still support.
		EnumSet<Type> requested = Type.asSet(type);
		
		requested.retainAll(detectTypes(Type.ANY_VALID, Type.INVALID));
		
		if (requested.isEmpty())
		{
			// re-detect, as prior Type(s) are not those now requested
			this.types = null;
			requested = Type.asSet(type);
			requested.retainAll(detectTypes(Type.ANY_VALID, Type.INVALID));
		}
		
		return !requested.isEmpty();
	}
	
	/**
	 * Converts the <code>TLV</code> to the given <code>TLV</code> <code>Type</code>.
	 * 
	 * @param type
	 *            the <code>Type</code> to use
	 * @return the converted <code>TLV</code>
	 * @throws UnsupportedOperationException
	 *             in case the <code>TLV</code> cannot be represented as the given <code>Type</code>
	 */
	public TLV as(Type type)
	{
		// A single cached format equal to the request returns this unchanged. Otherwise the TLV is
		// rebuilt from tag and value, and the header bytes may change.
		if (this.types == null)
		{
			detectTypes(Type.ANY_VALID, Type.INVALID);
		}
		
		if (this.types.size() == 1 && this.types.contains(type))
		{
			return this;
		}
		else if (type == Type.INVALID || this.types.contains(Type.INVALID))
		{
			throw new UnsupportedOperationException(toString() + " cannot be represented as " + Type.toString(type));
		}
		else
		{
			try
			{
				// getTag and getValue may narrow this TLV's cached types as a side effect.
				return new TLV(getTag(), getValue(), type);
			}
			catch (IllegalArgumentException iax)
			{
				throw new UnsupportedOperationException(toString() + " cannot be represented as " + Type.toString(type), iax);
			}
		}
	}
		
// *** check methods ***
	
	/**
	 * Asserts the <code>TLV</code> contains exactly the given byte sequence.
	 * 
	 * @param data
	 *            the byte sequence expected to be contained in this <code>TLV</code>
	 * @throws AssertionError
	 *             if the <code>TLV</code> does not contain exactly the given byte sequence
	 */
	public TLV checkExact(byte... data)
	{
		// A mismatch is reported only through assert. With assertions disabled for this class, the
		// method just returns this.
		if (!Arrays.equals(this.data, data))
		{
			int idx = 0;
			int minlen = Math.min(this.data.length, data.length);
			
			// detect first differing byte
			for (; idx < minlen && this.data[idx] == data[idx]; idx++) {}
			
			assert false: toString() + " differs from expected " + StringUtil.toHexString(data, 2) + ", first difference at index " + idx;
		}
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> contains exactly the given byte sequence.
	 * 
	 * @param data
	 *            the byte sequence expected to be contained in this <code>TLV</code>
	 * @throws AssertionError
	 *             if the <code>TLV</code> does not contain exactly the given byte sequence
	 */
	public TLV checkExact(ByteSequence data)
	{
		return checkExact(data.toByteArray());
	}

	/**
	 * Asserts the <code>TLV</code> contains exactly the given byte sequence.
	 * 
	 * @param data
	 *            the byte sequence expected to be contained in this <code>TLV</code> (here: hex string)
	 * @throws AssertionError
	 *             if the <code>TLV</code> does not contain exactly the given byte sequence
	 */
	public TLV checkExact(String data)
	{
		return checkExact(StringUtil.parseByteArray(data));
	}
	
	/**
	 * Asserts the <code>TLV</code> contains exactly the byte sequence of the given <code>TLV</code>.
	 * 
	 * @param tlv
	 *            the <code>TLV</code> expected to be equal to this <code>TLV</code>
	 * @throws AssertionError
	 *             if the <code>TLV</code> does not contain exactly the byte sequence of the given <code>TLV</code>
	 */
	public TLV checkExact(TLV tlv)
	{
		if (!Arrays.equals(this.data, tlv.data))
		{
			int idx = 0;
			int minlen = Math.min(this.data.length, tlv.data.length);
			
			// detect first differing byte
			for (; idx < minlen && this.data[idx] == tlv.data[idx]; idx++) {}
			
			assert false: toString() + " differs from expected " + tlv.toString() + ", first difference at index " + idx;
		}
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> tag is equal to one of the given tags.
	 * 
	 * @param tags
	 *            the expected tag(s)
	 * @throws AssertionError
	 *             if the <code>TLV</code> tag does not match at least one of the given tags
	 */
	public TLV checkTag(int... tags)
	{
		int tag = getTag();
		
		if (tags.length == 1)
		{
			assert tags[0] == tag: "actual tag (" + tagToString(tag) + ") differs from expected tag (" + tagToString(tags[0]) + ')';
		}
		else
		{
			for (int i = tags.length; i > 0;)
			{
				if (tags[--i] == tag)
				{
					return this;
				}
			}
			
			assert false: "actual tag (" + tagToString(tag) + ") differs from all expected tags (" + tagsToString(tags) + ')';
		}
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> delivers exactly the given value bytes or none, if <code>data</code> is <code>null</code>.
	 * 
	 * @param data
	 *            the byte sequence expected to be the value of this <code>TLV</code> (here: byte array, may be <code>null</code>)
	 * @throws AssertionError
	 *             if the <code>TLV</code> does not deliver exactly the given value byte sequence or none, in case <code>data</code> is <code>null</code>
	 */
	public TLV checkValue(byte... data)
	{
		byte[] value = getValue();
		// A null expectation matches an empty value.
		boolean match = (data == null && value.length == 0) || Arrays.equals(value, data);
		
		if (!match)
		{
			int idx = 0;
			// With a null expectation nothing is compared, so the reported offset is 0.
			int minlen = data != null ? Math.min(value.length, data.length) : 0;
			
			// detect first differing byte
			for (; idx < minlen && value[idx] == data[idx]; idx++) {}
			
			assert match: "actual value " + StringUtil.toHexString(value, 2) + " differs from expected value " + StringUtil.toHexString(data, 2) + ", first difference at offset " + idx;
		}
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> delivers exactly the given value bytes or none, if <code>data</code> is <code>null</code>.
	 * 
	 * @param data
	 *            the byte sequence expected to be the value of this <code>TLV</code> (may be <code>null</code>)
	 * @throws AssertionError
	 *             if the <code>TLV</code> does not deliver exactly the given value byte sequence or none, in case <code>data</code> is <code>null</code>
	 */
	public TLV checkValue(ByteSequence data)
	{
		return checkValue(data != null ? data.toByteArray() : null);
	}

	/**
	 * Asserts the <code>TLV</code> delivers exactly the given value bytes or none, if <code>data</code> is <code>null</code>.
	 * 
	 * @param data
	 *            the byte sequence expected to be the value of this <code>TLV</code> (here: hex string, may be <code>null</code>)
	 * @throws AssertionError
	 *             if the <code>TLV</code> does not deliver exactly the given byte sequence or none, in case <code>data</code> is <code>null</code>
	 */
	public TLV checkValue(String data)
	{
		return checkValue(StringUtil.parseByteArray(data));
	}

	/**
	 * Asserts the <code>TLV</code> value field length is exactly <code>length</code>.
	 * 
	 * @param length
	 *            the value field byte length expected in this <code>TLV</code> 
	 * @throws AssertionError
	 *             if the <code>TLV</code> value field length is not exactly <code>length</code>
	 */
	public TLV checkValueLength(int length)
	{
		int valLen = getValueLength();
		
		assert valLen == length: "actual value length (" + valLen + ") differs from expected value length (" + length + ')';
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> value field length is equal or more than <code>minLength</code>.
	 * 
	 * @param minLength
	 *            the minimum value field byte length expected in this <code>TLV</code> 
	 * @throws AssertionError
	 *             if the <code>TLV</code> value field length is not equal or more than <code>minLength</code>
	 */
	public TLV checkValueMinLength(int minLength)
	{
		int valLen = getValueLength();
		
		assert valLen >= minLength: "actual value length (" + valLen + ") is smaller than expected value minimum length (" + minLength + ')';
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> value field length is equal or less than <code>maxLength</code>.
	 * 
	 * @param maxLength
	 *            the maximum value field byte length expected in this <code>TLV</code> 
	 * @throws AssertionError
	 *             if the <code>TLV</code> value field length is not equal or less than <code>maxLength</code>
	 */
	public TLV checkValueMaxLength(int maxLength)
	{
		int valLen = getValueLength();
		
		assert valLen <= maxLength: "actual value length (" + valLen + ") is larger than expected value maximum length (" + maxLength + ')';
		
		return this;
	}
	
	/**
	 * Asserts the given tag is the tag of the <code>TLV</code> and the <code>TLV</code> value exactly equals the given byte sequence.
	 * 
	 * @param tag
	 *            the tag
	 * @param data
	 *            the expected value (here: byte array)
	 * @throws AssertionError
	 *             if the given tag is not the tag of the <code>TLV</code> or if the <code>TLV</code> value does not exactly equal the given byte sequence
	 */
	public TLV checkExact(int tag, byte... data)
	{
		return checkTag(tag).checkValue(data);
	}
	
	/**
	 * Asserts the given tag is the tag of the <code>TLV</code> and the <code>TLV</code> value exactly equals the given byte sequence.
	 * 
	 * @param tag
	 *            the tag
	 * @param data
	 *            the expected value
	 * @throws AssertionError
	 *             if the given tag is not the tag of the <code>TLV</code> or if the <code>TLV</code> value does not exactly equal the given byte sequence
	 */
	public TLV checkExact(int tag, ByteSequence data)
	{
		return checkTag(tag).checkValue(data);
	}
	
	/**
	 * Asserts the given tag is the tag of the <code>TLV</code> and the <code>TLV</code> value exactly equals the given byte sequence.
	 * 
	 * @param tag
	 *            the tag
	 * @param data
	 *            the expected value (here: hex string)
	 * @throws AssertionError
	 *             if the given tag is not the tag of the <code>TLV</code> or if the <code>TLV</code> value does not exactly equal the given byte sequence
	 */
	public TLV checkExact(int tag, String data)
	{
		return checkTag(tag).checkValue(data);
	}
	
	/**
	 * Asserts the <code>TLV</code> is a constructed BER-TLV.
	 * 
	 * @throws AssertionError
	 *             if this is not a constructed BER-TLV
	 */
	public TLV checkConstructed()
	{
		assert isConstructed(): toString() + " is not a constructed BER-TLV";
		
        return this;
	}
	
	/**
	 * Asserts at least one child <code>TLV</code> has one of the given tags.
	 * 
	 * @param tags
	 *            the tags
	 * @throws AssertionError
	 *             if no child <code>TLV</code> with any of the given tags exists
	 */
	public TLV checkAnyTLV(int... tags)
	{
		for (TLV tlv : this)
		{
			for (int tag : tags)
			{
				if (tlv.getTag() == tag)
				{
					return this;
				}
			}
		}
		
		assert false: toString() + " has no child TLVs with any of the expected tags (" + tagsToString(tags) + ')';
		
		return this;
	}
	
	/**
	 * Asserts that for each of the given tags a child <code>TLV</code> having this tag exists.
	 * 
	 * @param tags
	 *            the tags
	 * @throws AssertionError
	 *             if for one of the given tags no child <code>TLV</code> exists
	 */
	public TLV checkAllTLVs(int... tags)
	{
		for (int tag : tags)
		{
			assert find(tag) != null: toString() + " has no child TLV with the expected tag (" + tagToString(tag) + ')';
		}
		
		return this;
	}

	/**
	 * Asserts each child <code>TLV</code> has one of the given tags.
	 * 
	 * @param tags
	 *            the tags
	 * @throws AssertionError
	 *             if the tag of a child <code>TLV</code> does not match any of the given tags
	 */
	public TLV checkOnlyTLVs(int... tags)
	{
		oneTLV:
		for (TLV tlv : this)
		{
			for (int tag : tags)
			{
				if (tlv.getTag() == tag)
				{
					continue oneTLV;
				}
			}
			
			assert false: toString() + " has a child " + tlv.toString() + " having a tag other than the expected tags (" + tagsToString(tags) + ')';
		}
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> is interpretable as one of the given <code>TLV</code> <code>Type</code>s.
	 * 
	 * @param types
	 *            the expected <code>Type</code>s
	 */
	public TLV checkType(Type... types)
	{
		assert is(types): toString() + " is not interpretable as " + Type.toString(types);
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> is a BER-TLV and, if constructed, all its child <code>TLV</code>s recursively are BER-TLVs (or COMPREHENSION-TLVs, if allowed).
	 * 
	 * @param allowComprehension
	 *            whether to allow COMPREHENSION-TLV values wherever BER-TLV values are allowed
	 */
	public TLV checkBERstrict(boolean allowComprehension)
	{
		checkType(Type.BER_TLV);
		
		if (isConstructed())
		{
			for (TLV tlv : this)
			{
				// Children narrow their own cached types through checkType. Children that are
				// COMPREHENSION-TLV only are not descended into.
				tlv.checkType(allowComprehension ? new Type[] { Type.BER_TLV, Type.COMPREHENSION_TLV } : new Type[] { Type.BER_TLV });
				
				if (tlv.is(Type.BER_TLV))
				{
					tlv.checkBERstrict(allowComprehension);
				}
			}
		}
		
		return this;
	}

	/**
	 * Asserts the byte at the given offset within the <code>TLV</code> value has one of the given <code>values</code> as value.
	 * 
	 * @param offset
	 *            the offset of the byte within the <code>TLV</code> value
	 * @param values
	 *            the expected byte values (if multiple ones are given, matching one is sufficient)
	 * @return this <code>TLV</code>
	 * @throws AssertionError
	 *             if the byte at the given offset within the <code>TLV</code> value does not have any of the given <code>values</code> as value
	 */
	public TLV checkValueByte(int offset, int... values)
	{
		// values needs at least one entry, since expected[0] below fails on an empty array.
		int[] expected = values;
		byte actual = checkValueMinLength(offset + 1).getValueByte(offset);
		
		if (expected.length > 1)
		{
			// This sorts a copy, so the caller's array keeps its order for the message, and the
			// smallest and largest entries land at the ends for the range check.
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		
		// The range is -128 to 255, so a byte may be given signed or unsigned. The (byte) cast
		// below makes 0xFF and -1 the same expectation.
		if (expected[0] < Byte.MIN_VALUE)
		{
			throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		}
		else if (expected[expected.length - 1] > BYTE_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		}
		else if (expected.length == 1)
		{
			assert (byte)expected[0] == actual: "actual value byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from expected value byte (" + StringUtil.toHexString(expected[0], 2) + ')';
		}
		else
		{
			for (int i = expected.length; i > 0;)
			{
				if ((byte)expected[--i] == actual)
				{
					return this;
				}
			}
			
			assert false: "actual value byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from all expected value bytes (" + StringUtil.toHexString(values, 2) + ')';
		}
		
		return this;
	}

	/**
	 * Asserts the 2 bytes at the given offset within the <code>TLV</code> value have one of the given <code>values</code> as value.
	 * 
	 * @param offset
	 *            the offset of the first of those bytes within the <code>TLV</code> value
	 * @param values
	 *            the expected value (if multiple ones are given, matching one is sufficient)
	 * @return this <code>TLV</code>
	 * @throws AssertionError
	 *             if the 2 bytes at the given offset within the <code>TLV</code> value do not have one of the given <code>values</code> as value
	 */
	public TLV checkValueShort(int offset, int... values)
	{
		int[] expected = values;
		short actual = checkValueMinLength(offset + 2).getValueShort(offset);
		
		if (expected.length > 1)
		{
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		
		// The range is -32768 to 65535, signed or unsigned: 0x8001 and -32767 match the same two
		// bytes.
		if (expected[0] < Short.MIN_VALUE)
		{
			throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		}
		else if (expected[expected.length - 1] > SHORT_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		}
		else if (expected.length == 1)
		{
			assert (short)expected[0] == actual: "actual value short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from expected value short (" + StringUtil.toHexString(expected[0], 4) + ')';
		}
		else
		{
			for (int i = expected.length; i > 0;)
			{
				if ((short)expected[--i] == actual)
				{
					return this;
				}
			}
			
			assert false: "actual value short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from all expected value shorts (" + StringUtil.toHexString(values, 4) + ')';
		}
		
		return this;
	}
	
	/**
	 * Asserts the 4 bytes at the given offset within the <code>TLV</code> value have one of the given <code>values</code> as value.
	 * 
	 * @param offset
	 *            the offset of the first of those bytes within the <code>TLV</code> value
	 * @param values
	 *            the expected value (if multiple ones are given, matching one is sufficient)
	 * @return this <code>TLV</code>
	 * @throws AssertionError
	 *             if the 4 bytes at the given offset within the <code>TLV</code> value do not have one of the given <code>values</code> as value
	 */
	public TLV checkValueInt(int offset, int... values)
	{
		int[] expected = values;
		int actual = checkValueMinLength(offset + 4).getValueInt(offset);
		
		if (expected.length > 1)
		{
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		
		if (expected.length == 1)
		{
			assert expected[0] == actual: "actual value int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from expected value int (" + StringUtil.toHexString(expected[0], 8) + ')';
		}
		else
		{
			// binarySearch relies on the sort above. A single value skips both the sort and the
			// search.
			assert Arrays.binarySearch(expected, actual) >= 0: "actual value int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from all expected value ints (" + StringUtil.toHexString(values, 8) + ')';
		}
		
		return this;
	}
	
	/**
	 * Asserts the 8 bytes at the given offset within the <code>TLV</code> value have one of the given <code>values</code> as value.
	 * 
	 * @param offset
	 *            the offset of the first of those bytes within the <code>TLV</code> value
	 * @param values
	 *            the expected value (if multiple ones are given, matching one is sufficient)
	 * @return this <code>TLV</code>
	 * @throws AssertionError
	 *             if the 8 bytes at the given offset within the <code>TLV</code> value do not have one of the given <code>values</code> as value
	 */
	public TLV checkValueLong(int offset, long... values)
	{
		long[] expected = values;
		long actual = checkValueMinLength(offset + 8).getValueLong(offset);
		
		if (expected.length > 1)
		{
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		
		if (expected.length == 1)
		{
			assert expected[0] == actual: "actual value long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from expected value long (" + StringUtil.toHexString(expected[0], 16) + ')';
		}
		else
		{
			assert Arrays.binarySearch(expected, actual) >= 0: "actual value long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from all expected value longs (" + StringUtil.toHexString(values, 16) + ')';
		}
		
		return this;
	}
	
	/**
	 * Asserts the byte at the given offset within the <code>TLV</code> value has one of the given <code>values</code> as value when applying the 8 bit mask <code>mask</code>.
	 * 
	 * @param offset
	 *            the offset of the byte within the <code>TLV</code> value
	 * @param mask
	 *            the 8 bit mask
	 * @param values
	 *            the expected byte value(s) (if multiple ones are given, matching one is sufficient)
	 * @return this <code>TLV</code>
	 * @throws AssertionError
	 *             if the byte at the given offset within the <code>TLV</code> value has not one of the given <code>values</code> as value when applying the mask <code>mask</code>
	 */
	public TLV checkValueByteWithMask(int offset, int mask, int... values)
	{
		int[] expected = values;
		// The mask is applied before comparing, so expected values must already be masked: mask F0
		// on byte 5A compares against 50.
		byte actual = (byte)(checkValueMinLength(offset + 1).getValueByte(offset) & mask);
		
		if (expected.length > 1)
		{
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		
		if (mask < Byte.MIN_VALUE || mask > BYTE_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("mask value " + mask + '/' + "0x" + Integer.toHexString(mask).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		}
		else if (expected[0] < Byte.MIN_VALUE)
		{
			throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		}
		else if (expected[expected.length - 1] > BYTE_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		}
		else if (expected.length == 1)
		{
			assert (byte)expected[0] == actual: "actual masked value byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 2) + ')';
		}
		else
		{
			for (int i = expected.length; i > 0;)
			{
				if ((byte)expected[--i] == actual)
				{
					return this;
				}
			}
			
			assert false: "actual masked value byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 2) + ')';
		}
		
		return this;
	}

	/**
	 * Asserts the 2 bytes at the given offset within the <code>TLV</code> value have one of the given <code>values</code> as value when applying the 16 bit mask <code>mask</code>.
	 * 
	 * @param offset
	 *            the offset of the first of those bytes within the <code>TLV</code> value
	 * @param mask
	 *            the 16 bit mask
	 * @param values
	 *            the expected value(s) (if multiple ones are given, matching one is sufficient)
	 * @return this <code>TLV</code>
	 * @throws AssertionError
	 *             if the 2 bytes at the given offset within the <code>TLV</code> value do not have one of the given <code>values</code> as value when applying the mask <code>mask</code>
	 */
	public TLV checkValueShortWithMask(int offset, int mask, int... values)
	{
		int[] expected = values;
		short actual = (short)(checkValueMinLength(offset + 2).getValueShort(offset) & mask);
		
		if (expected.length > 1)
		{
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		
		if (mask < Short.MIN_VALUE || mask > SHORT_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("mask value " + mask + '/' + "0x" + Integer.toHexString(mask).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		}
		else if (expected[0] < Short.MIN_VALUE)
		{
			throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		}
		else if (expected[expected.length - 1] > SHORT_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		}
		else if (expected.length == 1)
		{
			assert (short)expected[0] == actual: "actual masked value short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 4) + ')';
		}
		else
		{
			for (int i = expected.length; i > 0;)
			{
				if ((short)expected[--i] == actual)
				{
					return this;
				}
			}
			
			assert false: "actual masked value short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 4) + ')';
		}
		
		return this;
	}
	
	/**
	 * Asserts the 4 bytes at the given offset within the <code>TLV</code> value have one of the given <code>values</code> as value when applying the 32 bit mask <code>mask</code>.
	 * 
	 * @param offset
	 *            the offset of the first of those bytes within the <code>TLV</code> value
	 * @param mask
	 *            the 32 bit mask
	 * @param values
	 *            the expected value(s) (if multiple ones are given, matching one is sufficient)
	 * @return this <code>TLV</code>
	 * @throws AssertionError
	 *             if the 4 bytes at the given offset within the <code>TLV</code> value do not have one of the given <code>values</code> as value when applying the 32 bit mask <code>mask</code>
	 */
	public TLV checkValueIntWithMask(int offset, int mask, int... values)
	{
		int[] expected = values;
		int actual = checkValueMinLength(offset + 4).getValueInt(offset) & mask;
		
		if (expected.length > 1)
		{
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		
		if (expected.length == 1)
		{
			assert expected[0] == actual: "actual masked value int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 8) + ')';
		}
		else
		{
			assert Arrays.binarySearch(expected, actual) >= 0: "actual masked value int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 8) + ')';
		}
		
		return this;
	}
	
	/**
	 * Asserts the 8 bytes at the given offset within the <code>TLV</code> value have one of the given <code>values</code> as value when applying the 64 bit mask <code>mask</code>.
	 * 
	 * @param offset
	 *            the offset of the first of those bytes within the <code>TLV</code> value
	 * @param mask
	 *            the 64 bit mask
	 * @param values
	 *            the expected value(s) (if multiple ones are given, matching one is sufficient)
	 * @return this <code>TLV</code>
	 * @throws AssertionError
	 *             if the 8 bytes at the given offset within the <code>TLV</code> value do not have one of the given <code>values</code> as value when applying the 64 bit mask <code>mask</code>
	 */
	public TLV checkValueLongWithMask(int offset, long mask, long... values)
	{
		long[] expected = values;
		long actual = checkValueMinLength(offset + 8).getValueLong(offset) & mask;
		
		if (expected.length > 1)
		{
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		
		if (expected.length == 1)
		{
			assert expected[0] == actual: "actual masked value long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 16) + ')';
		}
		else
		{
			assert Arrays.binarySearch(expected, actual) >= 0: "actual masked value long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 16) + ')';
		}
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> has the byte range <code>data</code> (or: none) at offset <code>offset</code>.
	 * 
	 * @param offset
	 *            the offset of the byte range within the <code>TLV</code> value
	 * @param data
	 *            the expected byte range to match, converted to an empty byte array if <code>null</code>
	 * @throws AssertionError
	 *             if the <code>TLV</code> has not the expected byte range <code>data</code> at the expected offset <code>offset</code>
	 */
	public TLV checkValueRange(int offset, byte... data)
	{
		if (data == null)
		{
			data = EMPTY_ARRAY;
		}
		
		byte[] range = getValueRange(offset, data.length);
		boolean match = Arrays.equals(range, data);
		
		if (!match)
		{
			int idx = 0;
			int minlen = Math.min(range.length, data.length);
			
			// detect first differing byte
			for (; idx < minlen && range[idx] == data[idx]; idx++) {}
			
			assert match: "actual value range " + StringUtil.toHexString(range, 2) + " differs from expected value range " + StringUtil.toHexString(data, 2) + ", first difference at offset " + idx;
		}
		
		return this;
	}
	
	/**
	 * Asserts the <code>TLV</code> has the byte range <code>data</code> (or: none) at offset <code>offset</code>.
	 * 
	 * @param offset
	 *            the offset of the byte range within the <code>TLV</code> value
	 * @param data
	 *            the expected byte range to match, converted to an empty byte array if <code>null</code>
	 * @throws AssertionError
	 *             if the <code>TLV</code> has not the expected byte range <code>data</code> at the expected offset <code>offset</code>
	 */
	public TLV checkValueRange(int offset, ByteSequence data)
	{
		return checkValueRange(offset, data != null ? data.toByteArray() : null);
	}

	/**
	 * Asserts the <code>TLV</code> has the byte range <code>data</code> (or: none) at offset <code>offset</code>.
	 * 
	 * @param offset
	 *            the offset of the byte range within the <code>TLV</code> value
	 * @param data
	 *            the expected byte range to match (here: hex string)
	 * @throws AssertionError
	 *             if the <code>TLV</code> has not the expected byte range <code>data</code> at the expected offset <code>offset</code>
	 */
	public TLV checkValueRange(int offset, String data)
	{
		return checkValueRange(offset, StringUtil.parseByteArray(data));
	}
	
// *** byte sequence methods ***

	/**
	 * Iterates over a snapshot of the child <code>TLV</code>s as returned by <code>getValues()</code>.
	 *  
	 * @return an iterator for the list of contained child <code>TLV</code>s.
	 */
	@Override
	public Iterator<TLV> iterator()
	{
		return new Iterator<TLV>()
		{
			// The snapshot is taken when the iterator is created. add and remove return new TLVs
			// and leave this one unchanged.
			private TLV[] tlvs = getValues();

			private int current = 0;
			
			@Override
			public boolean hasNext()
			{
				return this.current < this.tlvs.length;
			}
			
			@Override
			public TLV next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				
				return this.tlvs[this.current++];
			}
			
			@Override
			public void remove()
			{
				throw new UnsupportedOperationException("TLV is immutable");
			}
		};
	}
	
	/**
	 * Returns a copy of the internal data buffer of the byte sequence.
	 * 
	 * @return the data buffer
	 */
	@Override
	public byte[] toByteArray()
	{
		return Arrays.copyOf(this.data, this.data.length); 
	}
	
	/**
	 * Gets the number of bytes contained in the byte sequence.
	 * 
	 * @return the byte sequence length
	 */
	@Override
	public int getLength()
	{
		return this.data.length;
	}
	
// *** common class methods ***
	
	/**
	 * Two <code>TLV</code> instances are equal if their byte sequences are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Type sets and children are ignored, consistent with hashCode.
		return obj instanceof TLV && Arrays.equals(this.data, ((TLV) obj).data);
	}
	
	/**
	 * Overridden to have consistency with <code>equals(Object)</code> using the same technique as used for the <code>String</code>s hash code value.
	 */
	@Override
	public int hashCode()
	{
		int h = this.hash;
		
		// 0 means "not computed", so contents that hash to 0 are recomputed on every call.
		// Example: 01 02 gives 31 * 1 + 2 = 33. Bytes are signed, so 80 contributes -128.
		if (h == 0)
		{
			for (byte b : this.data)
			{
				h = 0x1f * h + b;
			}

			this.hash = h;
		}
		
		return h;
	}
	
	/**
	 * Overridden to have a human-readable <code>String</code> representation.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		// On a valid TLV, is(INVALID) empties the cache and detects again, so toString undoes
		// narrowing done earlier by getTag or getValue.
		boolean invalid = is(Type.INVALID);
		
		if (invalid)
		{
			result.append(Type.INVALID).append('[').append(StringUtil.toHexString(this.data, 2));
		}
		else
		{
			result.append("TLV[").append(tagToString(getTag()));
		}
		
		if (isConstructed() && isBERstrict(true))
		{
			TLV[] tlvs = this.childTLVs != null ? this.childTLVs : getValues();
			
			if (tlvs.length > 0)
			{
				// display TLVs contained in value
				for (TLV child : tlvs)
				{
					result.append('|').append(child.toString());
				}
			}
			else
			{
				result.append('|').append(StringUtil.toHexString(EMPTY_ARRAY, 2));
			}
		}
		else
		{
			// display value as hex string
			result.append('|').append(StringUtil.toHexString(getValue(), 2));
		}
		
		result.append(']');
		
		return result.toString();
	}
	
// *** internal implementation methods ***
	
	private EnumSet<Type> detectTypes(Type... types)
	{
		// The first call fixes the detected set using that call's filter. Later calls can only
		// narrow it, never widen it. Public callers pass ANY_VALID plus INVALID, which keeps the
		// full set.
		if (this.types == null)
		{
			this.types = detectTypes(this.data, 0, false, types);
		}
		else
		{
			this.types.retainAll(Type.asSet(types));
		}
		
		return this.types;
	}

	/**
	 * Detects as which of the given <code>TLV</code> <code>Type</code>s the first TLV-like structure found in the given byte sequence is interpretable.
	 * 
	 * @param data
	 *            the byte sequence possibly starting with a <code>TLV</code>-like structure.
	 * @param offset
	 *            the start offset of the <code>TLV</code> in the given byte sequence
	 * @param allowMore
	 *            whether to allow more data than what is indicated by the tag and length
	 * @param types
	 *            the <code>Type</code>s being looked for (may contain <code>Type.ANY_VALID</code>, may not contain <code>null</code>)
	 * @return the detected <code>Type</code>s
	 */
	private static EnumSet<Type> detectTypes(byte[] data, int offset, boolean allowMore, Type... types)
	{
		EnumSet<Type> result = EnumSet.noneOf(Type.class);
		EnumSet<Type> allowed = Type.asSet(types);

		// Decoding with ANY_VALID never yields INVALID in the map, so an empty map is the only
		// route to INVALID here.
		EnumMap<Type, Quadruple<Integer, Integer, Integer, Integer>> tagAndLengths = decodeTagAndLength(data, offset, Type.ANY_VALID);
		
		if (tagAndLengths.isEmpty())
		{
			if (allowed.contains(Type.INVALID))
			{
				result.add(Type.INVALID);
			}
		}
		else
		{
			// A recognised format that does not end exactly at the end of data (allowMore false)
			// is removed below. If all are removed, the result is empty, not INVALID.
			tagAndLengths.keySet().retainAll(allowed);
			
			// remove all those that have bad values
			Quadruple<Integer, Integer, Integer, Integer> tl;
			
			if ((tl = tagAndLengths.get(Type.BER_TLV)) != null)
			{
				if (tl.element3 == -1)
				{
					// handle indefinite length BER-TLV
					try
					{
						// The indefinite content must be a chain of BER/COMPREHENSION-TLVs ending
						// in 00 00. behind is the offset just after that terminator.
						int behind = verifyIndefiniteLengthValue(data, offset + tl.element2 + tl.element4);
						
						if (!allowMore && data.length != behind)
						{
							tagAndLengths.remove(Type.BER_TLV);
						}
					}
					catch (IndexOutOfBoundsException ioobx)
					{
						tagAndLengths.remove(Type.BER_TLV);
					}
				}
				else
				{
					// Example: 5A 02 01 02 fits exactly. 5A 02 01 02 03 fails with allowMore false
					// but passes with allowMore true, which chain decoding uses.
					if (!allowMore && data.length != offset + tl.element2 + tl.element4 + tl.element3)
					{
						tagAndLengths.remove(Type.BER_TLV);
					}
				}
			}
			
			// With allowMore the other formats need no further check, because decodeTagAndLength
			// already ensured their value lies inside data.
			if (!allowMore)
			{
				if ((tl = tagAndLengths.get(Type.COMPREHENSION_TLV)) != null)
				{
					if (data.length != offset + tl.element2 + tl.element4 + tl.element3)
					{
						tagAndLengths.remove(Type.COMPREHENSION_TLV);
					}
				}
				
				if ((tl = tagAndLengths.get(Type.COMPACT_TLV)) != null)
				{
					if (data.length != offset + tl.element2 + tl.element4 + tl.element3)
					{
						tagAndLengths.remove(Type.COMPACT_TLV);
					}
				}
				
				if ((tl = tagAndLengths.get(Type.SIMPLE_TLV)) != null)
				{
					if (data.length != offset + tl.element2 + tl.element4 + tl.element3)
					{
						tagAndLengths.remove(Type.SIMPLE_TLV);
					}
				}
				
				if ((tl = tagAndLengths.get(Type.DGI)) != null)
				{
					if (data.length != offset + tl.element2 + tl.element4 + tl.element3)
					{
						tagAndLengths.remove(Type.DGI);
					}
				}
			}
			
			result.addAll(tagAndLengths.keySet());
		}
		
		return result;
	}
	
	/**
	 * Decodes the tag and length field of a TLV-like byte sequence for the given <code>TLV</code> <code>Type</code>s.
	 * 
	 * @param data
	 *            the byte sequence possibly starting with a <code>TLV</code>-like structure.
	 * @param offset
	 *            the start offset of the <code>TLV</code> in the given byte sequence
	 * @param types
	 *            the <code>Type</code>s to decode for
	 * @return map from <code>Type</code> to a <code>Quadruple</code> holding the tag as first, the tag length as second, the value length as third and the length length as fourth element
	 */
	private static EnumMap<Type, Quadruple<Integer, Integer, Integer, Integer>> decodeTagAndLength(byte[] data, int offset, Type... types)
	{
		// Each format is tried on its own from the same start byte. A format whose header or value
		// would run past the end of data is dropped through the caught IndexOutOfBoundsException.
		// The Quadruple holds the tag, the tag byte count, the value length (-1 for an indefinite
		// BER length) and the length byte count. The value starts at offset + element2 + element4.
		EnumMap<Type, Quadruple<Integer, Integer, Integer, Integer>> result = new EnumMap<>(Type.class);
		EnumSet<Type> requested = Type.asSet(types);
		
		int off;
		int tagval;
		int taglen;
		int lenval;
		int lenlen;
		
		// check BER-TLV
		try
		{
			off = offset;
			// If the low five bits of the first byte are all set, more tag bytes follow, and each
			// further byte with bit 8 set announces one more. Example: 9F 02 gives tag 0x9F02 with
			// taglen 2, and 5F 81 01 gives 0x5F8101 with taglen 3.
			tagval = data[off++] & 0xff;
			taglen = 1;
			
			if ((tagval & 0x1f) == 0x1f)
			{
				tagval = tagval << 8 | data[off++] & 0xff;
				taglen++;
				
				while ((tagval & 0x80) != 0)
				{
					// A fifth tag byte is refused because the tag must fit in an int. The
					// UnsupportedOperationException is caught below and only excludes BER-TLV.
					if ((tagval & ~0xffffff) != 0)
					{
						throw new UnsupportedOperationException("cannot decode BER-TLV tag values using more than 4 bytes");
					}
					
					tagval = tagval << 8 | data[off++] & 0xff;
					taglen++;
				}
			}
			
			// reads beyond the buffer are caught below
			lenval = data[off++] & 0xff;
			lenlen = 1;
			
			// Length byte 80 marks an indefinite length and is stored as -1. Such content ends
			// with the 00 00 end of contents.
			if (lenval == 0x80)
			{
				lenval = -1;
			}
			else if (lenval > 0x80)
			{
				// Above 80, the low seven bits count the length bytes that follow. Example: 82 01
				// 2C gives lenlen 3 and lenval 300. Non-minimal forms such as 81 05 are accepted
				// as well.
				lenlen += (lenval & 0x7f); 
				lenval = 0;
				
				// guard against overflows
				if (lenlen > 5)
				{
					throw new UnsupportedOperationException("cannot decode BER-TLV length values using more than 5 bytes");
				}
				
				// decode followed bytes
				for (int i = 1; i < lenlen; i++)
				{
					lenval = lenval << 8 | data[off++] & 0xff;
				}
				
				// guard against overflows
				if (lenval < 0)
				{
					// Four length bytes with the top bit set make lenval negative, e.g. 84 80 00
					// 00 00.
					throw new UnsupportedOperationException("decoded BER-TLV length value has more than 31 significant bits");
				}
			}
			
			// perform boundary check on value bytes in given data buffer
			off = data[offset + taglen + lenlen + lenval - 1];
			
			// Getting here means the read of the last value byte just above stayed inside data.
			// For an indefinite length (lenval -1) that index falls on the last tag byte, so only
			// the header is checked here; verifyIndefiniteLengthValue checks the content.
			result.put(Type.BER_TLV, new Quadruple<>(tagval, taglen, lenval, lenlen));
		}
		catch (IndexOutOfBoundsException ioobx) { /* not a BER-TLV */ }
		catch (UnsupportedOperationException uox) { /* not a BER-TLV */ }
		
		// check COMPREHENSION-TLV
		try
		{
			off = offset;
			tagval = data[off++] & 0xff;
			
			// 00, 80 and FF are no valid COMPREHENSION-TLV tags
			if (tagval != 0x00 && tagval != 0x80 && tagval != 0xff)
			{
				// Tag 7F starts a three-byte tag: 7F 12 34 gives 0x7F1234 with taglen 3.
				if (tagval == 0x7f)
				{
					tagval = tagval << 8 | data[off++] & 0xff;
					tagval = tagval << 8 | data[off++] & 0xff;
					taglen = 3;
				}
				else
				{
					taglen = 1;
				}
				
				// reads beyond the buffer are caught below
				lenval = data[off++] & 0xff;
				lenlen = 1;
				
				// Only 81, 82 and 83 are accepted as prefixes, giving one to three length bytes.
				// 80 and 84 or above set lenval to -1, so the format is not recorded. Non-minimal
				// forms such as 81 05 pass.
				if (lenval >= 0x80)
				{
					switch (lenval)
					{
						case 0x81:
						lenval = data[off++] & 0xff;
						lenlen = 2;
						break;

						case 0x82:
						lenval = data[off++] & 0xff;
						lenval = lenval << 8 | data[off++] & 0xff;
						lenlen = 3;
						break;

						case 0x83:
						lenval = data[off++] & 0xff;
						lenval = lenval << 8 | data[off++] & 0xff;
						lenval = lenval << 8 | data[off++] & 0xff;
						lenlen = 4;
						break;
						
						default:
						// indefinite length and 4 or more length bytes are not supported for COMPREHENSION-TLV
						lenval = -1;
					}
				}
				
				// Only a non-negative length records COMPREHENSION-TLV, so the -1 marker set above
				// is left out.
				if (lenval >= 0)
				{
					// perform boundary check on value bytes in given data buffer
					off = data[offset + taglen + lenlen + lenval - 1];
					
					result.put(Type.COMPREHENSION_TLV, new Quadruple<>(tagval, taglen, lenval, lenlen));
				}
			}
		}
		catch (IndexOutOfBoundsException ioobx) { /* not a COMPREHENSION-TLV */ }
		
		// check COMPACT-TLV
		try
		{
			off = offset;
			// One byte holds both fields: the high nibble is the tag and the low nibble the length
			// (0 to 15). lenlen is 0 because there is no separate length field. Example: 53 AA BB
			// CC gives tag 5, length 3. Any first byte qualifies, so COMPACT-TLV is recorded
			// whenever enough bytes follow.
			tagval = (data[off] & 0xf0) >> 4;
			lenval = data[off] & 0xf;
			
			// perform boundary check on value bytes in given data buffer
			off = data[offset + 1 + lenval - 1];
			
			result.put(Type.COMPACT_TLV, new Quadruple<>(tagval, 1, lenval, 0));
		}
		catch (IndexOutOfBoundsException ioobx) { /* not a COMPACT-TLV */ }
		
		// check SIMPLE-TLV
		try
		{
			off = offset;
			tagval = data[off++] & 0xff;
			
			// 00 and FF are no valid SIMPLE-TLV tags
			if (tagval != 0x00 && tagval != 0xff)
			{
				lenval = data[off++] & 0xff;
				
				// Length byte FF announces a two-byte big-endian length: 01 FF 01 00 followed by
				// 256 bytes gives length 256 with lenlen 3.
				if (lenval != 0xff)
				{
					lenlen = 1;
				}
				else
				{
					lenval = data[off] << 8 & 0xff00 | data[off + 1] & 0xff;
					
					lenlen = 3;
				}
				
				// perform boundary check on value bytes in given data buffer
				off = data[offset + 1 + lenlen + lenval - 1];
				
				result.put(Type.SIMPLE_TLV, new Quadruple<>(tagval, 1, lenval, lenlen));
            }
		}
		catch (IndexOutOfBoundsException ioobx) { /* not a SIMPLE-TLV */ }
		
		
		// check DGI
		try
		{
			off = offset;
			// Any two bytes form the tag, and the length rules are the same as for SIMPLE-TLV.
			// Example: 01 02 03 followed by three bytes gives tag 0x0102, length 3.
			tagval = data[off++] & 0xff;
			tagval = tagval << 8 | data[off++] & 0xff;
			lenval = data[off++] & 0xff;
			
			if (lenval != 0xff)
			{
				lenlen = 1;
			}
			else
			{
				lenval = data[off] << 8 & 0xff00 | data[off + 1] & 0xff;
				
				lenlen = 3;
			}
			
			// perform boundary check on value bytes in given data buffer
			off = data[offset + 2 + lenlen + lenval - 1];
			
			result.put(Type.DGI, new Quadruple<>(tagval, 2, lenval, lenlen));
		}
		catch (IndexOutOfBoundsException ioobx) { /* not a DGI */ }
		
		// well, could be garbage...
		if (result.isEmpty())
		{
			// INVALID is added only when no format fits at all. Its all-zero quadruple puts the
			// value start at 0, so an INVALID TLV reports tag 0 and getValue returns all of its
			// bytes.
			result.put(Type.INVALID, new Quadruple<>(0, 0, 0, 0));
		}
		
		// Filtering by the requested types happens only now, so the INVALID decision above
		// considers every format. Asking for BER_TLV alone on bytes that are only COMPACT-TLV
		// gives an empty map, not INVALID.
		result.keySet().retainAll(requested);
		
		return result;
	}

	/**
	 * Verifies the indefinite length value field of a BER-TLV at the given offset in the given byte sequence and returns the offset behind it.
	 * 
	 * @param data
	 *            the byte sequence containing the value field
	 * @param offset
	 *            the start offset of the value field in the given byte sequence
	 * @return the offset behind the value field (including the end of contents)
	 * @throws IndexOutOfBoundsException
	 *             if the value field is not a valid chain of BER/COMPREHENSION-TLVs terminated by the end of contents
	 */
	private static int verifyIndefiniteLengthValue(byte[] data, int offset)
	{
		// Start values that cannot be the terminator, so the loop runs at least once.
		int tag = 1;
		int length = -1;
		
		// indefinite length values end with the end of contents, i.e. a BER-TLV having tag 00 and length 00
		while (tag != 0 || length != 0)
		{
			// Only BER-TLV and COMPREHENSION-TLV may appear inside an indefinite value. Example:
			// for 30 80 02 01 05 00 00, the call at offset 2 reads 02 01 05 (both formats, same
			// end 5), then 00 00 (BER tag 0, length 0), and returns 7.
			EnumMap<Type, Quadruple<Integer, Integer, Integer, Integer>> detected = decodeTagAndLength(data, offset, Type.BER_TLV, Type.COMPREHENSION_TLV);
			int numTypes;
			
			switch (numTypes = detected.keySet().size())
			{
				case 0:
				// Malformed content is reported as IndexOutOfBoundsException, so callers treat it
				// like a read past the end of data.
				throw new IndexOutOfBoundsException("not a BER/COMPREHENSION-TLV at offset " + offset);
				
				case 1:
				{
					Type type = detected.keySet().iterator().next();
					Quadruple<Integer, Integer, Integer, Integer> typeTL = detected.get(type);
					
					switch (type)
					{
						case BER_TLV:
							
						tag = typeTL.element1;
						length = typeTL.element3;
						
						// A nested indefinite value is walked recursively, and the returned offset
						// is already past its own terminator. tag and length hold the nested
						// header, not 0 and 0, so this loop goes on.
						if (length == -1)
						{
							// nested indefinite length BER-TLV => recursively check the value
							offset = verifyIndefiniteLengthValue(data, offset + typeTL.element2 + typeTL.element4);
						}
						else
						{
							// definite length BER-TLV
							offset += typeTL.element2 + typeTL.element4 + length;
						}
						
						break;
						
						case COMPREHENSION_TLV:
							
						// COMPREHENSION-TLV tags are never 00, so this branch never ends the loop.
						tag = typeTL.element1;
						length = typeTL.element3;
						offset += typeTL.element2 + typeTL.element4 + length;
						
						break;
						
						default:
							
						throw new IllegalStateException("TLV implementation seems to be broken - detected type " + type + " is neither " + Type.BER_TLV + " nor " + Type.COMPREHENSION_TLV);
					}
					
					break;
				}
				case 2:
				{
					Quadruple<Integer, Integer, Integer, Integer> berTL = detected.get(Type.BER_TLV);
					Quadruple<Integer, Integer, Integer, Integer> comTL = detected.get(Type.COMPREHENSION_TLV);
					
					int behindBER = offset + berTL.element2 + berTL.element4 + berTL.element3;
					int behindCOM = offset + comTL.element2 + comTL.element4 + comTL.element3;
					
					IndexOutOfBoundsException ioobx = null;
					
					// The same end offset means both readings consume the same bytes, so the
					// choice does not matter.
					if (behindBER == behindCOM)
					{
						// same offsets => step ahead
						offset = behindBER;
					}
					else
					{
						// different offsets => check which interpretation leads to the end of contents
						try
						{
							// Each reading is followed to the end of this indefinite value. The
							// recursion consumes the terminator, so tag and length are set to 0 to
							// end this loop too.
							behindBER = verifyIndefiniteLengthValue(data, behindBER);
							tag = length = 0;
						}
						catch (IndexOutOfBoundsException ioobxb)
						{
							behindBER = -1;
							ioobx = ioobxb;
						}
						
						try
						{
							behindCOM = verifyIndefiniteLengthValue(data, behindCOM);
							tag = length = 0;
						}
						catch (IndexOutOfBoundsException ioobxc)
						{
							behindCOM = -1;
							ioobx = ioobxc;
						}
						
						// If both readings reach the same end, that end is used. If both fail, the
						// last failure is rethrown. If exactly one fails, the other is used. Two
						// different ends count as ambiguous.
						if (behindBER == behindCOM)
						{
							if (behindBER != -1)
							{
								offset = behindBER;
							}
							else
							{
								// both are garbage
								throw ioobx;
							}
						}
						else if (behindBER == -1)
						{
							// BER is garbage
							offset = behindCOM;
						}
						else if (behindCOM ==  -1)
						{
							// COM is garbage
							offset = behindBER;
						}
						else
						{
							throw new IllegalStateException("ambiguous end of indefinite length BER-TLV detected");
						}
					}
					
					break;
				}
				
				default:
					
				throw new IllegalStateException("TLV implementation seems to be broken - " + numTypes + " out of 2 types detected at offset " + offset + ": " + LogUtil.toString(detected.keySet()));
			}
		}
		
		return offset;
	}
	
	/**
	 * Builds the byte sequence for the given elements.
	 *
	 * @param type
	 *            the <code>Type</code> of the <code>TLV</code>
	 * @param tag
	 *            the tag related bytes and the number of contained bytes
	 * @param length
	 *            the length encoding related bytes and the number of contained bytes
	 * @param value
	 *            the value related bytes
	 * @return the built byte sequence
	 */
	private static byte[] encode(Type type, Pair<byte[], Integer> tag, Pair<byte[], Integer> length, byte[] value)
	{
		// The array holds tag count plus length count plus value, with the tag bytes copied to the
		// front. COMPACT-TLV has length count 0, so its length nibble is ORed into the tag byte
		// instead: tag 5 (50) with 3 value bytes gives 53. For BER-TLV, tag 5A with value 01 02 03
		// gives 5A 03 01 02 03.
		byte[] result = Arrays.copyOf(tag.element1, tag.element2 + length.element2 + value.length);
		
		if (type == Type.COMPACT_TLV)
		{
			// tag byte contains length
			result[0] |= length.element1[0];
		}
		else
		{
			// length bytes follow the tag bytes
			System.arraycopy(length.element1, 0, result, tag.element2, length.element2);
		}
		
		System.arraycopy(value, 0, result, tag.element2 + length.element2, value.length);
		
		return result;
	}
	
	/**
	 * Converts an array of hex strings into an array of byte arrays.
	 *
	 * @param values
	 *            the array of strings to convert (may be <code>null</code>)
	 * @return the array of byte arrays, i.e. the converted array of strings
	 */
	private static byte[][] toByteArrays(String... values)
	{
		byte[][] result = new byte[values != null ? values.length : 0][];
		int i = 0;
		
		if (values != null)
		{
			for (String value : values)
			{
				result[i++] = StringUtil.parseByteArray(value);
			}
		}
		
		return result;
	}
	
	private static byte[] join(byte[] ... values)
	{
		int length = 0;
		
		for (byte[] value : values)
		{
			length += value.length;
		}
			
		byte[] result = new byte[length];
		int offset = 0;
		
		for (byte[] value : values)
		{
			System.arraycopy(value, 0, result, offset, value.length);
			offset += value.length;
		}
		
		return result;
	}

	private static byte[] join(ByteSequence... values)
	{
		byte[][] arrays = new byte[values.length][];
		int i = 0;
		
		for (ByteSequence value: values)
		{
			arrays[i++] = value != null ? value.toByteArray() : EMPTY_ARRAY;
		}
			
		return join(arrays);
	}
	
	private static byte[] join(ArrayList<Object> values)
	{
		byte[][] arrays = new byte[values.size()][];
		int i = 0;
		
		for (Object value: values)
		{
			arrays[i++] = value instanceof ByteSequence ? ((ByteSequence)value).toByteArray() : (byte[]) value;
		}
			
		return join(arrays);
	}
	
	/**
	 * Encodes the given sequence of bytes as BER-TLV L*[V..]
	 *
	 * @param value
	 *            the sequence of bytes to encode (may be <code>null</code>)
	 * @return the L*[V..] encoded sequence of bytes
	 */
	public static byte[] lvEncode(byte[] value)
	{
		int len = value != null ? value.length : 0;
		// This uses the BER-TLV length form: 3 bytes give 03 followed by the bytes, 200 bytes give
		// 81 C8 followed by the bytes, and null gives just 00.
		byte[] length = getLengthBytes(len, Type.BER_TLV).get(Type.BER_TLV).element1;
		byte[] lv = Arrays.copyOf(length, length.length + len);
		
		if (value != null)
		{
			System.arraycopy(value, 0, lv, length.length, len);
		}
		
		return lv;
	}
	
	/**
	 * Encodes the given sequence of bytes as BER-TLV L*[V..]
	 *
	 * @param value
	 *            the sequence of bytes to encode (may be <code>null</code>)
	 * @return the L*[V..] encoded sequence of bytes
	 */
	public static byte[] lvEncode(ByteSequence value)
	{
		return lvEncode(value != null ? value.toByteArray() : null);
	}
	
	/**
	 * Encodes the given sequence of bytes as BER-TLV L*[V..]
	 *
	 * @param value
	 *            the (hex string representation of) sequence of bytes to encode
	 * @return the L*[V..] encoded sequence of bytes
	 */
	public static byte[] lvEncode(String value)
	{
		return lvEncode(StringUtil.parseByteArray(value));
	}
	
	/**
	 * Encodes the concatenation of the given sequences of bytes as BER-TLV L*[V..]
	 *
	 * @param values
	 *            the sequences of bytes to encode, the individual ones may be <code>null</code>
	 * @return the L*[V..] encoded sequence of bytes
	 */
	public static byte[] lvEncode(Object... values)
	{
		// collects the concatenated values
		Bytes value = new Bytes();

		// null entries are skipped, and types not listed below throw.
		for (Object data: values)
		{
			if (data instanceof byte[])
			{
				value.append((byte[])data);
			}
			else if (data instanceof ByteSequence)
			{
				value.append((ByteSequence)data);
			}
			else if (data instanceof ByteSequence[])
			{
				for (ByteSequence bs : (ByteSequence[]) data)
				{
					value.append(bs != null ? bs.toByteArray() : EMPTY_ARRAY);
				}
			}
			else if (data instanceof String)
			{
				value.append((String) data);
			}
			else if (data != null)
			{
				throw new IllegalArgumentException("cannot decode an instance of " + ClassUtil.getSimpleClassName(data.getClass()) + " into a sequence of bytes");
			}
		}
		
		return lvEncode(value);
	}
	
	/**
	 * Decodes the given sequence of bytes as chain of <code>TLV</code>s.
	 *
	 * @param tlvs
	 *            the sequence of bytes to decode (may be <code>null</code>)
	 * @return the array of <code>TLV</code>s contained in the given <code>tlvs</code>
	 */
	public static TLV[] decode(byte[] tlvs)
	{
		return tlvs != null ? decode(tlvs, 0, tlvs.length, Type.ANY_VALID, Type.INVALID) : new TLV[0];
	}
	
	/**
	 * Decodes the given sequence of bytes as chain of <code>TLV</code>s of one of the given <code>Type</code>s.
	 *
	 * @param tlvs
	 *            the sequence of bytes to decode (may be <code>null</code>)
	 * @param allowed
	 *            the <code>Type</code>s to allow
	 * @return the array of <code>TLV</code>s contained in the given <code>tlvs</code>
	 * @throws IllegalArgumentException
	 *             if the given byte sequence is not a valid chain of <code>TLV</code>s of one of the given <code>Type</code>s 
	 */
	public static TLV[] decode(byte[] tlvs, Type... allowed)
	{
		return tlvs != null ? decode(tlvs, 0, tlvs.length, allowed) : new TLV[0];
	}
	
	/**
	 * Decodes the given sequence of bytes for the given byte range as chain of <code>TLV</code>s.
	 *
	 * @param tlvs
	 *            <code>byte[]</code> holding a sequence of bytes representing a chain of <code>TLV</code>s
	 * @param offset
	 *            start offset within given array
	 * @param length
	 *            byte range length within given array
	 * @return the array of <code>TLV</code>s contained in the given byte range of <code>tlvs</code>
	 * @throws IndexOutOfBoundsException
	 *             if the given byte range is out of bounds
	 */
	public static TLV[] decode(byte[] tlvs, int offset, int length)
	{
		return decode(tlvs, offset, length, Type.ANY_VALID, Type.INVALID);
	}

	/**
	 * Decodes the given sequence of bytes for the given byte range as chain of <code>TLV</code>s of one of the given <code>Type</code>s.
	 *
	 * @param tlvs
	 *            <code>byte[]</code> holding a sequence of bytes representing a chain of <code>TLV</code>s
	 * @param offset
	 *            start offset within given array
	 * @param length
	 *            byte range length within given array
	 * @param allowed
	 *            the <code>Type</code>s to allow
	 * @return the array of <code>TLV</code>s contained in the given byte range of <code>tlvs</code>
	 * @throws IndexOutOfBoundsException
	 *             if the given byte range is out of bounds
	 * @throws IllegalArgumentException
	 *             if the given byte range is not a valid chain of <code>TLV</code>s of one of the given <code>Type</code>s
	 */
	@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "done on purpose for array boundary check")
	public static TLV[] decode(byte[] tlvs, int offset, int length, Type... allowed)
	{
		// Zero length returns at once without touching tlvs, so even a null array passes.
		if (length == 0)
		{
			return new TLV[0];
		}
		else
		{
			// perform boundary check on given byte range
			byte checkUpperBound = tlvs[offset + length - 1];
			
			// The read of the last byte above is what rejects an overlong range, since copyOfRange
			// alone would pad with zeros.
			byte[] bytes = Arrays.copyOfRange(tlvs, offset, offset + length);
			Node chain = Node.decode(new Node(null), bytes, 0, allowed);
			ArrayList<TLV> list = new ArrayList<>();
			
			if (chain != null)
			{
				for (TLV tlv : chain)
				{
					list.add(tlv);
				}
				
				return list.toArray(new TLV[list.size()]);
			}
			else
			{
				throw new IllegalArgumentException(StringUtil.toHexString(bytes, 2) + " is not interpretable as chain of " + Type.toString(allowed));
			}
		}
	}
	
	/**
	 * Decodes the given sequence of bytes as chain of <code>TLV</code>s.
	 *
	 * @param tlvs
	 *            the sequence of bytes to decode (may be <code>null</code>; a <code>TLV</code> is returned as its only element)
	 * @return the array of <code>TLV</code>s contained in the given <code>tlvs</code>
	 */
	public static TLV[] decode(ByteSequence tlvs)
	{
		TLV[] result;
		
		if (tlvs == null)
		{
			result = new TLV[0];
		}
		else if (tlvs instanceof TLV)
		{
			// A TLV is returned as the single element, without splitting its bytes again.
			result = new TLV[] { (TLV) tlvs};
		}
		else
		{
			result = decode(tlvs.toByteArray());
		}
		
		return result;
	}
	
	/**
	 * Decodes the given sequence of bytes as chain of <code>TLV</code>s of one of the given <code>Type</code>s.
	 *
	 * @param tlvs
	 *            the sequence of bytes to decode (may be <code>null</code>)
	 * @param allowed
	 *            the <code>Type</code>s to allow
	 * @return the array of <code>TLV</code>s contained in the given <code>tlvs</code>
	 * @throws IllegalArgumentException
	 *             if the given byte sequence is not a valid chain of <code>TLV</code>s of one of the given <code>Type</code>s 
	 */
	public static TLV[] decode(ByteSequence tlvs, Type... allowed)
	{
		return tlvs != null ? decode(tlvs.toByteArray(), allowed) : new TLV[0];
	}
	
	/**
	 * Decodes the given sequence of bytes as chain of <code>TLV</code>s.
	 *
	 * @param tlvs
	 *            the hex string representation of sequence of bytes to decode (may be <code>null</code>)
	 * @return the array of <code>TLV</code>s contained in the given <code>tlvs</code>
	 */
	public static TLV[] decode(String tlvs)
	{
		return tlvs != null ? decode(StringUtil.parseByteArray(tlvs)) : new TLV[0];
	}
	
	/**
	 * Decodes the given sequence of bytes as chain of <code>TLV</code>s of one of the given <code>Type</code>s.
	 *
	 * @param tlvs
	 *            the hex string representation of sequence of bytes to decode (may be <code>null</code>)
	 * @param allowed
	 *            the <code>Type</code>s to allow
	 * @return the array of <code>TLV</code>s contained in the given <code>tlvs</code>
	 * @throws IllegalArgumentException
	 *             if the given byte sequence is not a valid chain of <code>TLV</code>s of one of the given <code>Type</code>s 
	 */
	public static TLV[] decode(String tlvs, Type... allowed)
	{
		return tlvs != null ? decode(StringUtil.parseByteArray(tlvs), allowed) : new TLV[0];
	}
	
	/**
	 * Builds the tag related byte sequences for the given tag.
	 *
	 * @param tag
	 *            the tag
	 * @param types
	 *            the <code>Type</code>s to compute for
	 * @return map from each <code>Type</code> able to represent the tag to its tag bytes and their number
	 */
	private static EnumMap<Type, Pair<byte[], Integer>> getTagBytes(int tag, Type... types)
	{
		// Every requested format that can carry the tag gets an entry. INVALID always gets one
		// when requested, so constructors can fall back to it.
		EnumMap<Type, Pair<byte[], Integer>> result = new EnumMap<>(Type.class);
		EnumSet<Type> requested = Type.asSet(types);
		byte[] bytes;
		
		// compute tag encoding
		if ((tag & ~0xff) == 0x00)
		{
			// 00h <= tag <= FFh
			bytes = new byte[]	{
									(byte) tag
								};
		}
		else if ((tag & ~0xffff) == 0x0000)
		{
			// 0000h <= tag <= FFFFh
			bytes = new byte[]	{
									(byte) (tag >> 8),
									(byte) (tag)
								};
		}
		else if ((tag & ~0xffffff) == 0x00000000)
		{
			// 00000000h <= tag <= 00FFFFFFh
			bytes = new byte[]	{
									(byte) (tag >> 16),
									(byte) (tag >> 8),
									(byte) (tag)
								};
		}
		else
		{
			// tags using all 4 bytes
			bytes = new byte[]	{
									(byte) (tag >> 24),
									(byte) (tag >> 16),
									(byte) (tag >> 8),
									(byte) (tag)
								};
		}
		
		// The minimal big-endian form computed above serves INVALID and BER-TLV. Negative tags use
		// all four bytes.
		if (requested.contains(Type.INVALID))
		{
			result.put(Type.INVALID, new Pair<>(bytes, bytes.length));
		}
		
		// check/add BER-TLV
		if (requested.contains(Type.BER_TLV))
		{
			boolean valid = false;
			
			// BER-TLV rules: a single byte must not have its low five bits all set. In a longer
			// tag, the first byte has them all set, every middle byte has bit 8 set, and the last
			// byte has bit 8 clear. Valid: 9F 02 and 5F 81 01. Invalid: 1F alone and 9F 82.
			if (bytes.length == 1)
			{
				valid = (tag & 0x1f) != 0x1f;
			}
			else
			{
				if ((bytes[0] & 0x1f) == 0x1f && (bytes[bytes.length - 1] & 0x80) == 0)
				{
					valid =	bytes.length == 2 ||
							(bytes.length == 3 && (bytes[1] & 0x80) == 0x80) ||
							(bytes.length == 4 && (bytes[1] & 0x80) == 0x80 && (bytes[2] & 0x80) == 0x80);
				}
			}

			if (valid)
			{
				result.put(Type.BER_TLV, new Pair<>(bytes, bytes.length));
			}
		}
		
		// check/add COMPREHENSION-TLV
		if (requested.contains(Type.COMPREHENSION_TLV))
		{
			// COMPREHENSION-TLV takes one byte other than 7F, or exactly 7F followed by two bytes.
			// 0x7F12 is neither and gets no entry.
			bytes = null;
			
			if ((tag & ~0xff) == 0x00 && (tag & 0xff) != 0x7f)
			{
				bytes = new byte[]	{
										(byte) tag
									};
			}
			else if ((tag & ~0xffff) == 0x7f0000)
			{
				bytes = new byte[]	{
										0x7f,
										(byte) (tag >> 8),
										(byte) (tag)
									};
			}
			
			if (bytes != null)
			{
				result.put(Type.COMPREHENSION_TLV, new Pair<>(bytes, bytes.length));
			}
		}
		
		// check/add COMPACT-TLV
		if (requested.contains(Type.COMPACT_TLV) && (tag & ~0xf) == 0)
		{
			// The tag goes in the high nibble, and encode later ORs the length into the low
			// nibble.
			result.put(Type.COMPACT_TLV, new Pair<>(new byte[] { (byte) (tag << 4) }, 1));
		}
		
		// check/add SIMPLE-TLV
		if (requested.contains(Type.SIMPLE_TLV) && tag > 0 && tag < 255)
		{
			// SIMPLE-TLV tags are 01 to FE.
			result.put(Type.SIMPLE_TLV, new Pair<>(new byte[] { (byte) tag }, 1));
		}
		
		// check/add DGI
		if (requested.contains(Type.DGI) && tag >= 0x0000 && tag <= 0xffff)
		{
			// DGI always uses two bytes, so tag 0x5A becomes 00 5A.
			result.put(Type.DGI, new Pair<>(new byte[] { (byte) ((tag >>> 8) & 0xff), (byte) (tag & 0xff) }, 2));
		}
		
		return result;
	}
	
	/**
	 * Builds the length related byte sequences for the given length.
	 *
	 * @param length
	 *            the length value contained in the <code>TLV</code>
	 * @param types
	 *            the <code>Type</code>s to compute for
	 * @return map from each <code>Type</code> able to represent the length to its length bytes and their number
	 */
	private static EnumMap<Type, Pair<byte[], Integer>> getLengthBytes(int length, Type... types)
	{
		// BER-style examples: 5 gives 05, 200 gives 81 C8, 300 gives 82 01 2C. Negative lengths
		// reach the five-byte form, but only INVALID accepts them.
		EnumMap<Type, Pair<byte[], Integer>> result = new EnumMap<>(Type.class);
		EnumSet<Type> requested = Type.asSet(types);
		byte[] bytes;

		// compute length encoding
		if (length >= 0 && length < 0x80)
		{
			// 0h <= length < 80h
			bytes = new byte[]	{
									(byte) length
								};
		}
		else if (length >= 0 && length < 0x100)
		{
			// 80h <= length < 100h
			bytes = new byte[]	{
									(byte) 0x81,
									(byte) length
								};
		}
		else if (length >= 0 && length < 0x10000)
		{
			// 0100h <= length < 10000h
			bytes = new byte[]	{
									(byte) 0x82,
									(byte) (length >> 8),
									(byte) length
								};
		}
		else if (length >= 0 && length < 0x1000000)
		{
			// 010000h <= length < 1000000h
			bytes = new byte[]	{
									(byte) 0x83,
									(byte) (length >> 16),
									(byte) (length >> 8),
									(byte) length
								};
		}
		else
		{
			// larger (or negative) lengths
			bytes = new byte[]	{
									(byte) 0x84,
									(byte) (length >> 24),
									(byte) (length >> 16),
									(byte) (length >> 8),
									(byte) length
								};
		}
		
		if (requested.contains(Type.INVALID))
		{
			result.put(Type.INVALID, new Pair<>(bytes, bytes.length));
		}
		
		// check/add BER-TLV
		if (requested.contains(Type.BER_TLV) && length >= 0)
		{
			result.put(Type.BER_TLV, new Pair<>(bytes, bytes.length));
		}
		
		// check/add COMPREHENSION-TLV
		if (requested.contains(Type.COMPREHENSION_TLV) && length >= 0 && length < 1 << 24)
		{
			// At most three length bytes follow the prefix, hence the 2^24 limit.
			result.put(Type.COMPREHENSION_TLV, new Pair<>(bytes, bytes.length));
		}
		
		// check/add COMPACT-TLV - length is encoded within the tag byte
		if (requested.contains(Type.COMPACT_TLV) && length >= 0 && length < 0x10)
		{
			// The count is 0 because COMPACT-TLV has no length field. encode reads only the first
			// byte of this array and ORs it into the tag byte.
			result.put(Type.COMPACT_TLV, new Pair<>(bytes, 0));
		}
		
		// check/add SIMPLE-TLV
		if (requested.contains(Type.SIMPLE_TLV))
		{
			// Up to 254 fits in one byte. FF is reserved as a prefix, so 255 to 65535 use FF plus
			// two bytes, e.g. 300 gives FF 01 2C. Larger lengths get no entry.
			if (length >= 0 && length < 255)
			{
				result.put(Type.SIMPLE_TLV, new Pair<>(new byte[] { (byte) length }, 1));
            }
			else if (length >= 0 && length < 65536)
            {
				result.put(Type.SIMPLE_TLV, new Pair<>(new byte[] { (byte) 0xff, (byte) (length >> 8), (byte) length }, 3));
            }
        }
		
		// check/add DGI
		if (requested.contains(Type.DGI))
		{
			if (length >= 0 && length < 255)
			{
				result.put(Type.DGI, new Pair<>(new byte[] { (byte) length }, 1));
            }
			else if (length >= 0 && length < 65536)
            {
				result.put(Type.DGI, new Pair<>(new byte[] { (byte) 0xff, (byte) (length >> 8), (byte) length }, 3));
            }
        }
		
		return result;
	}
	
	/**
	 * Always returns <code>true</code>.
	 * 
	 * @return <code>true</code>
	 */
	@Deprecated
	public static boolean handleConstructedTolerant()
	{
		return true;
	}
	
	/**
	 * Converts a tag to an upper case hex string according to the detected TLV types.
	 * 
	 * @param tag
	 *            the tag
	 * @return hex string representation of the given <code>tag</code>
	 */
	private String tagToString(int tag)
	{
		StringBuilder result = new StringBuilder();
		// COMPACT-TLV tags print as one hex digit only when that is the sole detected format.
		// Otherwise the tag bytes of the first format in declaration order are printed, e.g. 9F02
		// for BER-TLV.
		Type[] types = detectTypes(Type.ANY_VALID, Type.INVALID).toArray(new Type[0]);
		
		// COMPACT-TLV tags are a single hex digit
		if (types.length == 1 && types[0] == Type.COMPACT_TLV && tag < 16)
		{
			result.append(Integer.toHexString(tag));
		}
		else
		{
			for (byte part : getTagBytes(tag, types).values().iterator().next().element1)
			{
				result.append(StringUtil.toHexString(part, 2));
			}
		}
		
		return result.toString().toUpperCase();
	}

	/**
	 * Converts a sequence of tags to a string of the form <code>[tag,tag,...]</code>.
	 * 
	 * @param tags
	 *            the tags (may be <code>null</code>)
	 * @return string representation of the given <code>tags</code>
	 */
	private String tagsToString(int[] tags)
	{
		StringBuilder result = new StringBuilder("[");
		
		for (int tag : tags != null ? tags : new int[0])
		{
			result.append(tagToString(tag)).append(',');
		}
		
		// The trailing comma is dropped, and no tags gives [].
		if (result.charAt(result.length() - 1) == ',')
		{
			result.deleteCharAt(result.length() - 1);
		}
		
		return result.append(']').toString();
	}
	
	/**
	 * Node of the tree of possible decodings of a chain of <code>TLV</code>s; each path from the root represents one way of splitting the byte sequence.
	 */
	static final class Node implements Iterable<TLV>
	{
		/** Possible successor nodes */
		ArrayList<Node> next = new ArrayList<>();

		/** The <code>TLV</code> held by this node (<code>null</code> for the root) */
		TLV tlv;
		
		/**
		 * Instantiates a node object
		 * @param tlv
		 *            the <code>TLV</code> held by this node
		 */
		Node(TLV tlv)
		{
			this.tlv = tlv;
		}
		
		/**
		 * Adds a successor if not yet present (except null).
		 * @param successor the successor to add if not yet present 
		 */
		void add(Node successor)
		{
			// Node does not override equals, so contains rejects only the very same instance.
			if (successor != null && !this.next.contains(successor))
			{
				this.next.add(successor);
			}
		}
		
		/**
		 * Indicates whether this node holds no invalid <code>TLV</code> and, if it has successors, at least one of them is valid.
		 *  
		 * @return <code>true</code> if a valid path starts at this node
		 */
		boolean isValid()
		{
			// This walks the whole subtree. The root, whose tlv is null, counts as valid by
			// itself.
			boolean result = this.tlv == null || !this.tlv.detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID);
			
			if (result && !this.next.isEmpty())
			{
				result = false;
				
				for (Node node : this.next)
				{
					result |= node.isValid();
				}
			}
			
			return result;
		}
		
		/**
		 * Iterates the <code>TLV</code>s along the path following the first successor of each node.
		 */
		@Override
		public Iterator<TLV> iterator()
		{
			return new Iterator<TLV>()
			{
				// The root's TLV is null, so iteration starts at its first successor. Each step
				// follows only next.get(0).
				private TLV tlv_ = Node.this.tlv;
				
				private Node next_ = Node.this.next.isEmpty() ? null : Node.this.next.get(0);
				
				@Override
				public boolean hasNext()
				{
					return this.tlv_ != null || this.next_ != null;
				}
				
				@Override
				public TLV next()
				{
					if (!hasNext())
					{
						throw new NoSuchElementException();
					}
					
					TLV result;
					
					if (this.tlv_ != null)
					{
						result = this.tlv_;
						this.tlv_ = null;
					}
					else
					{
						result = this.next_.tlv;
						this.next_ = this.next_.next.isEmpty() ? null : this.next_.next.get(0);
					}
					
					return result;
				}
				
				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
			};
		}
		
		/**
		 * Builds the tree of possible decodings of the given byte sequence starting at <code>offset</code> below the given node.
		 * 
		 * @param node the node to attach the decodings to
		 * @param tlvs the byte sequence to decode
		 * @param offset the offset of the next <code>TLV</code> within the byte sequence
		 * @param allowed the <code>Type</code>s to allow
		 * @return the given node, or <code>null</code> if no decoding is possible
		 */
		static Node decode(Node node, byte[] tlvs, int offset, Type...allowed)
		{
			// EarlyEnd unwinds the whole recursion once a complete chain of valid TLVs is found.
			// The root is then returned with that path attached.
			try
			{
				return decodeInternal(node, tlvs, offset, allowed);
			}
			catch (EarlyEnd ee)
			{
				return node;
			}
		}
		
		private static Node decodeInternal(Node node, byte[] tlvs, int offset, Type...allowed) throws EarlyEnd
		{
			// Reaching the end of data ends this path. An empty input leaves the root without
			// successors.
			if (offset != tlvs.length)
			{
				// With allowMore true, each TLV only needs to fit inside the data; what follows it
				// is decoded recursively.
				EnumSet<Type> possibleTypes = detectTypes(tlvs, offset, true, allowed);
				
				if (possibleTypes.isEmpty())
				{
					node = null;
				}
				else
				{
                    // follow every possible interpretation
                    for (Type type: possibleTypes)
					{
						// INVALID is detected only when no format is recognised at this offset. It
						// takes all remaining bytes and ends the path.
						if (type == Type.INVALID)
						{
                            // the rest of the data forms an invalid TLV
							node.add(new Node(new TLV(tlvs, offset, tlvs.length - offset, Type.INVALID)));
                        }
						else
						{
						try
						{
							Quadruple<Integer, Integer, Integer, Integer> tl = decodeTagAndLength(tlvs, offset, type).values().iterator().next();
							// For an indefinite length, the value length is taken from the walked
							// content, including its 00 00 terminator.
							int off = offset + tl.element2 + tl.element4;
							// determine the actual length of indefinite length values
							int len = tl.element3 >= 0 ? tl.element3 : TLV.verifyIndefiniteLengthValue(tlvs, off) - off;

							Node child = null;

							try
							{
								// The assignment inside the argument makes child non-null even if
								// decodeInternal throws, so finally can still attach it. The child
								// is rebuilt from tag and value for this format alone, so a
								// non-minimal BER length such as 81 05 comes out as 05.
								child = decodeInternal(child = new Node(new TLV(tl.element1, tlvs, off, len, new Type[] { type })), tlvs, off + len, allowed);
							}
							finally
							{
								// also reached on EarlyEnd, so the completed path is kept
								node.add(child);
                            }
						}
						catch (IndexOutOfBoundsException ioobx)
						{
                            // this interpretation does not fit the data
                        }
                    }
                    }

                    // No interpretation fits here, so this node becomes null and the caller's
                    // add(null) drops it.
                    if (node.next.isEmpty())
					{
						node = null;
                    }
					else if (node.next.size() >= 2)
					{
						// With several interpretations, paths that lead only to INVALID TLVs are
						// pruned, unless every path is invalid.
						ArrayList<Node> invalid = new ArrayList<>();
						
						for (Node successor : node.next)
						{
							if (!successor.isValid())
							{
								invalid.add(successor);
							}
						}
						
						// drop invalid paths unless no valid one is left
						if (node.next.size() > invalid.size())
						{
							node.next.removeAll(invalid);
						}
	                }
                }
            }
			else if (node.tlv != null && node.tlv.is(Type.ANY_VALID))
			{
				// complete chain of valid TLVs found - stop searching
				throw new EarlyEnd();
            }
			return node;
        }
    }
	
	/**
	 * Thrown to stop decoding as soon as a complete chain of valid <code>TLV</code>s has been found.
	 */
	static final class EarlyEnd extends Throwable
	{
		/**
		 * EarlyEnd extends Throwable rather than Exception, so it is checked and passes the
		 * IndexOutOfBoundsException handlers in decodeInternal untouched. The serialVersionUID is
		 * there because Throwable is Serializable.
		 */
		static final long serialVersionUID = -1L;
	}
}
