/*
 * Wraps the bytes of a response together with the timing handed to the superclass. It reads
 * big-endian bytes, shorts, ints and longs at given offsets. The check methods compare parts of
 * the data with expected values through Java assert statements and return this, so calls can be
 * chained, as in checkMinLength(2).checkShort(0, 0x9000). The constructors, getBytes, toByteArray
 * and clone all copy arrays, so no caller ever gets a reference to the internal array. toLogString
 * renders the data as a hex and ASCII dump of sixteen bytes per row.
 */
package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

public final class ByteResponse extends Response<ByteResponse, Timing> {

  /**
   * Not final only so that clone can give its copy a separate array.
   */
  private byte[] data;

  public ByteResponse(Timing timing, byte... response) {
    super(timing);
    // Copying keeps later changes to the caller's array from reaching this response.
    this.data = Arrays.copyOf(response, response.length);
  }

  public ByteResponse(Timing timing, ByteSequence response) {
    this(timing, response.toByteArray());
  }

  public ByteResponse(Timing timing, String response) {
    this(timing, StringUtil.parseByteArray(response));
  }

 /**
  * Valid offsets run from 0 to getLength() - 1; any other offset throws rather than returning a
  * default.
  */
 public byte getByte(int offset) {
      if (offset < 0 || offset >= data.length) {
          throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
      }
      return data[offset];
  }

  /**
   * The end is checked here, while Arrays.copyOfRange itself rejects a negative offset, and a
   * negative length when the end falls below the offset; length 0 at offset getLength() yields an
   * empty array.
   */
  public byte[] getBytes(int offset, int length) {
    final int end = offset + length;
    if (end > data.length) {
      throw new IndexOutOfBoundsException("requested length exceeds ByteResponse");
    }
    return Arrays.copyOfRange(this.data, offset, end);
  }

  /**
   * The mask removes sign extension, so byte 0xF0 yields 240 instead of -16.
   */
  public int getByteUnsigned(int offset) {
    return getByte(offset) & 0xFF;
  }

  /**
   * The bound is length - 1 because the byte at offset + 1 must exist too.
   */
  public short getShort(int offset) {
      if (offset < 0 || offset >= data.length - 1) {
          throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
      }
      // The high byte keeps its sign through promotion and the cast to short drops the extra bits,
      // while the low byte is masked so its sign bits don't overwrite the high byte; bytes FF 80
      // give 0xFF80, that is -128.
      return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
  }

  public int getShortUnsigned(int offset) {
    return getShort(offset) & 0xFFFF;
  }

  public int getInt(int offset) {
    // The first short supplies the signed upper half and the second, read unsigned, the lower
    // half, so the range checks in getShort cover all four bytes; bytes 12 34 56 78 give
    // 0x12345678.
    return (getShort(offset) << 16) | getShortUnsigned(offset + 2);
  }

  public long getIntUnsigned(int offset) {
    // The long mask keeps the value non-negative, so 0xFFFFFFFF becomes 4294967295 rather than -1.
    return getInt(offset) & 0xFFFFFFFFL;
  }

  public long getLong(int offset) {
    // The lower int must be unsigned, or a set top bit in bytes 4 to 7 would fill the upper 32
    // bits with ones.
    return (((long) getInt(offset)) << 32) | getIntUnsigned(offset + 4);
  }

  /**
   * Performs no check at all and returns this unchanged.
   */
  @Override
  public ByteResponse checkOK() {
      return this;
  }

  /**
   * Like every check method here, this only fails when assertions are enabled with -ea; otherwise
   * it returns this with no effect.
   */
  public ByteResponse checkLength(int length) {
      assert data.length == length :
             "actual ByteResponse length (" + data.length + ") differs from expected ByteResponse length (" + length + ')';
      return this;
  }

  public ByteResponse checkMinLength(int minLength) {
      assert data.length >= minLength :
             "actual ByteResponse length (" + data.length + ") is smaller than expected ByteResponse minimum length (" + minLength + ')';
      return this;
  }

  public ByteResponse checkMaxLength(int maxLength) {
      assert data.length <= maxLength :
             "actual ByteResponse length (" + data.length + ") is larger than expected ByteResponse maximum length (" + maxLength + ')';
      return this;
  }

