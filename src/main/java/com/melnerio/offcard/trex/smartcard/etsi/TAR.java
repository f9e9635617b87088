package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * This class denotes a predefined smart card Toolkit Application Reference (TAR).
 */
public class TAR implements ByteSequence
{
	/** TAR for the ISD with compact privileges */
	public static final TAR ISSUER_SECURITY_DOMAIN_COMPACT									= new TAR(0x000000);
	/** TAR for the ISD with expanded general and automatically assigned specific privileges */
	public static final TAR ISSUER_SECURITY_DOMAIN_EXPANDED_AUTOMATIC						= new TAR(0xB20100);
	/** TAR for Smart Card Web Server */
	public static final TAR SCWS															= new TAR(0xB20101);
	/** TAR for Smart Card Web Server Administrative Agent Application */
	public static final TAR SCWS_ADMINISTRATIVE_AGENT_APPLICATION							= new TAR(0xB20102);
	/** TAR for Smart Card Web Server Multiplexing Application */
	public static final TAR MULTIPLEXING_APPLICATION										= new TAR(0xB20200);
	/** TAR for Security Domain controlling authority */
	public static final TAR CONTROLLING_AUTHORITY_SECURITY_DOMAIN							= new TAR(0xB20201);
	/** TAR for OMA BCAST */
	public static final TAR OMA_BCAST														= new TAR(0xB20202);

	/** The three bytes denoting the TAR. */
	private final int tar;


	/**
	 * Create a new TAR object with the specified three byte value.
	 *
	 * @param tarBytes the value of the TAR as a byte array.
	 * The byte array must not be longer than three bytes.
	 * The array must contain the most significant byte first and may have any length
	 * from zero to three bytes.
	 * If the length is less the most significant bytes are set to zero.
	 */
	@NotLogged
	public TAR(byte[] tarBytes)
	{
		// Input is right-aligned into the low bytes, most significant first, so {0x01, 0x02} gives
		// 0x000102 and an empty array gives 0. A null array throws NullPointerException.
		switch (tarBytes.length)
		{
			case 0:
				tar = 0;
				break;
			case 1:
				tar = tarBytes[0] & 0xFF;
				break;
			case 2:
				// Each byte is masked after shifting because Java sign-extends bytes. (byte) 0xB2
				// << 8 is 0xFFFFB200, and the 0xFF00 mask cuts it to 0xB200.
				tar = ((tarBytes[0] << 8) & 0xFF00) | (tarBytes[1] & 0xFF);
				break;
			case 3:
				// Example: {0xB2, 0x01, 0x00} gives 0xB20100, the value of
				// ISSUER_SECURITY_DOMAIN_EXPANDED_AUTOMATIC.
				tar = ((tarBytes[0] << 16) & 0xFF0000) | ((tarBytes[1] << 8) & 0xFF00) |
					(tarBytes[2] & 0xFF);
				break;
			default:
				// Anything longer than three bytes is rejected rather than truncated.
				throw new IllegalArgumentException(StringUtil.toHexString(tarBytes, 2)
					+ " is too large (may have at most 3 bytes)");
		}
	}

	/**
	 * Create a new TAR object as a copy of another TAR.
	 *
	 * @param tar the TAR to copy.
	 */
	@NotLogged
	public TAR(final TAR tar)
	{
		// Only the int value is copied, so the copy equals the source.
		this.tar = tar.tar;
	}

	/**
	 * Create a new TAR object with the specified three byte value.
	 *
	 * @param tar the value of the TAR as an object implementing ByteSequence.
	 * The ByteSequence must not give out more than three bytes.
	 * The ByteSequence gives out the most significant byte first and may have providing
	 * any length from zero to three bytes.
	 * If the length is less the most significant bytes are set to zero.
	 */
	@NotLogged
	public TAR(final ByteSequence tar)
	{
		// The sequence goes through the byte-array constructor, so the same zero-to-three-byte
		// rule applies.
		this(tar.toByteArray());
	}

	/**
	 * Create a new TAR object with the String value representing the three byte Toolkit
	 * Application Reference (TAR).
	 *
	 * @param tar the value of the TAR as a string. The String must not have more than
	 * three bytes. The bytes must be given out most significant first and may have any
	 * number of bytes from zero to three.
	 * If the length is less the most significant bytes are set to zero.
	 */
	@NotLogged
	public TAR(final String tar)
	{
		// The parsed bytes follow the byte-array rules, so more than three bytes throws.
		this(StringUtil.parseByteArray(tar));
	}

