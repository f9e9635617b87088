/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

import java.util.Arrays;

/**
 * A growable byte buffer. Each byte is kept as an unsigned value (0..255) in a short.
 */
public class SCData
{
	private short[] data;
	private int size;

	public SCData()
	{
		data = new short[16];
	}

	/** Takes the low 8 bits of each value. */
	public SCData(short[] values)
	{
		data = new short[Math.max(16, values.length)];
		for (int i = 0; i < values.length; i++)
		{
			data[i] = (short) (values[i] & 0xFF);
		}
		size = values.length;
	}

	public SCData(byte[] values)
	{
		data = new short[Math.max(16, values.length)];
		for (int i = 0; i < values.length; i++)
		{
			data[i] = (short) (values[i] & 0xFF);
		}
		size = values.length;
	}

	/**
	 * Parses hex digits; spaces, tabs and line breaks between them are skipped, e.g. "05 01 00 00".
	 *
	 * @throws IllegalArgumentException on any other character or an odd digit count
	 */
	public static SCData parseString(String hex)
	{
		String digits = hex.replaceAll("\\s+", "");
		if ((digits.length() & 1) != 0 || !digits.matches("[0-9A-Fa-f]*"))
		{
			throw new IllegalArgumentException("not a hex string: " + hex);
		}
		short[] values = new short[digits.length() / 2];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = (short) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return new SCData(values);
	}

	public int size()
	{
		return size;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	/** Grows with zero bytes or cuts to the given size. */
	public void setSize(int newSize)
	{
		if (newSize < 0)
		{
			throw new IndexOutOfBoundsException("size " + newSize);
		}
		ensure(newSize);
		if (newSize > size)
		{
			Arrays.fill(data, size, newSize, (short) 0);
		}
		size = newSize;
	}

	/** @return the unsigned byte at index */
	public short getByte(int index)
	{
		check(index);
		return data[index];
	}

	/** Stores the low 8 bits of value at index. */
	public void setByte(int index, int value)
	{
		check(index);
		data[index] = (short) (value & 0xFF);
	}

	public void removeByte(int index)
	{
		check(index);
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
	}

	public void append(SCData other)
	{
		int otherSize = other.size;
		ensure(size + otherSize);
		System.arraycopy(other.data, 0, data, size, otherSize);
		size += otherSize;
	}

	/**
	 * Writes other's bytes from offset on, growing the buffer when they reach past its end.
	 */
	public void set(int offset, SCData other)
	{
		if (offset < 0 || offset > size)
		{
			throw new IndexOutOfBoundsException("offset " + offset + ", size " + size);
		}
		int end = offset + other.size;
		ensure(end);
		System.arraycopy(other.data, 0, data, offset, other.size);
		size = Math.max(size, end);
	}

	/** @return count bytes from offset on */
	public SCData mid(int offset, int count)
	{
		if (offset < 0 || count < 0 || offset + count > size)
		{
			throw new IndexOutOfBoundsException("mid(" + offset + ", " + count + ") of " + size + " bytes");
		}
		return new SCData(Arrays.copyOfRange(data, offset, offset + count));
	}

	public SCData left(int count)
	{
		return mid(0, count);
	}

	public SCData right(int count)
	{
		return mid(size - count, count);
	}

	/** @return the last two bytes as SW1 SW2, e.g. 0x9000 */
	public int getSW()
	{
		if (size < 2)
		{
			throw new IllegalStateException("no status word in " + size + " bytes");
		}
		return (data[size - 2] << 8) | data[size - 1];
	}

	/** @return the four bytes from index on, little-endian (as USB and CCID store them) */
	public int getInt(int index)
	{
		check(index + 3);
		return data[index] | (data[index + 1] << 8) | (data[index + 2] << 16) | (data[index + 3] << 24);
	}

	public short[] toShortArray()
	{
		return Arrays.copyOf(data, size);
	}

	public byte[] toByteArray()
	{
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++)
		{
			result[i] = (byte) data[i];
		}
		return result;
	}

	/** @return the bytes as hex and, beside them, as text ('.' for unprintable bytes) */
	public String getPrintable()
	{
		StringBuilder text = new StringBuilder(size);
		for (int i = 0; i < size; i++)
		{
			text.append(data[i] >= 0x20 && data[i] < 0x7F ? (char) data[i] : '.');
		}
		return toString() + "  " + text;
	}

	public String toString(HexFormatter formatter)
	{
		return formatter.format(toShortArray());
	}

	/** @return upper-case hex, bytes separated by a space */
	@Override
	public String toString()
	{
		return new HexFormatter(0, 0, 1).format(toShortArray());
	}

	private void check(int index)
	{
		if (index < 0 || index >= size)
		{
			throw new IndexOutOfBoundsException("index " + index + ", size " + size);
		}
	}

	private void ensure(int capacity)
	{
		if (capacity > data.length)
		{
			data = Arrays.copyOf(data, Math.max(capacity, 2 * data.length));
		}
	}
}
