package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple sequence of bytes.
 * </p>
 * Despite its name, it implements {@link Iterable}{@code <}{@link Byte}{@code >} rather than
 * {@link Iterable}{@code <}{@code byte}{@code >}.
 *
 */
public class Bytes implements ByteSequence, Iterable<Byte>, Comparable<Bytes>
{
	/**
	 * Zero-length, so sharing it between instances and returning it from toByteArray cannot expose
	 * mutable content.
	 */
	private static final byte[] EMPTY = new byte[0];

	private static final int BYTE_MAX_VALUE_UNSIGNED  = 0xFF;
	private static final int SHORT_MAX_VALUE_UNSIGNED = 0xFFFF;

	/**
	 * Never null in this class. All constructors, clear and the removals keep it pointing to an
	 * array. Mutating methods replace the array rather than resize it.
	 */
	byte[] bytes;

	/**
	 * Constructs a new empty {@link Bytes} object.
	 */
	public Bytes()
	{
		bytes = EMPTY;
	}

	/**
	 * Constructs a new {@link Bytes} object with the specified contents.
	 */
	public Bytes(byte... bytes)
	{
		// The array is copied, so later changes to the caller's array do not affect this object. A
		// null array, or no argument, gives an empty sequence.
		this.bytes =
				bytes != null  ?
						Arrays.copyOf(bytes, bytes.length) :
						EMPTY;
	}

	/**
	 * Constructs a new {@link Bytes} object with specified contents.
	 */
	public Bytes(byte[] bytes, int offset, int length)
	{
		// A zero length yields EMPTY without touching the source, so a null array is accepted only
		// when length is 0. A negative length throws NegativeArraySizeException.
		if (length != 0)
		{
			this.bytes = new byte[length];
			System.arraycopy(bytes, offset, this.bytes, 0, length);
		}
		else
		{
			this.bytes = EMPTY;
		}
	}

	/**
	 * Constructs a new {@link Bytes} object whose contents
	 * are the individual values in the specified collection.
	 * <p/>
	 * The collection may contain elements of different types.
	 * Each type will be individually decoded into the appropriate number of bytes.
	 */
	public Bytes(Collection<? extends Number> bytes)
	{
		// Starts empty and appends each number big-endian in its own width: Byte 1, Short 2,
		// Integer 4, Long 8 bytes. Null elements are skipped. Any other Number type, such as
		// Float, throws IllegalArgumentException.
		this.bytes = EMPTY;

		if (bytes != null)
		{
			for (Number b : bytes)
			{
				if (b instanceof Byte)
				{
					append((byte)b);
				}
				else if (b instanceof Short)
				{
					appendShort((short)b);
				}
				else if (b instanceof Integer)
				{
					appendInt((int)b);
				}
				else if (b instanceof Long)
				{
					appendLong((long)b);
				}
				else if (b != null)
				{
					// Partial content already appended is discarded, because the object under
					// construction is never returned.
					throw new IllegalArgumentException("cannot decode an instance of " + ClassUtil.getSimpleClassName(b.getClass()) + " into (a sequence of) bytes");
				}
			}
		}
	}

	/**
	 * Constructs a new {@link Bytes} object whose contents
	 * are the individual values in the specified {@link ByteSequence}.
	 */
	public Bytes(ByteSequence bytes)
	{
		// A null sequence yields an empty one through the byte-array constructor.
		this(bytes != null ? bytes.toByteArray() : null);
	}

	/**
	 * Constructs a new {@link Bytes} object with the specified hex string as content.
	 */
	public Bytes(String bytes)
	{
		this(StringUtil.parseByteArray(bytes));
	}

	/**
	 * Each argument is appended in order, and null arguments are skipped. Bytes is tested before
	 * ByteSequence, and Bytes[] before ByteSequence[], because a Bytes is a ByteSequence and a
	 * Bytes[] is a ByteSequence[]. Reordering would route them through toByteArray copies instead.
	 */
	public Bytes(Object... ingredients)
	{
		bytes = EMPTY;

		if (ingredients != null)
		{
			for (Object i : ingredients)
			{
				if (i instanceof byte[])
				{
					append((byte[])i);
				}
				else if (i instanceof short[])
				{
					for (short s : (short[])i)
					{
						appendShort(s);
					}
				}
				else if (i instanceof int[])
				{
					for (int n : (int[])i)
					{
						appendInt(n);
					}
				}
				else if (i instanceof long[])
				{
					for (long l : (long[])i)
					{
						appendLong(l);
					}
				}
				else if (i instanceof Bytes)
				{
					append(((Bytes)i).bytes);
				}
				else if (i instanceof Bytes[])
				{
					for (Bytes bs : (Bytes[])i)
					{
						append(bs.bytes);
					}
				}
				else if (i instanceof ByteSequence)
				{
					append((ByteSequence)i);
				}
				else if (i instanceof ByteSequence[])
				{
					for (ByteSequence bs : (ByteSequence[])i)
					{
						append(bs);
					}
				}
				else if (i instanceof Collection)
				{
					// The element type is unchecked. A non-Number element fails with
					// ClassCastException inside append(Collection), not with the
					// IllegalArgumentException below.
					append((Collection<? extends Number>)i);
				}
				else if (i instanceof String)
				{
					append((String)i);
				}
				else if (i instanceof Byte)
				{
					append((byte)i);
				}
				else if (i instanceof Short)
				{
					appendShort((short)i);
				}
				else if (i instanceof Integer)
				{
					appendInt((int)i);
				}
				else if (i instanceof Long)
				{
					appendLong((long)i);
				}
				else if (i != null)
				{
					throw new IllegalArgumentException("cannot decode an instance of " + ClassUtil.getSimpleClassName(i.getClass()) + " into (a sequence of) bytes");
				}
			}
		}
	}

	/**
	 * Returns {@code true} if this sequence has no elements, otherwise returns {@code false}.
	 */
	public boolean isEmpty()
	{
		return bytes.length == 0;
	}

	/**
	 * Returns {@code true} if this sequence contains the specified byte,
	 * otherwise returns {@code false}.
	 */
	public boolean contains(byte value)
	{
		return find(value) == -1  ?  false  :  true;
	}

	/**
	 * Returns the index of first occurrence of the specified byte in this sequence.
	 * </p>
	 * The valid range of indices is 0 through size of this sequence minus 1.
	 */
	public int find(byte value)
	{
		return find(value, 0);
	}

