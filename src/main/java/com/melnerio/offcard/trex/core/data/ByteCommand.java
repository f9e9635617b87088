package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * Mutable, non-empty byte sequence used as a command. Provides methods to create and modify commands and fragments of
 * commands; modifying methods return the instance itself so that calls can be chained.
 */
public final class ByteCommand extends DataUnit
{
	/** Maximum value for bytes */
	private static final int BYTE_MAX_VALUE_UNSIGNED = 0xFF;

	/** Byte data buffered in this command instance */
	private byte[]           data;

	/**
	 * Initializes a ByteCommand with a copy of the given bytes. The command must not be empty.
	 * 
	 * @param command Byte sequence of the {@link DataUnit}
	 * @throws IllegalArgumentException If the command length is less than 1
	 *             byte
	 * @see DataUnit
	 */
	public ByteCommand( byte... command )
	{
		this( null, command );
	}

	/**
	 * Initializes a named ByteCommand with a copy of the given bytes. The command must not be empty.
	 * 
	 * @param name String to pass to the {@link DataUnit} constructor as name, or <code>null</code>
	 * @param command Byte sequence of the {@link DataUnit}
	 * @throws IllegalArgumentException If the command length is less than 1
	 *             byte
	 * @see DataUnit
	 */
	public ByteCommand( String name, byte... command )
	{
		super(name);

		// Every constructor and mutator keeps the invariant that data holds at least one byte. A
		// null array fails here with a NullPointerException.
		if (command.length < 1)
			throw new IllegalArgumentException("ByteCommand cannot be empty");

		// Copying detaches the command from the caller's array, so later changes to that array do
		// not affect the command.
		this.data = Arrays.copyOf(command, command.length);
	}

	/**
	 * Initializes a ByteCommand with the content of the given {@link ByteSequence}. The command must not be empty.
	 * 
	 * @param command Byte sequence of the {@link DataUnit}
	 * @throws IllegalArgumentException If the command length is less than 1
	 *             byte
	 * @see DataUnit
	 */
	public ByteCommand( ByteSequence command )
	{
		this( null, command.toByteArray() );
	}

	/**
	 * Initializes a named ByteCommand with the content of the given {@link ByteSequence}. The command must not be
	 * empty.
	 * 
	 * @param name String to pass to the {@link DataUnit} constructor as name, or <code>null</code>
	 * @param command Byte sequence of the {@link DataUnit}
	 * @throws IllegalArgumentException If the command length is less than 1
	 *             byte
	 * @see DataUnit
	 */
	public ByteCommand( String name, ByteSequence command )
	{
		this( name, command.toByteArray() );
	}

	/**
	 * Initializes a ByteCommand by parsing the <code>command</code> String into a byte array. The result must not be
	 * empty.
	 * 
	 * @param command Initial byte sequence of the {@link DataUnit}
	 * @throws IllegalArgumentException If the command length is less than 1 byte
	 * @see DataUnit
	 */
	public ByteCommand( String command )
	{
		this( null, StringUtil.parseByteArray( command ) );
	}

	/**
	 * Initializes a named ByteCommand by parsing the <code>command</code> String into a byte array. The result must
	 * not be empty.
	 * 
	 * @param name String to pass to the {@link DataUnit} constructor as name, or <code>null</code>
	 * @param command Initial byte sequence of the {@link DataUnit}
	 * @throws IllegalArgumentException If the command length is less than 1 byte
	 * @see DataUnit
	 */
	public ByteCommand( String name, String command )
	{
		this( name, StringUtil.parseByteArray( command ) );
	}

	/**
	 * Replaces the command bytes with a copy of the given non-empty array.
	 * 
	 * @param cmdbytes Non-empty array of bytes to replace in command bytes
	 * @return The modified instance of ByteCommand
	 * @throws IllegalArgumentException If the command length is less than 1 byte
	 */
	public ByteCommand setCommandBytes( byte... cmdbytes )
	{
		if (cmdbytes.length < 1)
			throw new IllegalArgumentException("ByteCommand cannot be empty");

		// Like the constructor, this stores a copy, and it replaces the whole buffer rather than
		// merging into it.
		this.data = Arrays.copyOf(cmdbytes, cmdbytes.length);
		return this;
	}