  /**
   * Each value may be given signed (-128 to -1) or unsigned (0 to 255), and at least one must be
   * given, since expected[0] is read directly. The length assert gives a readable message before
   * getByte would throw on a short response.
   */
  public ByteResponse checkByte(int offset, int... values) {
      final byte actual = checkMinLength(offset + 1).getByte(offset);
      int[] expected = values;
      // Sorting a copy leaves the caller's array in its given order for the failure message; once
      // sorted, only the first and last entries need the range check.
      if (expected.length > 1) {
          expected = Arrays.copyOf(expected, expected.length);
          Arrays.sort(expected);
      }
      if (expected[0] < Byte.MIN_VALUE) {
          throw new IllegalArgumentException("value " + expected[0] + "/0x" + Integer.toHexString(expected[0]).toUpperCase()
                                           + " too large for a byte (has more than 8 significant bits)");
      }
      if (expected[expected.length - 1] > 0xFF) {
          throw new IllegalArgumentException("value " + expected[expected.length - 1] + "/0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase()
                                           + " too large for a byte (has more than 8 significant bits)");
      }
      if (expected.length == 1) {
          assert (byte) expected[0] == actual :
                 "actual byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset
                                 + " differs from expected byte (" + StringUtil.toHexString(expected[0], 2) + ')';
      } else {
          // A linear search over the byte-cast values is used because 0xF0 and -16 both match byte
          // F0 yet sort to different places, so a binary search on the ints could miss.
          for (int i = expected.length; i-- > 0;) {
              if ((byte) expected[i] == actual) {
                  return this;
              }
          }
          // Reached only when no value matched.
          assert false :
                 "actual byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset
                                 + " differs from all expected bytes (" + StringUtil.toHexString(values, 2) + ')';
      }
      return this;
  }

  /**
   * Same rules as checkByte at 16 bits: values range from -32768 to 0xFFFF, so 0x9000 and -28672
   * both match bytes 90 00.
   */
  public ByteResponse checkShort(int offset, int... values) {
      final short actual = checkMinLength(offset + 2).getShort(offset);
      int[] expected = values;
      if (expected.length > 1) {
          expected = Arrays.copyOf(expected, expected.length);
          Arrays.sort(expected);
      }
      if (expected[0] < Short.MIN_VALUE) {
          throw new IllegalArgumentException("value " + expected[0] + "/0x" + Integer.toHexString(expected[0]).toUpperCase()
                                           + " too large for a short (has more than 16 significant bits)");
      }
      if (expected[expected.length - 1] > 0xFFFF) {
          throw new IllegalArgumentException("value " + expected[expected.length - 1] + "/0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase()
                                           + " too large for a short (has more than 16 significant bits)");
      }
      if (expected.length == 1) {
          assert (short) expected[0] == actual :
                 "actual short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset
                                  + " differs from expected short (" + StringUtil.toHexString(expected[0], 4) + ')';
      } else {
          for (int i = expected.length; i-- > 0;) {
              if ((short) expected[i] == actual) {
                  return this;
              }
          }
          assert false :
                 "actual short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset
                                  + " differs from all expected shorts (" + StringUtil.toHexString(values, 4) + ')';
      }
      return this;
  }

  /**
   * No range check is needed at int width, since each int value maps to exactly one read int; with
   * several values a binary search on the sorted copy finds a match.
   */
  public ByteResponse checkInt(int offset, int... values) {
      final int actual = checkMinLength(offset + 4).getInt(offset);
      int[] expected = values;
      if (expected.length > 1) {
          expected = Arrays.copyOf(expected, expected.length);
          Arrays.sort(expected);
      }
      if (expected.length == 1) {
          assert expected[0] == actual :
                 "actual int (" + StringUtil.toHexString(actual, 8) + ") at offset "+ offset
                                + " differs from expected int (" + StringUtil.toHexString(expected[0], 8) + ')';
      } else {
          // Arrays.binarySearch relies on the sorted copy made above.
          assert Arrays.binarySearch(expected, actual) >= 0 :
                 "actual int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset
                                + " differs from all expected ints (" + StringUtil.toHexString(values, 8) + ')';
      }
      return this;
  }

  /**
   * Same as checkInt over eight bytes, with long values.
   */
  public ByteResponse checkLong(int offset, long... values) {
      final long actual = checkMinLength(offset + 8).getLong(offset);
      long[] expected = values;
      if (expected.length > 1) {
          expected = Arrays.copyOf(expected, expected.length);
          Arrays.sort(expected);
      }
      if (expected.length == 1) {
          assert expected[0] == actual :
                 "actual long (" + StringUtil.toHexString(actual, 16) + ") at offset "+ offset
                                 + " differs from expected long (" + StringUtil.toHexString(expected[0], 16) + ')';
      } else {
          assert Arrays.binarySearch(expected, actual) >= 0 :
                 "actual long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset
                                 + " differs from all expected longs (" + StringUtil.toHexString(values, 16) + ')';
      }
      return this;
  }