	/**
	 * Returns the index of first occurrence of the specified byte in this sequence,
	 * starting the search at the specified index.
	 * </p>
	 * The valid range of indices is 0 through size of this sequence minus 1.
	 */
	public int find(byte value, int fromIndex)
	{
		int index = -1;

		// A negative start is clamped to 0. A start at or beyond the length finds nothing and
		// returns -1.
		if (fromIndex < 0)
		{
			fromIndex = 0;
		}

		for (int i = fromIndex; i < bytes.length; i++)
		{
			if (bytes[i] == value)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Returns the index of last occurrence of the specified byte in this sequence.
	 * </p>
	 * The valid range of indices is 0 through size of this sequence minus 1.
	 */
	public int findLast(byte value)
	{
		return findLast(value, bytes.length -1);
	}

	/**
	 * Returns the index of last occurrence of the specified byte in this sequence,
	 * starting the search at the specified index.
	 * </p>
	 * The valid range of indices is 0 through size of this sequence minus 1.
	 */
	public int findLast(byte value, int fromIndex)
	{
		int index = -1;

		// A start past the end is clamped to the last index. A negative start, or an empty
		// sequence, returns -1.
		if (fromIndex >= bytes.length)
		{
			fromIndex = bytes.length -1;
		}

		for (int i = fromIndex; i >= 0; i--)
		{
			if (bytes[i] == value)
			{
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Appends the specified values to the end of this {@link Bytes} object and returns {@code this}.
	 */
	public Bytes append(byte... bytes)
	{
		if (bytes != null  &&  bytes.length > 0)
		{
			// Every append allocates a new array of the combined length and copies. The appended
			// bytes start at the old length.
			this.bytes = Arrays.copyOf(this.bytes, this.bytes.length + bytes.length);
			System.arraycopy(bytes, 0, this.bytes, this.bytes.length - bytes.length, bytes.length);
		}

		return this;
	}

	/**
	 * Appends some bytes from the specified byte array to the end of this {@link Bytes} object and
	 * returns {@code this}.
	 */
	public Bytes append(byte[] bytes, int offset, int length)
	{
		// The new array is assigned only after arraycopy succeeds, so an invalid offset or length
		// leaves this object unchanged.
		byte tmp[] = Arrays.copyOf(this.bytes, this.bytes.length + length);
		System.arraycopy(bytes, offset, tmp, this.bytes.length, length);
		this.bytes = tmp;

		return this;
	}

	/**
	 * Appends the individual numbers in the specified collection to the end
	 * of this {@link Bytes} object and returns {@code this}.
	 * <p/>
	 * The collection must not contain elements which are of a different type than {@link Number}.
	 * Each {@link Number} subtype will be individually decoded into the appropriate number of bytes.
	 */
	public Bytes append(Collection<? extends Number> bytes)
	{
		if (bytes != null)
		{
			for (Number b : bytes)
			{
				if (b instanceof Byte)
				{
					append((byte)b);
				}
				else if (b instanceof Short)
				{
					appendShort((short)b);
				}
				else if (b instanceof Integer)
				{
					appendInt((int)b);
				}
				else if (b instanceof Long)
				{
					appendLong((long)b);
				}
				else if (b != null)
				{
					throw new IllegalArgumentException("cannot decode an instance of " + ClassUtil.getSimpleClassName(b.getClass()) + " into (a sequence of) bytes");
				}
			}
		}

		return this;
	}

	/**
	 * Appends the specified byte sequence to the to the end of this {@link Bytes} object and
	 * returns {@code this}.
	 */
	public Bytes append(ByteSequence bytes)
	{
		return bytes != null  ?  append(bytes.toByteArray())  :  this;
	}

	/**
	 * Appends the specified hex String to the end of this {@link Bytes} object and
	 * returns {@code  this}.
	 * </p>
	 * The string will be converted to bytes using {@link StringUtil#parseByteArray(String)}.
	 */
	public Bytes append(String bytes)
	{
		return append(StringUtil.parseByteArray(bytes));
	}

	/**
	 * Appends the specified short to the end of this {@link Bytes} object and
	 * returns {@code  this}.
	 * <p/>
	 * The value will be treated as signed if negative or unsigned if positive.
	 *
	 * @throws IllegalArgumentException if {@code value} has more than 16 significant bits.
	 */
	public Bytes appendShort(int value)
	{
		// Accepts -32768..65535, so both signed and unsigned 16-bit values fit. 0xFFFF and -1 both
		// append FF FF. The value is written big-endian, so 0x1234 appends 12 34.
		if (value >= Short.MIN_VALUE  &&  value <= SHORT_MAX_VALUE_UNSIGNED)
		{
			bytes = Arrays.copyOf(bytes, bytes.length + 2);

			bytes[bytes.length - 2] = (byte)(value >> 8);
			bytes[bytes.length - 1] = (byte)value;
		}
		else
		{
			throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		}

		return this;
	}

	/**
	 * Appends the specified integer to the end of this {@link Bytes} object and
	 * returns {@code  this}.
	 */
	public Bytes appendInt(int value)
	{
		bytes = Arrays.copyOf(bytes, bytes.length + 4);

		bytes[bytes.length - 4] = (byte)(value >> 24);
		bytes[bytes.length - 3] = (byte)(value >> 16);
		bytes[bytes.length - 2] = (byte)(value >>  8);
		bytes[bytes.length - 1] = (byte)value;

		return this;
	}

	/**
	 * Appends the specified long to the end of this {@link Bytes} object and
	 * returns {@code  this}.
	 */
	public Bytes appendLong(long value)
	{
		// The high int goes first, so longs are stored big-endian like ints and shorts.
		return appendInt((int)(value >> 32))
				.appendInt((int)value);
	}

	/**
	 * Removes the byte at the specified index and returns {@code this}.
	 */
	public Bytes remove(int index)
	{
		if (index >= 0  &&  index < bytes.length)
		{
			byte tmp[] = Arrays.copyOf(bytes, bytes.length - 1);
			// tmp.length - index is exactly the count of bytes after index. For length 5 and index
			// 2, bytes[3..4] move to tmp[2..3].
			System.arraycopy(bytes, index + 1, tmp, index, tmp.length - index);
			// An emptied sequence switches back to the shared EMPTY instance, which toByteArray
			// tests by identity.
			bytes = tmp.length != 0 ? tmp : EMPTY;
		}

		return this;
	}

	/**
	 * Removes {@code length} bytes starting at the index specified by {@code index}
	 * and returns {@code this}.
	 */
	public Bytes remove(int index, int length)
	{
		if (index >= 0  &&  index < bytes.length  &&  length > 0)
		{
			// The length is clamped to the bytes remaining. For a 5-byte sequence, remove(3, 10)
			// removes two bytes. An invalid index or a non-positive length is silently ignored.
			if (index + length > bytes.length)
			{
				length = bytes.length - index;
			}

			byte tmp[] = Arrays.copyOf(bytes, bytes.length - length);
			System.arraycopy(bytes, index + length, tmp, index, tmp.length - index);
			bytes = tmp.length != 0 ? tmp : EMPTY;
		}

		return this;
	}

	/**
	 * Extracts (removes) an unsigned byte from this {@link Bytes} object
	 * and returns it as integer number ranging from 0 to 255 (both inclusive).
	 */
	public int extractByteUnsigned(int index)
	{
		return extract(index) & BYTE_MAX_VALUE_UNSIGNED;
	}

	/**
	 * Extracts (removes) a byte from this {@link Bytes} object and returns it.
	 */
	public byte extract(int index)
	{
		// get runs before remove, so an out-of-range index throws before anything is removed.
		byte b = get(index);

		remove(index);

		return b;
	}

	/**
	 * Extracts (removes) an unsigned short from this {@link Bytes} object
	 * and returns it as integer number ranging from 0 to 65535 (both inclusive).
	 */
	public int extractShortUnsigned(int index)
	{
		return extractShort(index) & SHORT_MAX_VALUE_UNSIGNED;
	}

	/**
	 * Extracts (removes) a short from this {@link Bytes} object and returns it.
	 */
	public short extractShort(int index)
	{
		// getShort requires two bytes at index and throws before the removal. remove alone would
		// clamp and silently drop fewer bytes.
		short s = getShort(index);

		remove(index, 2);

		return s;
	}

	/**
	 * Extracts (removes) an unsigned integer from this {@link Bytes} object
	 * and returns it as long number ranging from 0 to 4294967295 (both inclusive).
	 */
	public long extractIntUnsigned(int index)
	{
		// The long mask stops sign extension, so an int of -1 becomes 4294967295.
		return extractInt(index) & 0xFFFFFFFFL;
	}

	/**
	 * Extracts (removes) an integer from this {@link Bytes} object and returns it.
	 */
	public int extractInt(int index)
	{
		int i = getInt(index);

		remove(index, 4);

		return i;
	}

	/**
	 * Extracts (removes) a long from this {@link Bytes} object and returns it.
	 */
	public long extractLong(int index)
	{
		long l = getLong(index);

		remove(index, 8);

		return l;
	}

	/**
	 * Extracts (removes) a range of {@link Bytes} from this {@link Bytes} object and returns it.
	 */
	public Bytes extractRange(int offset, int length)
	{
		// getRange validates the whole range first. remove would otherwise clamp a range running
		// past the end.
		Bytes bytes = getRange(offset, length);

		remove(offset, length);

		return bytes;
	}

	/**
	 * Removes all bytes from this {@link Bytes} object and returns {@code this}.
	 */
	public Bytes clear()
	{
		bytes = EMPTY;

		return this;
	}

	/**
	 * Gets the byte contained in this {@link Bytes} object at the specified {@code offset}.
	 */
	public byte get(int offset)
	{
		return bytes[offset];
	}

	/**
	 * Gets the byte contained in this {@link Bytes} object at the specified {@code offset}
	 * as unsigned integer in the range [0, 255].
	 */
	public int getByteUnsigned(int offset)
	{
		return bytes[offset] & BYTE_MAX_VALUE_UNSIGNED;
	}

	/**
	 * Gets the short that starts at the specified {@code offset}.
	 */
	public short getShort(int offset)
	{
		// Throws unless two bytes are available from offset. On a 3-byte sequence offsets 0 and 1
		// are valid, and 2 is not.
		if (offset < 0  ||  offset >= bytes.length - 1)
		{
			throw new ArrayIndexOutOfBoundsException("index (" + offset + ") out of range");
		}

		// The low byte is masked so its sign does not overwrite the high byte. For bytes 12 F0
		// this yields 0x12F0.
		return (short)(bytes[offset] << 8 | bytes[offset + 1] & 0xFF);
	}

	/**
	 * Gets the short that starts at the specified {@code offset}
	 * as unsigned integer in the range [0, 65535].
	 */
	public int getShortUnsigned(int offset)
	{
		return getShort(offset) & SHORT_MAX_VALUE_UNSIGNED;
	}

	/**
	 * Gets the integer that starts at the specified {@code offset}.
	 */
	public int getInt(int offset)
	{
		// The low half goes through getShortUnsigned so its sign bit cannot spread into the high
		// half. For 80 00 00 01 the result is 0x80000000 | 0x0001 = -2147483647. getShort(offset)
		// bounds-checks the first two bytes and getShortUnsigned(offset + 2) the last two.
		return getShort(offset) << 16 | getShortUnsigned(offset + 2);
	}

	/**
	 * Gets the integer that starts at the specified {@code offset}
	 * as unsigned long in the range [0, 4294967295].
	 */
	public long getIntUnsigned(int offset)
	{
		return getInt(offset) & 0xFFFFFFFFL;
	}

	/**
	 * Gets the long that starts at the specified {@code offset}.
	 */
	public long getLong(int offset)
	{
		// The low half goes through getIntUnsigned for the same reason. A signed low int such as
		// 0xFFFFFFFF would otherwise set all 32 upper bits. Both reads are bounds-checked, so
		// eight bytes must be present from offset.
		return (long)getInt(offset) << 32 | getIntUnsigned(offset + 4);
	}

	/**
	 * Replaces the byte contained in this {@link Bytes} object
	 * at the specified {@code offset} with the specified {@code value}
	 * and returns this.
	 */
	public Bytes set(int offset, byte value)
	{
		bytes[offset] = value;

		return this;
	}

	/**
	 * Replaces two bytes in this {@link Bytes} object
	 * starting at the specified {@code offset} with the specified {@code value}
	 * and returns this.
	 * </p>
	 * The specified {@code value} should be in a range that can be represented in a signed or unsigned short value.
	 *
	 * @throws IllegalArgumentException if {@code value} has more than 16 significant bits.
	 */
	public Bytes setShort(int offset, int value)
	{
		// The offset is checked before the value. An offset that leaves fewer than two bytes
		// throws ArrayIndexOutOfBoundsException even for a valid value.
		if (offset < 0  ||  offset > bytes.length - 2)
		{
			throw new ArrayIndexOutOfBoundsException("index (" + offset + ") out of range");
		}

		if (value >= Short.MIN_VALUE  &&  value <= SHORT_MAX_VALUE_UNSIGNED)
		{
			bytes[offset++] = (byte)(value >> 8);
			bytes[offset  ] = (byte)value;
		}
		else
		{
			throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		}

		return this;
	}

	/**
	 * Replaces four bytes in this {@link Bytes} object
	 * starting at the specified {@code offset} with the specified {@code value}
	 * and returns this.  If the resulting integer has more than 31 significant bits,
	 * the sign bit of the integer determines whether it's interpreted as a signed
	 * or unsigned number.
	 */
	public Bytes setInt(int offset, int value)
	{
		if (offset < 0  ||  offset > bytes.length - 4)
		{
			throw new ArrayIndexOutOfBoundsException("index (" + offset + ") out of range");
		}

		bytes[offset++] = (byte)(value >> 24);
		bytes[offset++] = (byte)(value >> 16);
		bytes[offset++] = (byte)(value >>  8);
		bytes[offset  ] = (byte)value;

		return this;
	}

	/**
	 * Replaces eight bytes in this {@link Bytes} object
	 * starting at the specified {@code offset} with the specified {@code value}
	 * and returns this.  If the resulting long has more than 63 significant bits,
	 * the sign bit of the long determines whether it's interpreted as a signed
	 * or unsigned number.
	 */
	public Bytes setLong(int offset, long value)
	{
		// Checked up front for all eight bytes, so neither half is written when the range does not
		// fit.
		if (offset < 0  ||  offset > bytes.length - 8)
		{
			throw new ArrayIndexOutOfBoundsException("index (" + offset + ") out of range");
		}

		return setInt(offset, (int)(value >> 32))
				.setInt(offset + 4, (int)value);
	}

	/**
	 * Returns a copy of a range of bytes from this {@link Bytes} object.
	 *
	 * @param fromIndex first element to copy, including the fromIndex-th element.
	 * @param toIndex last element to copy, excluding the toIndex-th element.
	 */
	Bytes subArray(int fromIndex, int toIndex)
	{
		// toIndex is exclusive. Equal indices give an empty result without any bounds check.
		return new Bytes(bytes, fromIndex, toIndex - fromIndex);
	}

	/**
	 * Inserts a byte array into this {@link Bytes} object starting at the specified {@code offset}
	 * and returns this.
	 *
	 * @throws ArrayIndexOutOfBoundsException     the specified {@code offset} is
	 *                                            smaller than 0 or larger than the length
	 *                                            ({@link #getLength()}) of this {@link Bytes} object.
	 */
	public Bytes insert(int offset, byte... values)
	{
		if (values != null  &&  values.length > 0)
		{
			byte tmp[] = Arrays.copyOf(bytes, bytes.length + values.length);

			// The tail is moved before values is written into the gap. An offset outside 0..length
			// throws from arraycopy before bytes is reassigned, so the sequence stays unchanged.
			// Null or empty values return without checking offset.
			System.arraycopy(bytes, offset, tmp, offset + values.length, bytes.length - offset);
			System.arraycopy(values, 0, tmp, offset, values.length);

			bytes = tmp;
		}

		return this;
	}

	/**
	 * Inserts some bytes from the specified byte array into this {@link Bytes} object
	 * starting at the specified {@code offset} and returns this.
	 *
	 * @throws ArrayIndexOutOfBoundsException     the specified {@code offset} is smaller
	 *                                            than 0 or larger than the length
	 *                                            ({@link #getLength()}) of this
	 *                                           {@link Bytes} object.
	 * @throws NullPointerException               the specified {@code bytes} is {@code null}.
	 */
	public Bytes insert(int offset, byte[] bytes, int valueOffset, int valueLength)
	{
		byte[] tmp = Arrays.copyOf(this.bytes, this.bytes.length + valueLength);

		// Same order as insert(byte...), and the assignment waits until both copies succeed.
		System.arraycopy(this.bytes, offset, tmp, offset + valueLength, this.bytes.length - offset);
		System.arraycopy(bytes, valueOffset, tmp, offset, valueLength);

		this.bytes = tmp;

		return this;
	}

	/**
	 * Inserts a collection of values into this {@link Bytes} object
	 * starting at the specified {@code offset} and returns this.
	 * </p>
	 * The collection may contain elements of different types.
	 * Each type will be individually decoded into the appropriate number of bytes.
	 *
	 * @throws ArrayIndexOutOfBoundsException     the specified {@code offset} is
	 *                                            smaller than 0 or larger than the length
	 *                                            ({@link #getLength()}) of this {@link Bytes} object.
	 */
	public Bytes insert(int offset, Collection<? extends Number> values)
	{
		return insert(offset, new Bytes(values));
	}

	/**
	 * Inserts a {@link ByteSequence} into this {@link Bytes} object
	 * starting at the specified {@code offset} and returns this.
	 *
	 * @throws ArrayIndexOutOfBoundsException     the specified {@code offset} is
	 *                                            smaller than 0 or larger than the length
	 *                                            ({@link #getLength()}) of this {@link Bytes} object.
	 */
	public Bytes insert(int offset, ByteSequence values)
	{
		return values != null  ?  insert(offset, values.toByteArray())  :  this;
	}

	/**
	 * Inserts a {@link String} into this {@link Bytes} object
	 * starting at the specified {@code offset} and returns this.
	 * </p>
	 * The string will be converted to bytes using {@link StringUtil#parseByteArray(String)}.
	 *
	 * @throws ArrayIndexOutOfBoundsException     the specified {@code offset} is
	 *                                            smaller than 0 or larger than the length
	 *                                            ({@link #getLength()}) of this {@link Bytes} object.
	 */
	public Bytes insert(int offset, String value)
	{
		return insert(offset, StringUtil.parseByteArray(value));
	}

	/**
	 * Inserts a short into this {@link Bytes} object
	 * starting at the specified {@code offset} and returns this.
	 * </p>
	 * The specified {@code value} should be in a range that can be represented in a signed or unsigned short value.
	 *
	 * @throws ArrayIndexOutOfBoundsException     the specified {@code offset} is
	 *                                            smaller than 0 or larger than the length
	 *                                            ({@link #getLength()}) of this {@link Bytes} object.
	 * @throws IllegalArgumentException if {@code value} has more than 16 significant bits.
	 */
	public Bytes insertShort(int offset, int value)
	{
		if (value >= Short.MIN_VALUE  &&  value <= SHORT_MAX_VALUE_UNSIGNED)
		{
			// The range check matches appendShort. The two bytes are inserted big-endian.
			return insert(offset, (byte)(value >> 8), (byte)value);
		}
		else
		{
			throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() + " too large for a short (has more than 16 significant bits)");
		}
	}

	/**
	 * Inserts an integer into this {@link Bytes} object
	 * starting at the specified {@code offset} and returns this.
	 * </p>
	 * The specified {@code value} should be in a range that can be represented in
	 * a signed or unsigned int value.
	 *
	 * @throws ArrayIndexOutOfBoundsException     the specified {@code offset} is
	 *                                            smaller than 0 or larger than the length
	 *                                            ({@link #getLength()}) of this {@link Bytes} object.
	 */
	public Bytes insertInt(int offset, int value)
	{
		return insert(offset, (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value);
	}

	/**
	 * Inserts a long into this {@link Bytes} object
	 * starting at the specified {@code offset} and returns this.
	 * </p>
	 * The specified {@code value} should be in a range that can be represented in
	 * a signed or unsigned long value.
	 *
	 * @throws IndexOutOfBoundsException          the specified {@code offset} is
	 *                                            smaller than 0 or larger than the length
	 *                                            ({@link #getLength()}) of this {@link Bytes} object.
	 */
	public Bytes insertLong(int offset, long value)
	{

		// Checked once up front, so an out-of-range offset fails before the first insertInt and
		// leaves the sequence unchanged. The second half goes at offset + 4, right after the four
		// bytes just inserted.
		if (offset < 0  ||  offset > bytes.length)
		{
			throw new IndexOutOfBoundsException("index (" + offset + ") out of range");
		}

		return insertInt(offset, (int)(value >> 32))
				.insertInt(offset + 4, (int)value);
	}

	/**
	 * Removes {@code length} bytes from the left (start) of this {@link Bytes} object and
	 * returns {@code this}.
	 */
	public Bytes trimLeft(int length)
	{
		Bytes p = this;

		// Trimming at least the whole length empties the sequence, while zero or a negative length
		// changes nothing.
		if (length >= bytes.length)
		{
			p = clear();
		}
		else if (length > 0)
		{
			p = remove(0, length);
		}

		return p;
	}

	/**
	 * Removes {@code length} bytes from the right (end) of this {@link Bytes} object and
	 * returns {@code this}.
	 */
	public Bytes trimRight(int length)
	 {
		 Bytes p = this;

		 if (length >= bytes.length)
		 {
			 p = clear();
		 }
		 else if (length > 0)
		 {
			 // Removes the last length bytes. For a 6-byte sequence, trimRight(2) removes indices
			 // 4 and 5.
			 p = remove(bytes.length - length, length);
		 }

		 return p;
	 }

	 /**
	  * Replaces {@code numOfBytes} bytes starting at {@code offset} with a byte array
	  * and returns {@code this}.
	  */
	public Bytes replace(int offset, int numOfBytes, byte... values)
	{
		// Works on a copy and assigns only at the end, so an exception from insert leaves this
		// object unchanged. An out-of-range offset makes remove a no-op, and the insert then
		// throws.
		this.bytes = new Bytes(this).remove(offset, numOfBytes).insert(offset, values).bytes;

		return this;
	}

	/**
	 * Replaces {@code numOfBytes} bytes starting at {@code offset} with {@code valueLength} bytes
	 * from a specified byte array starting at {@code valueOffset} and returns {@code this}.
	 */
	public Bytes replace(int offset, int numOfBytes, byte[] bytes, int valueOffset, int valueLength)
	{
		this.bytes = new Bytes(this).remove(offset, numOfBytes).insert(offset, bytes, valueOffset, valueLength).bytes;

		return this;
	}

	/**
	 * Replaces {@code numOfBytes} bytes starting at {@code offset} with the
	 * values of a specified collection and returns {@code this}.
	 */
	public Bytes replace(int offset, int numOfBytes, Collection<? extends Number> values)
	{
		return replace(offset, numOfBytes, new Bytes(values));
	}

	/**
	 * Replaces {@code numOfBytes} bytes starting at {@code offset} with the
	 * values of a specified {@link ByteSequence} and returns {@code this}.
	 */
	public Bytes replace(int offset, int numOfBytes, ByteSequence values)
	{
		// A null sequence reaches insert as a null array, which inserts nothing, so the call only
		// removes numOfBytes bytes.
		return replace(offset, numOfBytes, values != null ? values.toByteArray() : null);
	}

	/**
	 * Replaces {@code numOfBytes} bytes starting at {@code offset} with the
	 * values of a specified hex string and returns {@code this}.
	 */
	public Bytes replace(int offset, int numOfBytes, String bytes)
	{
		return replace(offset, numOfBytes, StringUtil.parseByteArray(bytes));
	}

	/**
	 * Fills the entire byte sequence with a {@code value} and returns {@code this}.
	 */
	public Bytes fill(byte value)
	{
		Arrays.fill(bytes, value);

		return this;
	}

	/**
	 * Fills a range in the byte sequence with a {@code value} and returns {@code this}.
	 * The range to be filled extends from index {@code fromIndex}, inclusive, to index {@code toIndex}, exclusive.
	 */
	public Bytes fill(int fromIndex, int toIndex, byte value)
	{
		// Arrays.fill throws if fromIndex > toIndex or either index lies outside the sequence.
		Arrays.fill(bytes, fromIndex, toIndex, value);

		return this;
	}

	/**
	 * Returns a subsequence of this {@code Bytes} object starting at byte offset {@code fromIndex} and
	 * continuing up to, but not including the byte at offset {@code toIndex}.
	 *
	 * @param fromIndex the beginning index, inclusive.
	 * @param toIndex the ending index, exclusive.
	 */
	public Bytes subSequence(int fromIndex, int toIndex)
	{
		return new Bytes(this.bytes, fromIndex, toIndex - fromIndex);
	}

	/**
	 * Returns a copy of a subsequence of this {@code Bytes} object starting at offset {@code from}
	 * with the specified length.
	 */
	public Bytes getRange(int from, int length)
	{
		return new Bytes(this.bytes, from, length);
	}

	 /**
	  * Compares this {@code Bytes} object to the specified byte values
	  * and asserts that they are exactly equal.
	  *
	  * @throws AssertionError if the specified values differ.
	  */
	public Bytes checkExact(byte... values)
	{
		boolean match = Arrays.equals(bytes, values);

		if (!match)
		{
			int idx;
			int minlen = bytes.length < values.length  ?  bytes.length  :  values.length;

			// On exit, idx is the first differing index, or the shorter length when one array is a
			// prefix of the other.
			for (idx = 0; idx < minlen  &&  bytes[idx] == values[idx]; idx++);

			// The check only takes effect with assertions enabled. Otherwise a mismatch returns
			// this silently.
			assert match : StringUtil.toHexString(bytes, 2) + " differs from expected " + StringUtil.toHexString(values, 2) + ", first difference at index " + idx;
		}

		return this;
	}

	/**
	 * Compares this {@code Bytes} object to the bytes in the specified {@link ByteSequence}
	 * and asserts that they are exactly equal.
	 *
	 * @throws AssertionError if the specified values differ.
	 */
	public Bytes checkExact(ByteSequence values)
	{
		return checkExact(values.toByteArray());
	}

	/**
	 * Compares this {@code Bytes} object to the bytes in the specified hex string
	 * and asserts that they are exactly equal.
	 *
	 * @throws AssertionError if the specified values differ.
	 */
	public Bytes checkExact(String values)
	{
		return checkExact(StringUtil.parseByteArray(values));
	}

	/**
	 * Compares this {@code Bytes} object to the bytes in the specified {@link Bytes} object
	 * and asserts that they are exactly equal.
	 *
	 * @throws AssertionError if the specified values differ.
	 */
	public Bytes checkExact(Bytes values)
	{
		return checkExact(values.bytes);
	}

	/**
	 * Asserts that the length of this {@code Bytes} object is equal to the specified length.
	 *
	 * @throws AssertionError if the actual length differs from the expected length.
	 */
	 public Bytes checkLength(int expected)
	 {
		 // Like all check methods, this relies on assert and does nothing unless assertions are
		 // enabled.
		 assert bytes.length == expected : "actual length (" + bytes.length + ") differs from expected length (" + expected + ')';

		 return this;
	 }

	 /**
	  * Asserts that the length of this {@code Bytes} object is greater than
	  * or equal to the specified length.
	  *
	  * @throws AssertionError if the actual length is smaller than the expected minimum length.
	  */
	 public Bytes checkMinLength(int expectedMinLength)
	 {
		 assert bytes.length >= expectedMinLength : "actual length (" + bytes.length + ") is smaller than expected minimum length (" + expectedMinLength + ')';

		 return this;
	 }

	 /**
	  * Asserts that the length of this {@code Bytes} object is less than or
	  * equal to the specified length.
	  *
	  * @throws AssertionError if the actual length is larger than the expected maximum length.
	  */
	 public Bytes checkMaxLength(int expectedMaxLength)
	 {
		 assert bytes.length <= expectedMaxLength: "actual length (" + bytes.length + ") is larger than expected maximum length (" + expectedMaxLength + ')';

		 return this;
	 }

	 /**
	  * Compares a byte in this {@code Bytes} object at the specified {@code offset}
	  * with the specified byte value(s) and asserts that it's/they're equal.
	  *
	  * @throws AssertionError if the specified value differs.
	  */
	public Bytes checkByte(int offset, int... values)
	{
		int[] expected = values;
		byte actual = checkMinLength(offset + 1).get(offset);

		// sort a copy, so that the range check only needs the smallest and the largest value

		if (expected.length > 1)
		{
			// Only a sorted copy is made, so the caller's array stays unchanged and the failure
			// message lists the values in their original order. An empty values array fails with
			// ArrayIndexOutOfBoundsException on expected[0].
			Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
		}
		// Accepted range is -128..255. It covers both the signed and the unsigned reading of one
		// byte.
		if (expected[0                  ] < Byte.MIN_VALUE) throw new IllegalArgumentException("value " + expected[0                  ] + '/' + "0x" + Integer.toHexString(expected[0                  ]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
		if (expected[expected.length - 1] > BYTE_MAX_VALUE_UNSIGNED) throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");

		if (expected.length == 1)
		{
			assert (byte)expected[0] == actual : "actual byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from expected byte (" + StringUtil.toHexString(expected[0], 2) + ')';
		}
		else
		{
			// Only reached with two or more values. It returns on the first match, and the assert
			// below fires only if none matches. With assertions disabled the method returns this
			// even on a mismatch.
			for (int i = expected.length; i >  0;)
			{
			// Expected values are cast to byte before comparing, so 0xFF and -1 both match a
			// stored FF.
			if ((byte)expected[--i] == actual) { return this; }
			}

			assert false : "actual byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from all expected bytes (" + StringUtil.toHexString(values, 2) + ')';
		}

		return this;
	}

  /**
   * Compares a two-byte short value in this {@code Bytes} object, starting at the specified {@code offset},
   * with the specified short value(s) and asserts that it's/they're equal.
   *
   * @throws AssertionError if the specified value differs.
   */
 public Bytes checkShort(int offset, int... values)
 {
	 int[] expected = values;
	 short actual = checkMinLength(offset + 2).getShort(offset);

	 // sort a copy, so that the range check only needs the smallest and the largest value

	 if (expected.length > 1)
	 {
		 Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
	 }
	 if (expected[0                  ] < Short.MIN_VALUE) throw new IllegalArgumentException("value " + expected[0                  ] + '/' + "0x" + Integer.toHexString(expected[0                  ]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
	 if (expected[expected.length - 1] > SHORT_MAX_VALUE_UNSIGNED) throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() + " too large for a short (has more than 16 significant bits)");

	 if (expected.length == 1)
	 {
		 assert (short)expected[0] == actual : "actual short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from expected short (" + StringUtil.toHexString(expected[0], 4) + ')';
	 }
	 else
	 {
		 // Same early-return scheme as checkByte. Values in -32768..65535 are accepted, so 0xFFFF
		 // and -1 both match FF FF.
		 for(int i = expected.length; i > 0;)
		 {
		 if ((short)expected[--i] == actual) { return this; }
		 }

	   assert false : "actual short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from all expected shorts (" + StringUtil.toHexString(values, 4) + ')';
	 }

	 return this;
 }

 /**
  * Compares a four-byte int value contained in this {@code Bytes} object,
  * starting at the specified {@code offset},
  * with the specified int value(s) and asserts that it/they's/are equal.
  *
  * @throws AssertionError if the specified values differ.
  */
public Bytes checkInt(int offset, int... values)
{
	int[] expected = values;
	int actual = checkMinLength(offset + 4).getInt(offset);

	// sort a copy, as Arrays.binarySearch() requires a sorted array

	if (expected.length > 1)
	{
		Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
	}

	if (expected.length == 1)
	{
		assert expected[0] == actual : "actual int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from expected int (" + StringUtil.toHexString(expected[0], 8) + ')';
	}
	else
	{
		// binarySearch needs the sorted copy made above. No range check is needed because every
		// int is a valid expected value.
		assert Arrays.binarySearch(expected, actual) >= 0 : "actual int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from all expected ints (" + StringUtil.toHexString(values, 8) + ')';
	}

	return this;
}

/**
 * Compares an eight-byte long value contained in this {@code Bytes} object,
 * starting at the specified {@code offset},
 * with the specified long value(s) and asserts that it's/they're equal.
 *
 * @throws AssertionError if the specified values differ.
 */
public Bytes checkLong(int offset, long... values)
{
	long[] expected = values;
	long actual = checkMinLength(offset + 8).getLong(offset);

	// sort a copy, as Arrays.binarySearch() requires a sorted array

	if (expected.length > 1)
	{
		Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
	}

	if (expected.length == 1)
	{
		assert expected[0] == actual : "actual long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from expected long (" + StringUtil.toHexString(expected[0], 16) + ')';
	}
	else
	{
		assert Arrays.binarySearch(expected, actual) >= 0 : "actual long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from all expected longs (" + StringUtil.toHexString(values, 16) + ')';
	}

	return this;
}

/**
 * Applies the specified {@code mask} to a byte in this {@code Bytes} object
 * at the specified {@code offset}, then asserts that the result of the mask
 * and one of the specified byte values are equal.
 *
 * @throws AssertionError if the specified value differs.
 */
public Bytes checkByteWithMask(int offset, int mask, int... values)
{
	int[] expected = values;
	// The mask is applied before the comparison, so expected values must already be masked. For
	// example, byte 0x9A with mask 0xF0 gives 0x90, which matches 0x90 or -112.
	byte actual = (byte)(checkMinLength(offset + 1).get(offset) & mask);

	// sort a copy, so that the range check only needs the smallest and the largest value

	if (expected.length > 1)
	{
		Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
	}

	// The mask range is checked after the read, so a too-short sequence is reported before a bad
	// mask.
	if (mask < Byte.MIN_VALUE  ||  mask > BYTE_MAX_VALUE_UNSIGNED)
	{
		throw new IllegalArgumentException("mask value " + mask + '/' + "0x" + Integer.toHexString(mask).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
	}
	if (expected[0 ] < Byte.MIN_VALUE) throw new IllegalArgumentException("value " + expected[0 ] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");
	if (expected[expected.length - 1] > BYTE_MAX_VALUE_UNSIGNED) throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() + " too large for a byte (has more than 8 significant bits)");

	if (expected.length == 1)
	{
		assert (byte)expected[0] == actual : "actual masked byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 2) + ')';
	}
	else
	{
		for (int i = expected.length; i > 0;)
		{
		if ((byte)expected[--i] == actual) { return this; }
		}

	  assert false : "actual masked byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 2) + ')';
	}

	return this;
}

/**
 * Applies the specified {@code mask} to two bytes starting at the specified {@code offset}
 * in this {@code Bytes} object, then asserts that the result of the mask
 * and the {@code expected} specified short value(s) are equal.
 *
 * @throws AssertionError if the specified value differs.
 */
public Bytes checkShortWithMask(int offset, int mask, int... values)
{
	int[] expected = values;
	// The short is read signed and masked as an int, then truncated back to short. For example,
	// 0x8001 with mask 0xFF00 gives (short)0x8000.
	short actual = (short)(checkMinLength(offset + 2).getShort(offset) & mask);

	// sort a copy, so that the range check only needs the smallest and the largest value

	if (expected.length > 1)
	{
		Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
	}

	if (mask < Short.MIN_VALUE  ||  mask > SHORT_MAX_VALUE_UNSIGNED)
	{
		throw new IllegalArgumentException("mask value " + mask + '/' + "0x" + Integer.toHexString(mask).toUpperCase() + " too large for a short (has more than 16 significant bits)");
	}
	if (expected[0                  ] < Short.MIN_VALUE) throw new IllegalArgumentException("value " + expected[0                  ] + '/' + "0x" + Integer.toHexString(expected[0                  ]).toUpperCase() + " too large for a short (has more than 16 significant bits)");
	if (expected[expected.length - 1] > SHORT_MAX_VALUE_UNSIGNED) throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() + " too large for a short (has more than 16 significant bits)");

	if (expected.length == 1)
	{
		assert (short)expected[0] == actual : "actual masked short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 4) + ')';
	}
	else
	{
		for (int i = expected.length; i > 0;)
		{
		if ((short)expected[--i] == actual) { return this; }
		}

	  assert false : "actual masked short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 4) + ')';
	}

	return this;
}

/**
 * Applies the specified {@code mask} to four bytes starting at the specified {@code offset}
 * in this {@code Bytes} object, then asserts that the result of the mask
 * and the {@code expected} specified int value(s) are equal.
 *
 * @throws AssertionError if the specified value differs.
 */
public Bytes checkIntWithMask(int offset, int mask, int... values)
{
	int[] expected = values;
	// No range check on mask or values, since every int bit pattern is valid. binarySearch below
	// relies on the sorted copy.
	int actual = checkMinLength(offset + 4).getInt(offset) & mask;

	// sort a copy, as Arrays.binarySearch() requires a sorted array

	if (expected.length > 1)
	{
		Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
	}

	if (expected.length == 1)
	{
		assert expected[0] == actual  : "actual masked int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 8) + ')';
	}
	else
	{
		assert Arrays.binarySearch(expected, actual) >= 0 : "actual masked int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 8) + ')';
	}

	return this;
}

/**
 * Applies the specified {@code mask} to eight bytes starting at the specified {@code offset}
 * in this {@code Bytes} object, then asserts that the result of the mask
 * and the {@code expected} specified long value(s) are equal.
 *
 * @throws AssertionError if the specified value differs.
 */
public Bytes checkLongWithMask(int offset, long mask, long... values)
{
	long[] expected = values;
	long actual = checkMinLength(offset + 8).getLong(offset) & mask;

	// sort a copy, as Arrays.binarySearch() requires a sorted array

	if (expected.length > 1)
	{
		Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
	}

	if (expected.length == 1)
	{
		assert expected[0] == actual : "actual masked long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 16) + ')';
	}
	else
	{
		assert Arrays.binarySearch(expected, actual) >= 0 : "actual masked long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 16) + ')';
	}

	return this;
}

/**
 * Compares a range of bytes contained in this {@code Bytes} object,
 * starting at the specified {@code offset},
 * with the specified {@code range} of bytes and asserts that it/they is/are equal.
 * <p>
 * For example, {@code checkRange(3, new byte[] {3, 4})} checks that the bytes at offset 3 and 4
 * are 3 and 4, respectively:
 * <pre>
 * Bytes bs = new Bytes(new byte[] {0, 1, 2, 3, 4});
 *
 * bs.checkRange(3, new byte[] {3, 4});  // this succeeds
 * bs.checkRange(3, new byte[] {4, 5});  // this throws an AssertionError
 * </pre>
 *
 * @throws AssertionError if the specified range doesn't match the Bytes object from the {@code offset}.
 */
public Bytes checkRange(int offset, byte... data)
{
	// A null expected range is treated as empty, which always matches at a valid offset.
	data = data == null ? EMPTY : data;

	// getRange throws when offset plus data length runs past the end, so a short sequence still
	// fails here even with assertions disabled, where checkMinLength does nothing.
	byte[] tmp = checkMinLength(offset + data.length).getRange(offset, data.length).bytes;

	tmp = Arrays.copyOfRange(bytes, offset, offset + data.length);

	boolean match = Arrays.equals(tmp, data);

	if (!match)
	{
		int idx;
		int minlen = tmp.length < data.length  ?  tmp.length  :  data.length;

		for (idx = 0; idx < minlen  &&  tmp[idx] == data[idx]; idx++);

		assert match : "actual range " + StringUtil.toHexString(tmp,  2) + " differs from expected range " + StringUtil.toHexString(data,  2) + ", first difference at offset " + idx;
	}

	return this;
}

/**
 * Compares a range of bytes contained in this {@code Bytes} object,
 * starting at the specified {@code offset},
 * with the specified {@link ByteSequence} and asserts that it/they is/are equal.
 * <p>
 * For example, {@code checkRange(3, new Bytes((byte) 3, (byte) 4))}
 * checks that the bytes at offset 3 and 4 are 3 and 4, respectively:
 * <pre>
 * Bytes bs = new Bytes(new byte[] {0, 1, 2, 3, 4});
 *
 * bs.checkRange(3, new Bytes((byte) 3, (byte) 4));  // this succeeds
 * bs.checkRange(3, new Bytes((byte) 4, (byte) 5));  // this throws an AssertionError
 * </pre>
 *
 * @throws AssertionError if the specified range doesn't match the Bytes object at the {@code offset}.
 */
public Bytes checkRange(int offset, ByteSequence bytes)
{
	return checkRange(offset, bytes != null  ?  bytes.toByteArray()  :  null);
}

/**
 * Compares a range of bytes contained in this {@code Bytes} object,
 * starting at the specified {@code offset},
 * with the bytes in the specified hex string and asserts that it/they is/are equal.
 * <p>
 * For example, {@code checkRange(3, "03 04")} checks that the bytes at offset
 * 3 and 4 are 3 and 4, respectively:
 * <pre>
 * Bytes bs = new Bytes(new byte[] {0, 1, 2, 3, 4});
 *
 * bs.checkRange(3, "03 04");  // this succeeds
 * bs.checkRange(3, "04 05");  // this throws an AssertionError
 * </pre>
 *
 * @throws AssertionError if the specified range doesn't match the Bytes object at the {@code offset}.
 */
public Bytes checkRange(int offset, String bytes)
{
	return checkRange(offset, StringUtil.parseByteArray(bytes));
}

/**
 * Returns a copy of the byte array underlying this {@link Bytes} object.
 */
public byte[] toByteArray()
{
	// The shared empty array is returned as is. Any other content is copied, so callers cannot
	// change this object through the result.
	return bytes == EMPTY  ?  EMPTY  :  Arrays.copyOf(bytes, bytes.length);
}

/**
 * Returns the number of bytes in this {@link Bytes} object.
 */
public int getLength()
{
	return bytes.length;
}

/**
 * Returns an {@link Iterator} over the bytes in this {@link Bytes} object.
 */
 public Iterator<Byte> iterator()
 {
	 return new Iterator<Byte>()
	 {
		 int     offset = 0;
		 boolean available = false;

		 public boolean hasNext()
		 {
			 // Reads the outer field on every call, so the iterator sees any change made to this
			 // Bytes object while iterating, including removals through this iterator.
			 return offset < bytes.length;
		 }

		 public Byte next()
		 {
			 if (!hasNext())
			 {
				 throw new NoSuchElementException();
			 }

			 available = true;

			 return bytes[offset++];
		 }

		 public void remove()
		 {
			 // Allows at most one remove per next(). A second call without an intervening next()
			 // throws IllegalStateException.
			 if (!available)
			 {
				 throw new IllegalStateException();
			 }

			 byte[] tmp = Arrays.copyOf(bytes, bytes.length - 1);
			 // Shifts the tail left over the element last returned by next(), which sits at offset
			 // - 1. Decrementing offset makes the following next() return the element that moved
			 // into that slot. For 0A 0B 0C after next() twice (offset 2), removal gives 0A 0C and
			 // offset 1.
			 System.arraycopy(bytes, offset, tmp, offset - 1, bytes.length - offset);
			 bytes = tmp;
			 offset--;
			 available = false;
		 }
	 };
 }

 /**
  * Compares this {@link Bytes} object to the specified object.
  * <p/>
  * Returns a negative integer if a corresponding byte in the specified {@link Bytes} object
  * is larger than the byte in this {@link Bytes} object.
  * Returns zero if the bytes are equal.
  * Returns a positive integer if the value of a corresponding byte in the specified {@link Bytes} object
  * is smaller than the value of a corresponding byte in this {@link Bytes} object.
  * <p/>
  * If the two {@link Bytes} objects are equal on the shortest of the two lengths
  * but their lengths differ, the {@link Bytes} object with a smaller length is
  * deemed smaller.
  */
 public int compareTo(Bytes other)
 {
	 int result = 0;
	 byte[] p = other.bytes;
	 int minlen = bytes.length < p.length ? bytes.length : p.length;

	 for (int i = 0; result == 0  &&  i < minlen; i++)
	 {
		 // Bytes are subtracted as signed values, so the result lies in -255..255 and 0x80 sorts
		 // before 0x01: -128 - 1 = -129. The ordering is therefore not the unsigned byte order.
		 result = this.bytes[i] - p[i];
	 }

	 if (result == 0  &&  bytes.length != p.length)
	 {
		 // Only reached when the common prefix is equal, so a proper prefix such as 01 02 sorts
		 // before 01 02 03.
		 result = bytes.length < p.length  ?  -1  :  1;
	 }

	 return result;
 }

 /**
  * Compares this {@link Bytes} object to the specified {@link Bytes} object.
  * Returns {@code true} if the two {@link Bytes} objects contain the
  * same sequence of bytes, otherwise returns {@code false}.
  */
 @Override
 public boolean equals(Object o)
 {
	 // Equality and hashCode both depend on the current content. Changing a Bytes object that sits
	 // in a hash-based collection breaks lookups there.
	 return o instanceof Bytes  &&  Arrays.equals(this.bytes, ((Bytes)o).bytes);
 }

 @Override
 public int hashCode()
 {
	 return Arrays.hashCode(bytes);
 }

 @Override
 public String toString()
 {
	 return LogUtil.toString(bytes);
 }
}