	/**
	 * Replaces the command bytes with the non-empty content of the given {@link ByteSequence}.
	 * 
	 * @param cmdbytes Non-empty ByteSequence to replace in command bytes
	 * @return The modified instance of ByteCommand
	 * @throws IllegalArgumentException If the command length is less than 1 byte
	 */
	public ByteCommand setCommandBytes( ByteSequence cmdbytes )
	{
		return setCommandBytes( cmdbytes.toByteArray() );
	}

	/**
	 * Replaces the command bytes with the non-empty result of parsing the string.
	 * 
	 * @param cmdbytes Non-empty string to replace in command bytes
	 * @return The modified instance of ByteCommand
	 * @throws IllegalArgumentException If the command length is less than 1 byte
	 */
	public ByteCommand setCommandBytes( String cmdbytes )
	{
		return setCommandBytes( StringUtil.parseByteArray( cmdbytes ) );
	}

	/**
	 * Appends an integer as a byte at the end of the command. Only values 0-255 (or -128 to 127) are accepted.
	 * 
	 * @param value Integer to append to the command's byte array
	 * @return The modified instance of ByteCommand
	 * @throws IllegalArgumentException If the value does not fit into a byte
	 */
	public ByteCommand appendBytes( int value )
	{
		int newlen = data.length + 1;
		// Both signed and unsigned views are accepted: -1 and 255 both store 0xFF, and 200 stores
		// 0xC8. Values such as 256 or -129 would lose bits in the cast, so they are rejected.
		if (value < Byte.MIN_VALUE || value > BYTE_MAX_VALUE_UNSIGNED)
			throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString( value ).toUpperCase() + " too large for ByteCommand byte (has more than 8 significant bits)");