  /**
   * The mask is applied to the sign-extended byte and the result is cast back, so byte A5 with
   * mask 0xF0 compares as 0xA0; expected values with bits outside the mask can never match.
   */
  public ByteResponse checkByteWithMask(int offset, int mask, int... values) {
      final byte actual = (byte) (checkMinLength(offset + 1).getByte(offset) & mask);
      int[] expected = values;
      if (expected.length > 1) {
          expected = Arrays.copyOf(expected, expected.length);
          Arrays.sort(expected);
      }
      // Like the values, the mask may be signed or unsigned, from -128 to 0xFF.
      if ((mask < Byte.MIN_VALUE) || (mask > 0xFF)) {
          throw new IllegalArgumentException("mask value " + mask + "/0x" + Integer.toHexString(mask).toUpperCase()
                  + " too large for a byte (has more than 8 significant bits)");
      }
      if (expected[0] < Byte.MIN_VALUE) {
          throw new IllegalArgumentException("value " + expected[0] + "/0x" + Integer.toHexString(expected[0]).toUpperCase()
                                           + " too large for a byte (has more than 8 significant bits)");
      }
      if (expected[expected.length - 1] > 0xFF) {
          throw new IllegalArgumentException("value " + expected[expected.length - 1] + "/0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase()
                                           + " too large for a byte (has more than 8 significant bits)");
      }
      if (expected.length == 1) {
          assert (byte) expected[0] == actual :
                 "actual masked byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset
                                        + " differs from expected value (" + StringUtil.toHexString(expected[0], 2) + ')';
      } else {
          for (int i = expected.length; i-- > 0;) {
              if ((byte) expected[i] == actual) {
                  return this;
              }
          }
          assert false :
                 "actual masked byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset
                                        + " differs from all expected values (" + StringUtil.toHexString(values, 2) + ')';
      }
      return this;
  }

  /**
   * Same as checkByteWithMask at 16 bits; the mask and values range from -32768 to 0xFFFF.
   */
  public ByteResponse checkShortWithMask(int offset, int mask, int... values) {
      final short actual = (short) (checkMinLength(offset + 2).getShort(offset) & mask);
      int[] expected = values;
      if (expected.length > 1) {
          expected = Arrays.copyOf(expected, expected.length);
          Arrays.sort(expected);
      }
      if ((mask < Short.MIN_VALUE) || (mask > 0xFFFF)) {
          throw new IllegalArgumentException("mask value " + mask + "/0x" + Integer.toHexString(mask).toUpperCase()
                  + " too large for a short (has more than 16 significant bits)");
      }
      if (expected[0] < Short.MIN_VALUE) {
          throw new IllegalArgumentException("value " + expected[0] + "/0x" + Integer.toHexString(expected[0]).toUpperCase()
                                           + " too large for a short (has more than 16 significant bits)");
      }
      if (expected[expected.length - 1] > 0xFFFF) {
          throw new IllegalArgumentException("value " + expected[expected.length - 1] + "/0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase()
                                           + " too large for a short (has more than 16 significant bits)");
      }
      if (expected.length == 1) {
          assert (short) expected[0] == actual :
                 "actual masked short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset
                                         + " differs from expected value (" + StringUtil.toHexString(expected[0], 4) + ')';
      } else {
          for (int i = expected.length; i-- > 0;) {
              if ((short) expected[i] == actual) {
                  return this;
              }
          }
          assert false :
                 "actual masked short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset
                                         + " differs from all expected values (" + StringUtil.toHexString(values, 4) + ')';
      }
      return this;
  }

  /**
   * Compares getInt(offset) & mask with no range checks; with several values it uses a binary
   * search on the sorted copy.
   */
  public ByteResponse checkIntWithMask(int offset, int mask, int... values) {
      final int actual = checkMinLength(offset + 4).getInt(offset) & mask;
      int[] expected = values;
      if (expected.length > 1) {
          expected = Arrays.copyOf(expected, expected.length);
          Arrays.sort(expected);
      }
      if (expected.length == 1) {
          assert expected[0] == actual :
                 "actual masked int (" + StringUtil.toHexString(actual, 8) + ") at offset "+ offset
                                       + " differs from expected value (" + StringUtil.toHexString(expected[0], 8) + ')';
      } else {
          assert Arrays.binarySearch(expected, actual) >= 0 :
                 "actual masked int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset
                                       + " differs from all expected values (" + StringUtil.toHexString(values, 8) + ')';
      }
      return this;
  }

