/*
 * Serves as the base for named byte sequences whose identity is their content: equals and hashCode
 * both go through toByteArray, so two units with the same bytes are equal whatever their class.
 * equals also accepts a raw byte array or any ByteSequence, though those types need not report
 * equality back. The name starts empty and prefixes the log form whenever it is not null.
 */
package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

public abstract class DataUnit implements ByteSequence, Cloneable {

  protected String name = "";

  protected DataUnit() {
  }

  protected DataUnit(String name) {
    this.name = name;
  }

  @Override
  public abstract byte[] toByteArray();

  @Override
  public abstract int getLength();

  @Override
  public DataUnit clone() throws CloneNotSupportedException {
    return (DataUnit) super.clone();
  }

  @SuppressFBWarnings(
        value = "EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS",
        justification = "don't care about symmetry and transitivity when comparing data units with non-data-unit objects")
  @Override
  public boolean equals(Object obj) {
      return (obj != null) && ((obj == this)
                            || ((obj instanceof byte[]) && Arrays.equals(toByteArray(), (byte[]) obj))
                            || ((obj instanceof ByteSequence) && Arrays.equals(toByteArray(), ((ByteSequence) obj).toByteArray())));
  }

  @Override
  public final int hashCode() {
      return Arrays.hashCode(toByteArray());
  }

  @Override
  public String toString() {
    // The hex form follows the simple class name directly, with no separator.
    return ClassUtil.getSimpleClassName(getClass()) + StringUtil.toHexString(toByteArray(), 2);
  }

  public final String getName() {
      return name;
  }

  public String toLogString() {
    return (name != null)
            ? (name + ' ' + toString())
            : toString();
  }

}
