package com.melnerio.offcard.xtrex.util;

import java.math.BigInteger;

/**
 * Operations on byte arrays.
 */
public final class ByteArrayUtils {

	private ByteArrayUtils() {
	}

	/**
	 * Encodes a non-negative number big-endian in as few bytes as possible, without a sign byte.
	 * 
	 * @param value
	 *            the number
	 * @return the encoding (one zero byte for zero)
	 */
	public static byte[] encodeBigIntegerUnsigned(BigInteger value) {
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			byte[] tmp = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, tmp, 0, tmp.length);
			bytes = tmp;
		}
		return bytes;
	}

	/**
	 * Pads an array with zeros on the left up to a length.
	 * 
	 * @param data
	 *            the array
	 * @param length
	 *            the length of the result
	 * @return a new array of {@code length} bytes ending with {@code data}
	 */
	public static byte[] resizeAndPadLeft(byte[] data, int length) {
		byte[] result = new byte[length];
		int count = Math.min(data.length, length);
		System.arraycopy(data, data.length - count, result, length - count, count);
		return result;
	}

	/**
	 * Shifts a whole array left by one bit.
	 * 
	 * @param data
	 *            the array
	 * @return a new array of the same length; the leftmost bit is dropped
	 */
	public static byte[] shiftLeft(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			int next = (i + 1 < data.length) ? (data[i + 1] & 0xFF) >>> 7 : 0;
			result[i] = (byte) ((data[i] << 1) | next);
		}
		return result;
	}

	/**
	 * Exclusive-ors two arrays. The result is as long as the longer input; the shorter one is
	 * aligned to the right.
	 * 
	 * @param a
	 *            the first array
	 * @param b
	 *            the second array
	 * @return a new array
	 */
	public static byte[] xor(byte[] a, byte[] b) {
		byte[] longer = a.length >= b.length ? a : b;
		byte[] shorter = a.length >= b.length ? b : a;
		byte[] result = longer.clone();
		int offset = longer.length - shorter.length;
		for (int i = 0; i < shorter.length; i++) {
			result[offset + i] ^= shorter[i];
		}
		return result;
	}
}