		data = Arrays.copyOf(data, newlen);
		data[(data.length - 1)] = (byte) value;
		return this;
	}

	/**
	 * Appends the given bytes at the end of the command. <code>null</code> or empty arrays are ignored.
	 * 
	 * @param values Array of bytes to append
	 * @return The modified instance of ByteCommand
	 */
	public ByteCommand appendBytes( byte... values )
	{
		if (values != null && values.length > 0)
		{
			int oldlen = data.length;
			data = Arrays.copyOf(data, oldlen + values.length);
			System.arraycopy(values, 0, data, oldlen, values.length);
		}

		return this;
	}

	/**
	 * Appends the content of the given {@link ByteSequence} at the end of the command. <code>null</code> is ignored.
	 * 
	 * @param values {@link ByteSequence} to append to the command's byte content
	 * @return The modified instance of ByteCommand
	 */
	public ByteCommand appendBytes( ByteSequence values )
	{
		return values != null ? appendBytes( values.toByteArray() ) : this;
	}

	/**
	 * Appends the bytes parsed from the given String at the end of the command.
	 * 
	 * @param values String to append to the command's byte content
	 * @return The modified instance of ByteCommand
	 */
	public ByteCommand appendBytes( String values )
	{
		return appendBytes( StringUtil.parseByteArray( values ) );
	}

	/**
	 * Returns the specified byte from the command buffer.
	 * 
	 * @param offset Offset of the byte of command buffer to read
	 * @return Relevant byte from the buffered array
	 */
	public byte getByte( int offset )
	{
		// There is no explicit check here; an offset outside the command raises
		// ArrayIndexOutOfBoundsException from the array access.
		return data[offset];
	}

	/**
	 * Returns a sub-sequence from the command buffer.
	 * 
	 * @param offset Offset of first byte of command buffer to read
	 * @param length Byte length of target buffer
	 * @return Relevant bytes from the buffered array
	 * @throws IndexOutOfBoundsException If the requested range exceeds the command
	 */
	public byte[] getBytes( int offset, int length )
	{
		int end = offset + length;
		// Only the end is checked here. Arrays.copyOfRange rejects a negative offset with
		// ArrayIndexOutOfBoundsException and a negative length with IllegalArgumentException.
		// Example: a 6-byte command with offset 4 and length 2 gives end 6 and returns bytes 4 and
		// 5.
		if (end > data.length)
			throw new IndexOutOfBoundsException( "requested length exceeds ByteCommand" );

		return Arrays.copyOfRange(data, offset, end);
	}

	/**
	 * Replaces one byte in the command buffer. Only values 0-255 (or -128 to 127) are accepted.
	 * 
	 * @param offset Offset of the byte of command buffer to replace
	 * @param value Integer to store as the byte
	 * @return The modified instance of ByteCommand
	 * @throws IndexOutOfBoundsException If the offset is out of range
	 * @throws IllegalArgumentException If the value does not fit into a byte
	 */
	public ByteCommand setByte( int offset, int value )
	{
		// Unlike setBytes and insertByte, the offset must address an existing byte, so setByte
		// never grows the command.
		if (offset < 0 || offset >= data.length)
			throw new IndexOutOfBoundsException( "offset (" + offset + ") out of range" );

		if (value < Byte.MIN_VALUE || value > BYTE_MAX_VALUE_UNSIGNED)
			throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString( value ).toUpperCase() + " too large for ByteCommand byte (has more than 8 significant bits)");

		// This writes into the current buffer in place. Earlier toByteArray results and clones
		// hold their own copies and are unaffected.
		data[offset] = (byte) value;
		return this;
	}

	/**
	 * Replaces a byte sequence in the command buffer, extending the command if the new bytes reach beyond its end.
	 * <code>null</code> or empty arrays are ignored.
	 * 
	 * @param offset Offset of first byte of command buffer to replace
	 * @param values Array of bytes to write at the specified location
	 * @return The modified instance of ByteCommand
	 * @throws IndexOutOfBoundsException If the offset is out of range
	 */
	public ByteCommand setBytes( int offset, byte... values )
	{
		if (values != null && values.length > 0)
		{
			// The offset is checked only when there is something to write, so an out-of-range
			// offset with null or empty values is ignored. Writing cannot start at the end of the
			// command; appendBytes covers that case.
			if (offset < 0 || offset >= data.length)
				throw new IndexOutOfBoundsException( "offset (" + offset + ") out of range" );

			// Growth example: with a 4-byte command, offset 2 and 5 values give 2 + 5 = 7 > 4. The
			// buffer grows to 7, overwriting bytes 2 and 3 and adding bytes 4 to 6.
			if (offset + values.length > data.length)
				data = Arrays.copyOf(data, offset + values.length);

			System.arraycopy(values, 0, data, offset, values.length);
		}

		return this;
	}

	/**
	 * Replaces a byte sequence in the command buffer with the content of a {@link ByteSequence}. <code>null</code> is
	 * ignored.
	 * 
	 * @param offset Offset of first byte of command buffer to replace
	 * @param values {@link ByteSequence} to write at the specified location
	 * @return The modified instance of ByteCommand
	 */
	public ByteCommand setBytes( int offset, ByteSequence values )
	{
		return values != null ? setBytes( offset, values.toByteArray() ) : this;
	}

	/**
	 * Replaces a byte sequence in the command buffer with the bytes parsed from a String.
	 * 
	 * @param offset Offset of first byte of command buffer to replace
	 * @param values String of bytes to write at the specified location
	 * @return The modified instance of ByteCommand
	 */
	public ByteCommand setBytes( int offset, String values )
	{
		return setBytes( offset, StringUtil.parseByteArray( values ) );
	}

	/**
	 * Shortens or increases the byte length of the command. If the length is decreased, the tail of the command is
	 * truncated; if it is increased, zero bytes are added.
	 * 
	 * @param newLength New desired length. Must be at least 1.
	 * @return The modified instance of ByteCommand
	 * @throws IndexOutOfBoundsException If the new length is less than 1
	 */
	public ByteCommand setCommandLength( int newLength )
	{
		if (newLength < 1)
			throw new IndexOutOfBoundsException( "new ByteCommand length (" + newLength + ") out of range" );

		// Example: [0A 0B 0C] becomes [0A 0B 0C 00 00] with newLength 5 and [0A 0B] with newLength
		// 2.
		data = Arrays.copyOf(data, newLength);
		return this;
	}

	/**
	 * Removes the specified byte from the buffered array.
	 * 
	 * @param offset Offset of command buffer to remove byte from
	 * @return Removed byte from the command buffer
	 * @throws IndexOutOfBoundsException If the offset is out of range
	 * @throws IllegalArgumentException If the command would become empty
	 */
	public byte removeByte( int offset )
	{
		if (offset < 0 || offset >= data.length)
			throw new IndexOutOfBoundsException( "offset (" + offset + ") out of range" );
		// A one-byte command cannot give up its only byte, because that would break the non-empty
		// invariant.
		if (data.length == 1)
			throw new IllegalArgumentException( "ByteCommand cannot be empty" );

		byte result = data[offset];
		// The bytes after the removed one are shifted left, and then the duplicated last slot is
		// dropped. Example: [A B C D] at offset 1 becomes [A C D D] after arraycopy, then [A C D]
		// after copyOf, and B is returned.
		System.arraycopy(data, offset + 1, data, offset, data.length - offset - 1);
		data = Arrays.copyOf(data, data.length - 1);
		return result;
	}

	/**
	 * Removes a length of bytes from the buffered array.
	 * 
	 * @param offset Offset of command buffer to start removing bytes at
	 * @param length Byte length of command buffer to remove
	 * @return Removed bytes from the command buffer
	 * @throws IndexOutOfBoundsException If the requested range exceeds the command
	 * @throws IllegalArgumentException If the command would become empty
	 */
	public byte[] removeBytes( int offset, int length )
	{
		int end = offset + length;
		if (end > data.length)
			throw new IndexOutOfBoundsException( "requested length exceeds ByteCommand" );
		// At least one byte must remain, so a 5-byte command allows removing at most 4.
		if (data.length <= length)
			throw new IllegalArgumentException( "ByteCommand cannot be empty" );

		byte[] result = Arrays.copyOfRange(data, offset, end);
		// The tail after the removed range moves down before the buffer is truncated. Example: 5
		// bytes, offset 1, length 2 gives end 3; bytes 3 and 4 move to 1 and 2, and the buffer
		// shrinks to 3.
		System.arraycopy(data, end, data, offset, data.length - end);
		data = Arrays.copyOf(data, data.length - length);
		return result;
	}

	/**
	 * Inserts one integer as a byte at the specified location within the command. Only values 0-255 (or -128 to 127)
	 * are accepted.
	 * 
	 * @param offset Offset of the new byte in the command
	 * @param value Integer to insert in the command's byte array
	 * @return The modified instance of ByteCommand
	 * @throws IndexOutOfBoundsException If the offset is out of range
	 * @throws IllegalArgumentException If the value does not fit into a byte
	 */
	public ByteCommand insertByte( int offset, int value )
	{
		// An offset equal to the length is allowed, and it appends at the end.
		if (offset < 0 || offset > data.length)
			throw new IndexOutOfBoundsException( "offset (" + offset + ") out of range" );

		int newlen = data.length + 1;

		if (value < Byte.MIN_VALUE || value > BYTE_MAX_VALUE_UNSIGNED)
			throw new IllegalArgumentException("value " + value + "/0x" + Integer.toHexString( value ).toUpperCase() + " too large for ByteCommand byte (has more than 8 significant bits)");

		data = Arrays.copyOf(data, newlen);
		// The buffer grows first, then the tail shifts right by one; System.arraycopy handles the
		// overlapping ranges as if through a temporary copy. Example: [A B C] at offset 1 is grown
		// to [A B C 0], shifted to [A B B C], then set to [A X B C].
		System.arraycopy(data, offset, data, offset + 1, data.length - offset - 1);
		data[offset] = (byte) value;
		return this;
	}

	/**
	 * Inserts a subsequence of bytes at the specified location. <code>null</code> or empty arrays are ignored.
	 * 
	 * @param offset Offset of first new byte in the command
	 * @param values Array of bytes to insert at the specified location
	 * @return The modified instance of ByteCommand
	 * @throws IndexOutOfBoundsException If the offset is out of range
	 */
	public ByteCommand insertBytes( int offset, byte... values )
	{
		if (values != null && values.length > 0)
		{
			if (offset < 0 || offset > data.length)
				throw new IndexOutOfBoundsException( "offset (" + offset + ") out of range" );

			int vallen = values.length;
			data = Arrays.copyOf(data, data.length + vallen);
			// After growing, data.length - offset - vallen equals the old length minus offset,
			// which is the size of the tail. Example: 4 bytes, offset 1, 2 values gives a new
			// length of 6, and bytes 1 to 3 move to 3 to 5.
			System.arraycopy(data, offset, data, offset + vallen, data.length - offset - vallen);
			System.arraycopy(values, 0, data, offset, vallen);
		}

		return this;
	}

	/**
	 * Inserts the content of a {@link ByteSequence} at the specified location. <code>null</code> is ignored.
	 * 
	 * @param offset Offset of first new byte in the command
	 * @param values ByteSequence of bytes to insert at the specified location
	 * @return The modified instance of ByteCommand
	 */
	public ByteCommand insertBytes( int offset, ByteSequence values )
	{
		return values != null ? insertBytes( offset, values.toByteArray() ) : this;
	}

	/**
	 * Inserts the bytes parsed from a String at the specified location.
	 * 
	 * @param offset Offset of first new byte in the command
	 * @param values String of bytes to insert at the specified location
	 * @return The modified instance of ByteCommand
	 */
	public ByteCommand insertBytes( int offset, String values )
	{
		return insertBytes( offset, StringUtil.parseByteArray( values ) );
	}

	/*
	 * ============ Overridden methods, according to DataUnit ============
	 */

	/**
	 * {@inheritDoc}<br/>
	 * Overridden to copy the byte buffer into the clone.
	 */
	@Override
	public ByteCommand clone() throws CloneNotSupportedException
	{
		// Object.clone copies only the array reference. Without a fresh array, setByte on the
		// clone would also change the original.
		ByteCommand command = (ByteCommand) super.clone();
		command.data = Arrays.copyOf(data, data.length);
		return command;
	}

	/**
	 * {@inheritDoc}<br />
	 * Overridden to return a copy of the buffered array.
	 */
	@Override
	public byte[] toByteArray()
	{
		// A copy is returned so that callers cannot change the command's bytes or bypass the
		// non-empty invariant through the returned array.
		return Arrays.copyOf(data, data.length);
	}

	/**
	 * {@inheritDoc}<br />
	 * Overridden to return the buffered size.
	 */
	@Override
	public int getLength()
	{
		return data.length;
	}

	/**
	 * {@inheritDoc}<br />
	 * Overridden to display the command as a hexdump in multiple lines, with up to 16 bytes per line, preceded by the
	 * name if one is set.
	 * 
	 * @return Formatted byte content of the command
	 */
	@Override
	public String toLogString()
	{
		final int BYTES_PER_LINE = 16;

		StringBuilder result = new StringBuilder( "CMD: " );
		// cmd only aliases data. The loop reassigns cmd to new arrays from copyOfRange, so data
		// itself is never modified.
		byte[] cmd = data;

		// Continuation lines start with five spaces so they line up under the "CMD: " prefix.
		if (name != null)
			result.append( name ).append( "\n     " );

		// Each line: hex bytes, padding, then the printable ASCII representation
		while (cmd.length > 0)
		{
			int len = Math.min( BYTES_PER_LINE, cmd.length );

			for (int i = 0; i < len; i++)
				result.append( StringUtil.toHexString( cmd[i], 2 ) ).append( ' ' );

			// This loop runs 17 - len times, which keeps the ASCII column aligned. A full 16-byte
			// line gets 48 + 3 = 51 columns, and a 5-byte line gets 15 + 36 = 51.
			for (int i = BYTES_PER_LINE; i >= len; i--)
				result.append( "   " );

			for (int i = 0; i < len; i++)
			{
				char ch;
				// The mask maps negative bytes to 128..255 before the printable test. Without it,
				// a byte such as 0x80 would widen to char 0xFF80.
				result.append( StringUtil.isAsciiPrintable( ch = (char) (cmd[i] & BYTE_MAX_VALUE_UNSIGNED) ) ? ch : '.' );
			}

			cmd = Arrays.copyOfRange( cmd, len, cmd.length );
			if (cmd.length > 0)
				result.append( "\n     " );
		}

		return result.toString();
	}
}