  /**
   * Long counterpart of checkIntWithMask over eight bytes.
   */
  public ByteResponse checkLongWithMask(int offset, long mask, long... values) {
      final long actual = checkMinLength(offset + 8).getLong(offset) & mask;
      long[] expected = values;
      if (expected.length > 1) {
          expected = Arrays.copyOf(expected, expected.length);
          Arrays.sort(expected);
      }
      if (expected.length == 1) {
          assert expected[0] == actual :
                 "actual masked long (" + StringUtil.toHexString(actual, 16) + ") at offset "+ offset
                                        + " differs from expected value (" + StringUtil.toHexString(expected[0], 16) + ')';
      } else {
          assert Arrays.binarySearch(expected, actual) >= 0 :
                 "actual masked long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset
                                        + " differs from all expected values (" + StringUtil.toHexString(values, 16) + ')';
      }
      return this;
  }

  /**
   * A null array counts as empty, which matches whenever 0 <= offset <= getLength(). On a mismatch
   * the loop finds the first differing index, counted from offset, for the message: expected 01 02
   * 03 against 01 02 FF at offset 4 reports 2, which is response byte 6.
   */
  public ByteResponse checkBytes(int offset, byte... data) {
      if (data == null) {
          data = new byte[0]; // This avoids unnecessary null checks further below
      }
      // getBytes throws when the expected bytes reach past the end, so a response that is too
      // short raises an exception rather than an assertion failure.
      final byte[] range = getBytes(offset, data.length);
      boolean match = Arrays.equals(range, data);
      if (!match) {
          final int minlen = Math.min(range.length, data.length);
          int idx = 0;
          while ((idx < minlen) && (range[idx] == data[idx])) {
              idx++;
          }
          // match is false here, so with assertions enabled this always fails; without them the
          // method returns normally.
          assert match :
                 "actual byte range " + StringUtil.toHexString(range, 2) + " differs from expected byte range "
                                      + StringUtil.toHexString(data, 2) + ", first difference at offset " + idx;
      }
      return this;
  }

  public ByteResponse checkBytes(int offset, ByteSequence data) {
    // A null sequence is passed on as null and so is treated as empty.
    return checkBytes(offset, data != null ? data.toByteArray() : null);
  }

  public ByteResponse checkBytes(int offset, String data) {
    // Compares the bytes that StringUtil.parseByteArray yields for the string.
    return checkBytes(offset, StringUtil.parseByteArray(data));
  }

  @Override
  public byte[] toByteArray() {
    return Arrays.copyOf(data, data.length);
  }

  @Override
  public int getLength() {
    return data.length;
  }

  @Override
  public ByteResponse clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly, so the array is replaced next to keep the original and
    // the clone independent.
    final ByteResponse response = (ByteResponse) super.clone();
    response.data = Arrays.copyOf(data, data.length);
    return response;
  }

  @Override
  public String toLogString() {
      // The prefix is five characters wide, matching the five-space indent of continuation rows so
      // the columns line up; empty data yields just "RSP: ".
      final StringBuilder result = new StringBuilder("RSP: ");
      byte[] rsp = data;
      while (rsp.length > 0) {
          final int len = Math.min(16, rsp.length);
          int i;
          for (i = 0; i < len; i++) {
              result.append(StringUtil.toHexString(rsp[i], 2)).append(' ');
          }
          // Counts from 16 down to len inclusive, adding 17 - len groups of three spaces: a full
          // row gets one group as the gap before the ASCII column, and a 5-byte row gets 12,
          // covering its 11 missing hex columns plus the gap.
          for (i = 16; i >= len; i--) {
              result.append("   ");
          }
          for (i = 0; i < len; i++) {
              char ch;
              // Bytes are masked to 0..255 before the char conversion so negative bytes don't turn
              // into large chars; non-printable ones appear as dots.
              result.append(StringUtil.isAsciiPrintable(ch = (char) (rsp[i] & 0xFF)) ? ch : '.');
          }
          // Drops the printed row; the loop ends once nothing remains.
          rsp = Arrays.copyOfRange(rsp, len, rsp.length);
          if (rsp.length > 0) {
              result.append("\n     ");
          }
      }
      return result.toString();
  }

}