	/**
	 * Create a new TAR object with the specified three byte value.
	 *
	 * @param tarBytes the value of the TAR as a byte array. The length of the defined
	 * subarray must not be larger than three bytes.
	 * The array must contain the most significant byte first and may have any length
	 * from zero to three bytes.
	 * If the length is less the most significant bytes are set to zero.
	 * @param offset specifies the starting offset in <code>tarBytes[]</code>.
	 * @param length specifies the maximal number of bytes to be processed.
	 * May have a value from zero to three.
	 */
	@NotLogged
	public TAR(final byte[] tarBytes, final int offset, final int length)
	{
		// the array is read as the subarray starting at offset
		int available = (length >= 0)
			? Math.min(length, tarBytes.length - offset) : tarBytes.length;
		// For a non-negative length, available is the smaller of length and the bytes
		// left after offset. Example: a 5-byte array with offset 3 and length 3 gives 2 bytes,
		// right-aligned as 0x00XXYY.
		switch (available)
		{
			case 0:
				tar = 0;
				break;
			case 1:
				tar = tarBytes[offset] & 0xFF;
				break;
			case 2:
				tar = ((tarBytes[offset] << 8) & 0xFF00) | (tarBytes[offset + 1] & 0xFF);
				break;
			case 3:
				tar = ((tarBytes[offset] << 16) & 0xFF0000) |
					((tarBytes[offset + 1] << 8) & 0xFF00) | (tarBytes[offset + 2] & 0xFF);
				break;
			default:
				// A negative length only gets here when the array is longer than three bytes. In
				// that case available falls back to the array length, which is over three.
				if (length < 0)
				{
					throw new IllegalArgumentException("length (=" + length + ") may not be negative)");
				}
				throw new IllegalArgumentException(StringUtil.toHexString(Arrays.copyOfRange(tarBytes, offset,
					offset + length), 2) + " is too large (may have at most 3 bytes)");
		}
	}

	/**
	 * Create a new TAR object with the specified three byte value.
	 *
	 * @param tarBytes the value of the TAR as a byte array. The length of the defined
	 * subarray must not be larger than three bytes.
	 * The array must contain the most significant byte first and may have any length
	 * from zero to three bytes.
	 * @param offset specifies the starting offset in <code>tarBytes[]</code>.
	 * If there are less than three bytes from <code>offset</code> to the end of <code>tarBytes[]</code>,
	 * the most significant bytes are set to zero.
	 */
	@NotLogged
	public TAR(final byte[] tarBytes, final int offset)
	{
		// Reads at most three bytes from offset. Fewer remaining bytes leave the high bytes zero.
		this(tarBytes, offset, 3);
	}

	/**
	 * Create a new TAR object with the specified three byte value.
	 *
	 * @param tar the value of the TAR. May have at most three bytes.
	 */
	@NotLogged
	public TAR(final int tar)
	{
		// Masking to 24 bits and comparing rejects any higher bit, including negative values.
		// 0x1000000 masks to 0 and -1 masks to 0xFFFFFF, so both throw.
		this.tar = tar & 0xFFFFFF;
		if (this.tar != tar)
		{
			throw new IllegalArgumentException(StringUtil.toHexString(tar, 8)
				+ " is too large (may have at most 3 bytes)");
		}
	}


	/**
	 * Get the TAR value as int.
	 *
	 * @return the value.
	 */
	@NotLogged
	public int asInt()
	{
		// Always within 0 to 0xFFFFFF.
		return tar;
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.trex.core.data.ByteSequence#toByteArray()
	 */
	@Override
	@Final
	@NotLogged
	public byte[] toByteArray()
	{
		// Always three bytes, most significant first, however the TAR was built. A TAR made from
		// {0x01, 0x02} returns {0x00, 0x01, 0x02}.
		return new byte[] { (byte) (tar >> 16), (byte) (tar >> 8), (byte) tar };
	}

	/*
	 * (non-Javadoc)
	 * @see com.melnerio.offcard.trex.core.data.ByteSequence#getLength()
	 */
	@Final
	@NotLogged
	@Override
	public int getLength()
	{
		// Fixed, to match the three bytes from toByteArray.
		return 3;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	@NotLogged
	public boolean equals(final Object obj)
	{
		// Equality is by value only. A null argument fails instanceof and gives false.
		return (obj instanceof TAR) && (tar == ((TAR) obj).tar);
	}

	/**
	 * Calculate a hash code for the TAR.
	 *
	 * @return the hash code.
	 */
	@Override
	public final int hashCode()
	{
		// The 24-bit value itself is the hash, which keeps it consistent with equals.
		return tar;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return ClassUtil.getSimpleClassName(getClass()) + '[' + StringUtil.toHexString(tar, 6) + ']';
	}
}
