package com.melnerio.offcard.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Helps accessing and manipulating byte data.
 */
public class Bytes implements Cloneable,
                              Comparable,
                              IBytesSerializable,
                              IXmlNsSerializable,
                              Serializable {

    /**
     * Represents a range of bytes within a byte buffer.
     */
    public static class Range implements
        Comparable {
        /**
         * Container of the referenced byte buffer.
         */
        Bytes _container;

        /**
         * Start byte index (zero based).
         */
        int _index;

        /**
         * Length.
         */
        int _length;

        /**
         * If {@code true} the range must be valid for the {@link #_container}, i. e. all methods check for evaluating
         * the current length and check accesses against the actual current length.
         */
        boolean _strict;

        /**
         * Constructor specifying the strict property.
         * 
         * @param container
         *            container for initialization of {@link #_container}.
         * @param strict
         *            a {@code true} value initializes {@link #_strict}.
         */
        public Range(Bytes container, boolean strict) {
            // A Range is a view of _index and _length over a container, not a copy. A _length of
            // -1 means up to the container's current end. Strict ranges throw once the container
            // no longer covers them. Non-strict ranges are clamped to what exists and may have a
            // null container, which is why only the strict form requires one.
            if (strict && container == null)
                throw new NullPointerException();

            _container = container;
            _index = 0;
            _length = -1;
            _strict = strict;

        }

        /**
         * Constructs a range with the specified index and length.
         * 
         * @param container
         *            container for initialization of {@link #_container}.
         * @param index
         *            start index.
         * @param length
         *            range length.
         * @param strict
         *            a {@code true} value initializes {@link #_strict}.
         */
        public Range(Bytes container, int index, int length, boolean strict) {

            // Validation comes before any field is set, so a rejected range never exists half
            // built. A non-strict range only needs a non-negative index.
            assertRange(container, index, length, strict);

            _container = container;
            _index = index;
            _length = length;
            _strict = strict;

        }

        /**
         * Asserts the specified range.
         * 
         * @param container
         *            the container.
         * @param index
         *            start index.
         * @param length
         *            range length.
         * @param strict
         *            whether the range is defined strictly to the container.
         * @throws IndexOutOfBoundsException
         *             if the range does not fit the container.
         */
        protected static void assertRange(Bytes container,
                                          int index,
                                          int length,
                                          boolean strict) {

            // Strict delegates to the container's full check, which throws NullPointerException
            // for a null container. Non-strict checks only the sign of the index. A length or
            // position past the end is allowed there and clamped later by getCurrentLength.
            if (strict)
                container.assertRange(index, length);
            else if (index < 0)
                throw new IndexOutOfBoundsException();

        }

        /**
         * Compares the referenced contents with the specified bytes.
         * 
         * @param operand
         *            the right side operand for comparison.
         * @return the difference between the current contents and the specified contents.
         */
        public int compareTo(Bytes operand) {

            int currentLength;

            currentLength = getCurrentLength();

            // An empty or containerless range is less than a non-empty operand by exactly the
            // operand's length, and equal to an empty one. The -1 operand length compares against
            // the whole operand.
            if (_container == null || currentLength == 0)
                return -operand.getLength();

            return _container.compareTo(_index,
                                        currentLength,
                                        operand,
                                        0,
                                        -1);

        }

        /**
         * Comparison with an object (bytes or range).
         * 
         * @param o
         *            an object (bytes or range) to compare with.
         * @return the difference between the current contents and the specified contents.
         */
        @Override
        public int compareTo(Object o) {

            Range right = null;

            // A Range argument compares range to range. Anything else is cast to Bytes, and a
            // third type fails there with ClassCastException. A null argument passes the first
            // cast and fails with NullPointerException in compareTo(Range).
            try {
                right = (Range) o;
            } catch (ClassCastException ignore) {
                return compareTo((Bytes) o);
            }

            return compareTo(right);

        }

        /**
         * Comparison with another range.
         * 
         * @param operand
         *            the operand for comparison.
         * @return the difference between the current contents and the specified contents.
         */
        public int compareTo(Range operand) {

            int srcLength;
            int destLength;

            srcLength = getCurrentLength();
            destLength = operand.getCurrentLength();

            // Both sides use their current clamped length. An empty side yields the other length,
            // negated when this side is empty: empty against 3 bytes gives -3.
            if (_container == null || srcLength == 0)
                return -destLength;

            if (destLength == 0)
                return srcLength;

            return _container.compareTo(_index,
                                        srcLength,
                                        operand._container,
                                        operand._index,
                                        destLength);

        }

        /**
         * Gets the current container.
         * 
         * @return the container.
         */
        public Bytes getContainer() {
            return _container;
        }

        /**
         * Gets the current length.
         * 
         * @return the length.
         */
        public int getCurrentLength() {

            int currentLength = 0;

            // Strict: the container must still cover the range or IndexOutOfBoundsException is
            // thrown, and -1 resolves to the rest. Non-strict: the result is 0 for a null
            // container or an index at or past the end, otherwise it is clamped. For container
            // length 10, index 4 and length 8 the result is 6; length -1 also gives 6.
            if (_strict)
                currentLength = _container.assertRange(_index,
                                                       _length);

            else if (_container != null && _index < _container.getLength())
                currentLength = _length < 0 ? _container.getLength() - _index
                                : Math.min(_length,
                                           _container.getLength() - _index);

            return currentLength;
        }

        /**
         * Gets the current index.
         * 
         * @return the index.
         */
        public int getIndex() {
            return _index;
        }

        /**
         * Gets the current length.
         * 
         * @return the length.
         */
        public int getLength() {
            return _length;
        }

        /**
         * Gets the index where the given pattern was found within this range.
         * <p>
         * If the whole pattern was <b>not</b> found the method returns <code>-1</code>.
         * </p>
         * 
         * @param pattern
         *            the pattern to search for.
         * @return the index or <code>-1</code> if the pattern was not contained by this buffer step.
         */
        public int indexOf(Bytes pattern) {

            int currentLength;

            currentLength = getCurrentLength();

            // The returned index is relative to the range start, not the container. Only bytes
            // inside the current length are matched, and an empty pattern gives 0.
            for (int i = 0; i <= currentLength - pattern._length; i++) {
                boolean found = true;

                for (int j = 0; j < pattern._length; j++) {

                    if (_container._data[_index + i + j] != pattern._data[j]) {

                        found = false;
                        break;
                    }
                }

                if (found)
                    return i;
            }

            return -1;

        }

        /**
         * Gets the index where the given byte value was found within this range.
         * <p>
         * If the byte was <b>not</b> found the method returns <code>-1</code>.
         * </p>
         * 
         * @param value
         *            the byte value to search for.
         * @return the index or <code>-1</code> if the byte was not found.
         */
        public int indexOf(int value) {

            byte byteValue;
            int currentLength;

            byteValue = assertByte(value);

            currentLength = getCurrentLength();

            // The result counts from the range start; add _index for the container position.
            for (int i = 0; i < currentLength; i++) {
                if (_container._data[_index + i] == byteValue)
                    return i;
            }

            return -1;

        }

        /**
         * Gets whether this range has no length.
         * 
         * @return <code>true</code> whether the range has no length.
         */
        public boolean isEmpty() {
            return getCurrentLength() == 0;
        }

        /**
         * Gets the value of the strict flag.
         * 
         * @return the flag.
         */
        public boolean isStrict() {
            return _strict;
        }

        /**
         * Gets the index where the given pattern was <b>lastly</b> found within this range.
         * <p>
         * If the whole pattern was <b>not</b> found the method returns <code>-1</code>.
         * </p>
         * 
         * @param pattern
         *            the pattern to search for.
         * @return the index or <code>-1</code> if the pattern was not contained by this buffer step.
         */
        public int lastIndexOf(Bytes pattern) {

            int currentLength;

            currentLength = getCurrentLength();

            // Relative to the range start as well; an empty pattern matches at the current length.
            for (int i = currentLength - pattern._length; i >= 0; i--) {
                boolean found = true;

                for (int j = 0; j < pattern._length; j++) {

                    if (_container._data[_index + i + j] != pattern._data[j]) {

                        found = false;
                        break;
                    }
                }

                if (found)
                    return i;
            }

            return -1;

        }

        /**
         * Gets the index where the given byte value was found <b>lastly</b> within this range.
         * <p>
         * If the byte was <b>not</b> found the method returns <code>-1</code>.
         * </p>
         * 
         * @param value
         *            the byte value to search for.
         * @return the index or <code>-1</code> if the byte was not found.
         */
        public int lastIndexOf(int value) {

            byte byteValue;
            int currentLength;

            byteValue = assertByte(value);

            currentLength = getCurrentLength();

            for (int i = currentLength - 1; i >= 0; i--) {
                if (_container._data[_index + i] == byteValue)
                    return i;
            }

            return -1;

        }

        /**
         * Sets the container.
         * 
         * @param container
         *            the container.
         */
        public void setContainer(Bytes container) {

            // Each setter validates the new combination before storing it, so a failed call leaves
            // the range unchanged.
            assertRange(container,
                        _index,
                        _length,
                        _strict);

            _container = container;

        }

        /**
         * Sets the index.
         * 
         * @param index
         *            index to set.
         */
        public void setIndex(int index) {

            // A non-strict range may be moved past the container end; it then reads as empty.
            assertRange(_container,
                        index,
                        _length,
                        _strict);

            _index = index;

        }

        /**
         * Sets the length.
         * 
         * @param length
         *            new length.
         */
        public void setLength(int length) {

            assertRange(_container,
                        _index,
                        length,
                        _strict);

            _length = length;

        }

        /**
         * Sets the complete range.
         * 
         * @param container
         *            the new container.
         * @param index
         *            the new index.
         * @param length
         *            the new length.
         */
        public void setRange(Bytes container, int index, int length) {

            // Container, index and length are validated together, so a combination that only fits
            // once all three change is accepted here but could fail through the single setters.
            assertRange(container,
                        index,
                        length,
                        _strict);

            _container = container;
            _index = index;
            _length = length;

        }

        /**
         * Changes the referenced range.
         * 
         * @param index
         *            the new index.
         * @param length
         *            the new length.
         */
        public void setRange(int index, int length) {

            assertRange(_container,
                        index,
                        length,
                        _strict);

            _index = index;
            _length = length;

        }

        /**
         * Gets a {@link Bytes} instance with a copy of the referenced data. If the range is not valid, then it will be
         * adjusted to comply.
         * 
         * @return the created {@link Bytes} object.
         */
        public Bytes toBytes() {

            int currentLength;

            // A copy of the current clamped bytes. The empty result has zero capacity.
            currentLength = getCurrentLength();

            if (currentLength == 0)
                return new Bytes(0);

            return _container.getMid(_index, currentLength);

        }

        /**
         * Converts the referenced range into a string. For further information see {@link Bytes#toString()}.
         * 
         * @return a string representation of this instance.
         */
        @Override
        public String toString() {
            return toBytes().toString();
        }
    }

    /**
     * Xml element constants.
     */
    public static interface Xml {

        /** Element name. */
        XmlElementName ElementName = new XmlElementName(Legacy.getClassGetSimpleName(Bytes.class));

    }

    /**
     * Silence the compiler!
     */
    private static final long serialVersionUID = -5914437294746929530L;

    /**
     * Characters accepted between hex tokens by the String constructor and assign(String). Hex
     * digits and the x of a 0x prefix are not in the set.
     */
    private static final String defaultHexDelimitors = " \t\r\n.,;:-_|()[]<>/\\";

    /**
     * Capacity given by the no-argument constructor and by every constructor handed a null source.
     */
    protected static final int initialCapacity = 100;

    /**
     * _data is the backing array and may be longer than _length. Bytes from _length up to
     * _data.length are unused capacity and can still hold earlier values. Every read, comparison,
     * hash and copy stops at _length.
     */
    private byte[] _data;
    /**
     * Invariant: 0 <= _length <= _data.length.
     */
    private int _length;

    /**
     * Casts an integer value into a byte by masking the bits of the higher 3 bytes. Thereby checking if the integer
     * value really represents a valid byte value given by an unsigned representation.
     * 
     * @param raw
     *            the raw integer value.
     * @return the byte value corresponding to the <code>raw</code> value.
     * @throws IllegalArgumentException
     *             if the specified value is out of range (0 - 255).
     */
    public static byte assertByte(int raw) {

        if (raw < 0 || raw > 255)
            throw new IllegalArgumentException("specified value out of range");

        return (byte) (raw & 0xFF);
    }

    /**
     * Asserts the index of the specified byte buffer. All checks are performed against the actual length of the buffer.
     * <p>
     * The method serves for protection of buffer access.
     * </p>
     * 
     * @param buffer
     *            the buffer to check.
     * @param index
     *            index to assert.
     * @throws IndexOutOfBoundsException
     *             if the index is negative or larger than the length of the buffer.
     */
    public static void assertIndex(byte[] buffer,
                                   int index) {

        // index == buffer.length passes; it marks the position just past the last byte, where an
        // empty range or an insertion can start.
        if (index < 0 || index > buffer.length)
            throw new IndexOutOfBoundsException();

    }

    /**
     * Asserts the specified range for the passed byte buffer and returns the assured range length.
     * <p>
     * The method serves for protection of buffer access.
     * </p>
     * 
     * @param buffer
     *            the buffer to check.
     * @param index
     *            the start index.
     * @param length
     *            the length of the range to assert (a negative value results in taking the buffer length).
     * @return the assured range's length. This value is either {@code length} or, if {@code length} is negative, the
     *         buffer's length minus {@code index}.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or larger than the length of the buffer, or if the range exceeds the
     *             buffer.
     */
    public static int assertRange(byte[] buffer,
                                  int index,
                                  int length) {

        Bytes.assertIndex(buffer,
                          index);

        // index + length is summed as long so a huge length cannot wrap to a negative int and
        // pass. In int arithmetic, index 10 with length Integer.MAX_VALUE would wrap. A zero
        // length is accepted even at index == buffer.length.
        if (length > 0 && index + (long) length > buffer.length)
            throw new IndexOutOfBoundsException();

        // Any negative length stands for "to the end": for a buffer of 6 bytes, index 2 and length
        // -1 return 4.
        return length < 0 ? buffer.length - index : length;

    }

    /**
     * When non-null, every mutating method describes its change to this restriction as Delete and
     * Insert steps before writing anything. Null means no checks.
     */
    private BytesRestriction _restriction = null;

    /**
     * Constructs an object from an arbitrary length value.
     * 
     * @param value
     *            the integer value. If it is negative, a two's complement representation is created.
     * @param signExtended
     *            if {@code false}, a leading zero sign byte of the two's complement representation is omitted.
     */
    public Bytes(BigInteger value,
                 boolean signExtended) {

        // toByteArray gives the minimal two's complement form. It carries an extra leading 0x00
        // when a positive value has its top bit set: 255 gives 00 FF.
        byte[] b0 = value.toByteArray();

        // Without sign extension that byte is dropped, so 255 gives FF. A lone 00 (the value zero)
        // is kept, and negative values never start with 0x00.
        if (signExtended || b0.length <= 1 || b0[0] != 0) {

            _data = b0;
            _length = b0.length;

        } else {

            _data = new byte[b0.length - 1];
            System.arraycopy(b0,
                             1,
                             _data,
                             0,
                             b0.length - 1);
            _length = b0.length - 1;

        }

    }

    /**
     * Empty constructor for internal use only.
     */
    public Bytes() {

        _data = new byte[initialCapacity];
        _length = 0;

    }

    /**
     * Constructs an object reference from a byte array.
     * 
     * @param value
     *            the buffer to create the object for.<br>
     *            <ul>
     *            <li>If the buffer is <code>null</code>, an empty byte array of length <code>0</code> is created.</li>
     *            </ul>
     */
    public Bytes(byte[] value) {

        // The array is shared, not copied: later writes through either reference are seen by both.
        if (value == null) {

            _data = new byte[initialCapacity];
            _length = 0;

        } else {

            _data = value;
            _length = value.length;

        }

    }

    /**
     * Constructs an object from a byte array.<br>
     * 
     * @param value
     *            the buffer to create the object for.
     * @param forceCopy
     *            <code>true</code> to force creation of a new byte buffer with the given length.<br>
     *            Hereby, the byte array instance is recreated.
     */
    public Bytes(byte[] value,
                 boolean forceCopy) {

        if (value == null) {

            _data = new byte[initialCapacity];
            _length = 0;

        } else if (forceCopy) {

            // clone() gives an independent array of exactly value.length bytes.
            _data = value.clone();
            _length = value.length;

        } else {

            _data = value;
            _length = value.length;

        }

    }

    /**
     * Constructs an object of the byte range defined by the value and the given start position and length.
     * 
     * @param value
     *            the byte array to create the object for.<br>
     *            <ul>
     *            <li>If the value is <code>null</code>, an empty byte array of length <code>0</code> is created.</li>
     *            </ul>
     * @param index
     *            buffer index.
     * @param length
     *            number of bytes to include.
     * @throws IndexOutOfBoundsException
     *             if the specified index or length result in an access beyond the inclusive end of the specified
     *             buffer.
     */
    public Bytes(byte[] value,
                 int index,
                 int length) {

        if (value == null) {

            _data = new byte[initialCapacity];
            _length = 0;

        } else {

            // Validates before copying. A negative length copies from index to the end, and the
            // copy's capacity equals its length.
            int rangeLength = assertRange(value,
                                          index,
                                          length);

            _data = new byte[rangeLength];

            System.arraycopy(value,
                             index,
                             _data,
                             0,
                             rangeLength);

            _length = rangeLength;

        }

    }

    /**
     * Constructs a byte array from another byte array.
     * 
     * @param value
     *            the byte array to create the object for.<br>
     *            <ul>
     *            <li>If the value is <code>null</code>, an empty byte array of length <code>0</code> is created.</li>
     *            </ul>
     */
    public Bytes(Bytes value) {

        if (value == null) {

            _data = new byte[initialCapacity];
            _length = 0;

        } else {

            // The source's whole backing array is cloned, capacity and unused tail included, so
            // the copy keeps the same capacity.
            _data = value._data.clone();
            _length = value._length;

        }

    }

    /**
     * Constructs a byte array from a range of data of another byte array.
     * 
     * @param value
     *            the byte array to create the object for.<br>
     *            <ul>
     *            <li>If the value is <code>null</code>, an empty byte array of length <code>0</code> is created.</li>
     *            </ul>
     * @param index
     *            buffer index.
     * @param length
     *            number of bytes to include.
     * @throws IndexOutOfBoundsException
     *             if the specified index or length result in an access beyond the inclusive end of the specified
     *             buffer.
     */
    public Bytes(Bytes value,
                 int index,
                 int length) {

        if (value == null) {

            _data = new byte[initialCapacity];
            _length = 0;

        } else {

            // _length comes from the range check, so a negative length copies from index to the
            // end of value.
            _length = value.assertRange(index,
                                        length);

            _data = new byte[_length];

            System.arraycopy(value._data,
                             index,
                             _data,
                             0,
                             _length);

        }

    }

    public Bytes(Element node) throws XmlLoadException {

        // this() supplies the empty default buffer before loadXml replaces the content.
        this();
        loadXml(node);

    }

    /**
     * Constructs an object reference from a byte size and fills it with zeros.
     * 
     * @param size
     *            the size of the byte array.<br>
     *            <ul>
     *            <li>If the size is negative, an {@link IllegalArgumentException} is thrown.</li>
     *            </ul>
     */
    public Bytes(int size) {

        if (size < 0)
            throw new IllegalArgumentException("negative length not allowed");

        _data = new byte[size];
        _length = size;

    }

    /**
     * Constructs a new object with a given length and capacity.<br>
     * The length only uses a part of the reserved capacity, so bytes can be added up to the capacity without
     * reallocating the internal array.
     * 
     * @param size
     *            the size.
     * @param capacity
     *            the total capacity of the internal array.
     * @throws IllegalArgumentException
     *             if the specified length value is negative or larger than the capacity.
     */
    public Bytes(int size,
                 int capacity) {

        // Bytes 0..size-1 are zero. The remaining capacity lets appends up to capacity avoid
        // reallocation.
        if (size < 0 || size > capacity)
            throw new IllegalArgumentException("length out of bounds");

        _data = new byte[capacity];
        _length = size;

    }

    /**
     * Constructs an object from a number of specified length.
     * 
     * @param number
     *            the number to create the object reference for.
     * @param maxLength
     *            the max length of the buffer (0..8).
     * @throws IllegalArgumentException
     *             if the specified length is out of range (0..8).
     */
    public Bytes(long number,
                 int maxLength) {

        if (maxLength < 0 || maxLength > 8)
            throw new IllegalArgumentException("length out of bounds");

        _data = new byte[maxLength];
        _length = maxLength;

        // Fills from the last byte backwards, taking the low 8 bits each step. Number 0x1234 with
        // maxLength 3 gives 00 12 34, and with maxLength 1 gives 34. Higher bytes that do not fit
        // are dropped.
        for (int i = maxLength - 1; i >= 0; i--) {

            _data[i] = (byte) number;
            number >>>= 8;

        }

    }

    /**
     * Copy constructor.
     * 
     * @param range
     *            the range to copy from.<br>
     *            <ul>
     *            <li>If the range is <code>null</code>, an empty byte array of length <code>0</code> is created.</li>
     *            </ul>
     */
    public Bytes(Range range) {

        if (range == null) {

            _data = new byte[initialCapacity];
            _length = 0;

        } else {

            // Uses the range's current clamped length, so a non-strict range over a shorter
            // container copies fewer bytes. A zero length never touches the possibly null
            // container.
            _length = range.getCurrentLength();
            _data = new byte[_length];

            if (_length > 0)
                System.arraycopy(range._container._data,
                                 range._index,
                                 _data,
                                 0,
                                 _length);

        }

    }

    /**
     * Constructs an object form a an array of value shorts. The value of each short is handled as an unsigned byte
     * value between 0 and 255 (other short values result in an {@link IllegalArgumentException}).
     * 
     * @param value
     *            an array of byte shorts to create the object for.<br>
     *            <ul>
     *            <li>If the value is <code>null</code>, an empty byte array of length <code>0</code> is created.</li>
     *            </ul>
     * @throws IllegalArgumentException
     *             if the any of the given byte shorts has a value outside <em>0..255</em>.
     */
    public Bytes(short[] value) {

        if (value == null) {

            _data = new byte[initialCapacity];
            _length = 0;

        } else {

            _data = new byte[value.length];

            // Each short is range-checked; 256 or -1 throws IllegalArgumentException partway
            // through filling.
            for (int i = 0; i < value.length; i++)
                _data[i] = assertByte(value[i]);

            _length = value.length;

        }

    }

    /**
     * Constructs an object reference from a hexadecimal string representation.
     * 
     * @param data
     *            the hexadecimal string to create the object for.<br>
     *            <ul>
     *            <li>If the hexadecimal string is <code>null</code>, an empty byte array of length <code>0</code> is
     *            created.</li>
     *            </ul>
     * @throws NumberFormatException
     *             if the string does not contain a parsable hexadecimal representation.
     */
    public Bytes(String data) {

        this(data,
             defaultHexDelimitors);

    }

    /**
     * Constructs an object reference from a hexadecimal string representation.
     * 
     * @param data
     *            the hexadecimal string to create the object for.<br>
     *            <ul>
     *            <li>If the hexadecimal string is <code>null</code>, an empty byte array of length <code>0</code> is
     *            created.</li>
     *            </ul>
     * @param delimiters
     *            the set of delimiters (default:<br>
     *            <code>" \t\r\n.,;:-_|()[]<>/\\"</code>).
     * 
     * @throws NumberFormatException
     *             if the string does not contain a parsable hexadecimal representation.
     */
    public Bytes(String data,
                 String delimiters) {

        if (data == null) {

            _data = new byte[initialCapacity];
            _length = 0;

            return;

        }

        // Capacity starts as an estimate of half the character count while the length starts at 0.
        // append grows the array if more bytes are parsed than fit, for example a one-character
        // string gets capacity 0.
        _data = new byte[data.length() / 2];

        // Any delimiter character splits tokens, and runs of delimiters produce no empty tokens.
        // With the default set, "01-02", "01:02" and "01 , 02" all give 01 02.
        StringTokenizer st = new StringTokenizer(data,
                                                 delimiters);
        String token;

        while (st.hasMoreTokens()) {

            token = st.nextToken();

            // A token may carry a 0x or 0X prefix. A bare prefix leaves an empty token, which is
            // skipped.
            if (token.startsWith("0x") || token.startsWith("0X"))
                token = token.substring(2);

            // Tokens of one or two digits give one byte each, so "1 2" and "01 02" both give 01
            // 02. Longer tokens are split into digit pairs.
            if (token.length() == 0) {
                continue;
            } else if (token.length() > 2) {
                // An odd digit count is padded at the front: "abc" becomes "0abc" and yields 0A
                // BC.
                if (token.length() % 2 == 1)
                    token = "0" + token; // nibble has to be 0-padded.

                // Each pair goes through append(int), which grows capacity as needed. A non-hex
                // pair makes Integer.parseInt throw NumberFormatException out of the constructor.
                for (int i = 0; i < token.length(); i += 2)
                    append(Integer.parseInt(token.substring(i,
                                                            i + 2),
                                            16));
            } else {
                append(Integer.parseInt(token,
                                        16));
            }
        }

    }

    /**
     * Combines this object instance with the given bytes in an AND conjunction.
     * 
     * @param right
     *            the right-hand byte array object.
     * @return this instance containing the combined bytes.
     * @throws IllegalArgumentException
     *             if the specified byte buffer has a different length.
     */
    public Bytes and(Bytes right) {

        if (_length != right.getLength())
            throw new IllegalArgumentException("different length");

        // The restriction is shown the whole result in advance, as delete-all plus insert-all,
        // computed on a clone. clone() drops the restriction, so the nested and() on the clone
        // runs unchecked and does not recurse. This instance changes only after check returns. The
        // preview costs a full copy of the array on every call.
        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length),
                               new BytesRestriction.Insert(0,
                                                           ((Bytes) clone()).and(right),
                                                           0,
                                                           _length));

        for (int i = 0; i < _length; i++)
            _data[i] &= right._data[i];

        return this;

    }

    /**
     * Appends the given operand bytes to the current one.
     * <p>
     * The size of the operand (the amount of bytes that can still be appended) is empirically limited by the maximum
     * heap size of java virtual machine.
     * </p>
     * <p>
     * If the method is called using a null operand byte buffer, or an operand of length 0, it returns immediately
     * without performing any actions.
     * </p>
     * 
     * @param operand
     *            the operand.
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the operation would exceed the limit of 2^31-1 bytes.
     */
    public Bytes append(Bytes operand) {

        if (operand == null || operand._length == 0)
            return this;

        return internalAppend(operand,
                              0,
                              operand._length);

    }

    /**
     * Appends the specified operand.
     * <p>
     * The size of the operand (the max. amount of bytes that can be appended) is empirically limited by the maximum
     * heap size of java virtual machine.
     * </p>
     * <p>
     * If the method is called using a null operand byte buffer, or an operand of length 0, it returns immediately
     * without performing any actions.
     * </p>
     * 
     * @param operand
     *            the appending bytes.
     * @param index
     *            index of the first byte of the operand that should be appended.
     * @param length
     *            number of bytes of the operand that should be appended (negative values result in appending all bytes
     *            from {@code index}).
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the operation would exceed the limit of 2^31-1 bytes.
     * @throws IndexOutOfBoundsException
     *             if {@code index} or {@code length} exceeds the operand's byte count.
     */
    public Bytes append(Bytes operand,
                        int index,
                        int length) {

        if (operand == null)
            return this;

        // The operand range is validated first; a negative length appends from index to the end.
        int effectiveLength = operand.assertRange(index,
                                                  length);

        if (effectiveLength == 0)
            return this;

        return internalAppend(operand,
                              index,
                              effectiveLength);

    }

    /**
     * Appends the specified byte value.
     * <p>
     * The max. byte length of this buffer is limited by the maximum heap size of java virtual machine.
     * </p>
     * 
     * @param operand
     *            the appending byte value (0..255).
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the value is out of range or the operation would exceed the limit of 2^31-1 bytes.
     */
    public Bytes append(int operand) {

        // byte value
        byte operandValue = Bytes.assertByte(operand);

        // Capacity grows before the restriction check. A rejected append leaves content and length
        // unchanged but may leave a larger array.
        ensureFree(1);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Insert(_length,
                                                           1,
                                                           operand));

        _data[_length] = operandValue;
        _length++;

        return this;

    }

    /**
     * Appends a number of bytes with the specified value.
     * <p>
     * The max. byte length of this buffer is limited by the maximum heap size of java virtual machine.
     * </p>
     * 
     * @param length
     *            number of bytes.
     * @param value
     *            value (0..255).
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if if the specified {@code length} is negative or if the resulting length would exceed the limit of
     *             2^31-1 bytes.
     */
    public Bytes append(int length,
                        int value) {

        // byte value
        byte operandValue = Bytes.assertByte(value);

        // The first argument is the count and the second the byte value: append(3, 0xFF) adds FF
        // FF FF. The value has already been checked before the count is.
        if (length < 0)
            throw new IllegalArgumentException("length must not be negative");

        ensureFree(length);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Insert(_length,
                                                           length,
                                                           value));

        // append length with the specified value
        Arrays.fill(_data,
                    _length,
                    _length + length,
                    operandValue);
        _length += length;

        return this;

    }

    /**
     * Appends the specified range.
     * <p>
     * The size of the operand (the amount of bytes that can still be appended) is empirically limited by the maximum
     * heap size of java virtual machine.
     * </p>
     * <p>
     * If the method is called using an <code>null</code> operand range, or an operand of length 0, it returns
     * immediately without performing any actions.
     * </p>
     * 
     * @param operand
     *            the operand.
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the operation would exceed the limit of 2^31-1 bytes.
     */
    public Bytes append(Range operand) {

        if (operand == null)
            return this;

        int currentLength = operand.getCurrentLength();

        if (currentLength == 0)
            return this;

        // The current length is fixed here, so a non-strict range reaching past its container
        // appends only the bytes that exist.
        return internalAppend(operand._container,
                              operand._index,
                              currentLength);

    }

    /**
     * Asserts the specified index.
     * 
     * @param index
     *            index to assert.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or larger than this instance's length.
     */
    public void assertIndex(int index) {

        // As with the static form, index == length passes as the insertion point.
        if (index < 0 || index > _length)
            throw new IndexOutOfBoundsException();

    }

    /**
     * Asserts the specified range.
     * <p>
     * The method serves for protection of byte access.
     * </p>
     * 
     * @param index
     *            the start index.
     * @param length
     *            the length of the range to assert (a negative value results in taking this instance's length).
     * @return the assured range's length. This value is either {@code length} or, if {@code length} is negative, this
     *         instance's length minus {@code index}.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or larger than this instance's length, or if the range exceeds this
     *             instance's length.
     */
    public int assertRange(int index,
                           int length) {

        assertIndex(index);

        // Same rule as the static assertRange, but against the logical length rather than the
        // array size, so capacity beyond _length is never in range.
        if (length > 0 && index + (long) length > _length)
            throw new IndexOutOfBoundsException();

        return length < 0 ? _length - index : length;

    }

    /**
     * Replaces the complete contents with the specified other bytes.
     * <p>
     * If <code>null</code> or a bytes instance of 0 length is specified, then this instance will be reset to 0 length.
     * </p>
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param value
     *            the new byte value.
     * @return this instance to allow command cascading.
     */
    public Bytes assign(Bytes value) {

        if (value == null || value._length == 0) {

            empty();

            return this;

        }

        // Capacity is kept; internalAssign only ever grows the array.
        return internalAssign(value,
                              0,
                              value._length);

    }

    /**
     * Replaces the current content with the specified value.
     * <p>
     * If <code>null</code> or a bytes instance of 0 length is specified, then this instance will be reset to 0 length.
     * </p>
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param value
     *            byte value.
     * @param index
     *            index of the first byte of the value that should be assigned.
     * @param length
     *            number of bytes of the value that should be assigned (negative values result in assigning all bytes
     *            from {@code index}).
     * @return this instance to allow command cascading.
     */
    public Bytes assign(Bytes value,
                        int index,
                        int length) {

        if (value == null) {
            empty();

            return this;
        }

        // The source range is validated first; a negative length takes everything from index.
        int effectiveLength = value.assertRange(index,
                                                length);

        if (effectiveLength == 0) {
            empty();

            return this;
        }

        return internalAssign(value,
                              index,
                              effectiveLength);

    }

    /**
     * Replaces the current content with the specified byte value.
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param value
     *            the new byte value (0..255).
     * @return this instance to allow command cascading.
     */
    public Bytes assign(int value) {

        // byte value
        byte valueB = Bytes.assertByte(value);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length),
                               new BytesRestriction.Insert(0,
                                                           1,
                                                           value));

        // Needed when the array has zero capacity, as after new Bytes(0).
        ensureCapacity(1);

        _data[0] = valueB;
        _length = 1;

        return this;

    }

    /**
     * Replaces the current content with a number of bytes with the specified value.
     * <p>
     * If 0 is specified for {@code length}, then this instance will be reset to 0 length.
     * </p>
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param length
     *            number of bytes.
     * @param value
     *            byte value to fill (0..255).
     * @return this instance to allow command cascading.
     */
    public Bytes assign(int length,
                        int value) {

        if (length < 0)
            throw new IllegalArgumentException("length must not be negative");

        // byte value
        byte valueB = Bytes.assertByte(value);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length),
                               new BytesRestriction.Insert(0,
                                                           length,
                                                           value));

        // resize
        ensureCapacity(length);

        // replace whole staff with value
        Arrays.fill(_data,
                    0,
                    length,
                    valueB);
        _length = length;

        return this;

    }

    /**
     * Assigns the specified range.
     * <p>
     * If <code>null</code> or an range of 0 length is specified, then this instance will be reset to 0 length.
     * </p>
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param value
     *            byte value.
     * @return this instance to allow command cascading.
     */
    public Bytes assign(Range value) {

        if (value == null) {
            empty();

            return this;
        }

        int currentLength = value.getCurrentLength();

        if (currentLength == 0) {
            empty();

            return this;
        }

        return internalAssign(value._container,
                              value._index,
                              currentLength);

    }

    /**
     * Replaces the complete contents according the given hexadecimal string representation.
     * 
     * @param value
     *            the hexadecimal string to create this object's contents for.<br>
     *            <ul>
     *            <li>If the hexadecimal string is <code>null</code>, this instance will be reset to 0 length.</li>
     *            </ul>
     * @throws NumberFormatException
     *             if the string does not contain a parsable hexadecimal representation.
     */
    public Bytes assign(String value) {

        return assign(value,
                      defaultHexDelimitors);

    }

    /**
     * Replaces the complete contents according the given hexadecimal string representation.
     * 
     * @param value
     *            the hexadecimal string to create the object for.<br>
     *            <ul>
     *            <li>If the hexadecimal string is <code>null</code>, this instance will be reset to 0 length.</li>
     *            </ul>
     * @param delimiters
     *            the set of delimiters (default:<br>
     *            <code>" \t\r\n.,;:-_|()[]<>/\\"</code>).
     * 
     * @throws NumberFormatException
     *             if the string does not contain a parsable hexadecimal representation.
     */
    public Bytes assign(String value,
                        String delimiters) {

        // The string is parsed into a temporary instance first, so a NumberFormatException leaves
        // this instance unchanged. A null string parses to an empty instance and resets the
        // length.
        return assign(new Bytes(value,
                                delimiters));

    }

    /**
     * Returns a clone of <code>this</code> object.<br>
     * The data of the array is cloned. Furthermore the {@link BytesRestriction} is not cloned but the cloned object
     * will have no restriction ({@code null}).<br>
     * Thus every operation performed on the clone, has no effect on the original.
     */
    @Override
    public Object clone() {

        try {

            // super.clone() copies the fields, so the array must be cloned separately or both
            // objects would share data.
            Bytes clone = (Bytes) super.clone();

            clone._data = _data.clone();
            // Dropping the restriction is what lets and, or, xor, swapByteOrder and swapNibbles
            // compute their preview on a clone without a nested restriction check.
            clone._restriction = null;

            return clone;

        } catch (CloneNotSupportedException ex) {
            // Bytes implements Cloneable, so this branch is not reached.
            throw new RuntimeException("internal error while cloning a Bytes");
        }

    }

    /**
     * Compares two byte ranges.
     * 
     * @param index
     *            start index of the range in this byte buffer.
     * @param length
     *            length of the range in this byte buffer.
     * @param operand
     *            byte buffer to compare.
     * @param operandIndex
     *            start index of the range in the specified byte buffer.
     * @param operandLength
     *            length of the range in the specified byte buffer.
     * @return the difference of the first unequal bytes (as unsigned values) or, if all compared bytes are equal, the
     *         difference of the two range lengths.
     * @throws IndexOutOfBoundsException
     *             if any of the specified ranges are out of bounds with respective to the buffer they are relate to.
     */
    public int compareTo(int index,
                         int length,
                         Bytes operand,
                         int operandIndex,
                         int operandLength) {
        int realLength;
        int realOperandLength;

        // Both ranges are validated against the current lengths before any byte is read; negative
        // lengths mean to the end.
        realLength = assertRange(index,
                                 length);
        realOperandLength = operand.assertRange(operandIndex,
                                                operandLength);

        return internalCompareTo(index,
                                 realLength,
                                 operand,
                                 operandIndex,
                                 realOperandLength);

    }

    /**
     * Compares a range of this instance to the specified range.
     * 
     * @param index
     *            start index of the range in this byte buffer.
     * @param length
     *            length of the range in this byte buffer.
     * @param operand
     *            the range to compare.
     * @return the difference of the first unequal bytes (as unsigned values) or, if all compared bytes are equal, the
     *         difference of the two range lengths.
     * @throws IndexOutOfBoundsException
     *             if any of the specified ranges are out of bounds with respective to the buffer they are relate to.
     */
    public int compareTo(int index,
                         int length,
                         Range operand) {

        int realLength;
        int realOperandLength;

        realLength = assertRange(index,
                                 length);
        // The operand's clamped current length is used, so a non-strict range is not validated
        // here.
        realOperandLength = operand.getCurrentLength();

        return internalCompareTo(index,
                                 realLength,
                                 operand._container,
                                 operand._index,
                                 realOperandLength);

    }

    /**
     * Compares one byte object with the current one.<br>
     * This method can compare if the specified object is instance of {@link Bytes} or {@link Bytes.Range}.
     * 
     * @param o
     *            the object to compare with.
     * @return the difference of the first unequal bytes (as unsigned values) or, if all compared bytes are equal, the
     *         difference of the two lengths.
     */
    @Override
    public int compareTo(Object o) {

        Bytes b;

        // A Bytes argument compares whole instances, and a Range is compared against its current
        // contents. Any other type fails the second cast with ClassCastException. null passes the
        // first cast and leads to NullPointerException.
        try {
            b = (Bytes) o;
        } catch (ClassCastException ignore) {
            return compareTo(0,
                             -1,
                             (Range) o);
        }

        return compareTo(0,
                         -1,
                         b,
                         0,
                         -1);

    }

    /**
     * Removes all data from the buffer.<br>
     * Note: Capacity will be kept.
     * 
     * @return this instance to allow command cascading.
     */
    public Bytes empty() {

        // The restriction is told of a deletion of everything. Capacity and the old bytes stay in
        // the array.
        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length));
        _length = 0;

        return this;

    }

    /**
     * Ensures that this instance has at least the specified capacity.
     * 
     * @param capacity
     *            a new capacity.<br>
     *            If it is less than zero, no guarantees on the resulting capacity are made.
     * @return this instance to allow command cascading.
     */
    public Bytes ensureCapacity(int capacity) {

        // Grows to exactly the requested size with no headroom, so repeated one-byte growth
        // reallocates each time. Only bytes below _length are copied, and the rest of the new
        // array is zero. A capacity at or below the current array length, including a negative
        // one, changes nothing.
        if (_data.length < capacity) {
            byte[] newData;

            newData = new byte[capacity];
            System.arraycopy(_data,
                             0,
                             newData,
                             0,
                             _length);
            _data = newData;

        }

        return this;

    }

    /**
     * Ensures that this instance has no modifyable restriction. If no final restriction is set, a final read only
     * restriction is set on this instance; if a different final restriction is set, a clone with a final read only
     * restriction is returned.
     * 
     * @return this instance or a read only clone.
     */
    public Bytes ensureFinalReadOnlyRestriction() {

        // With no restriction or a non-final one, a final read-only restriction is installed on
        // this instance. If it is already final and read-only, this instance is returned as is. A
        // final restriction of another kind is left in place and a clone is returned. The clone
        // has no restriction, so setRestriction on it meets no existing one.
        if (_restriction == null) {
            setRestriction(BytesReadOnlyRestriction.getInstance(true));
        } else if (!_restriction.isFinal()) {
            setRestriction(BytesReadOnlyRestriction.getInstance(true));
        } else if (_restriction instanceof BytesReadOnlyRestriction) {
            return this;
        } else {
            return ((Bytes) clone()).setRestriction(BytesReadOnlyRestriction.getInstance(true));
        }

        return this;

    }

    /**
     * Ensures that this instance has at least the required free space.
     * 
     * @param space
     *            the required free space. If it is zero or less, the method has no effect.
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the operation would exceed the limit of 2^31-1 bytes length.
     */
    public Bytes ensureFree(int space) {

        // The sum is taken as long so the limit check cannot overflow itself. _length
        // 2,000,000,000 plus space 200,000,000 gives 2,200,000,000, which is above
        // Integer.MAX_VALUE (2,147,483,647), so the call throws instead of wrapping negative.
        long newLength = _length + (long) space;

        if (newLength > Integer.MAX_VALUE)
            throw new IllegalArgumentException("length limit exceeded");

        // A zero or negative space asks for no more than the current length, which the array
        // already holds, so nothing changes.
        return ensureCapacity(_length + space);

    }

    /**
     * Compares a byte array with this instance of {@link Bytes}.
     * 
     * @param o
     *            the object to compare with.
     * @return <code>true</code> if the object is a recognized {@link Bytes} object and contains the same byte values,
     *         <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        // Only the first _length bytes count; capacity beyond it is ignored, as in hashCode. A
        // Range never equals a Bytes here.
        if (!(o instanceof Bytes))
            return false;

        Bytes other = (Bytes) o;

        if (_length != other._length)
            return false;

        for (int i = 0; i < _length; i++) {
            if (_data[i] != other._data[i])
                return false;
        }

        return true;

    }

    /**
     * Gets the byte at the given position.
     * 
     * @param index
     *            the index of the byte within the array.
     * @return the unsigned value of the byte (0..255).
     * @throws IndexOutOfBoundsException
     *             if the index is >= getLength or is negative.
     */
    public int get(int index) {

        // Checked against the logical length, not the array size, so capacity bytes are
        // unreachable. A negative index fails on the array access itself.
        if (index >= _length)
            throw new IndexOutOfBoundsException();

        // Masking yields 0..255: a stored -1 reads as 255.
        return _data[index] & 0xff;

    }

    /**
     * Gets the value of a specified bit.
     * <p>
     * For performance reasons, this method does <b>not</b> check the passed index. A caller must ensure that {@code
     * 0 <= bitIndex < getLength() * 8}.
     * </p>
     * 
     * @param index
     *            bit index.
     * @param bigEndian
     *            if {@code true} then {@code index} specifies the position starting form the most significant bit,
     *            otherwise it specifies the position staring from the least significant bit.
     * @return {@code true} if the specified bit value is set, otherwise {@code false}.
     */
    public boolean getBit(int index,
                          boolean bigEndian) {

        // Big-endian index 0 is the most significant bit of byte 0. Little-endian index 0 is the
        // least significant bit of the last byte. Both are mapped to a big-endian position before
        // it is split into byte and bit. For length 2, little-endian index 0 is position 15, which
        // is byte 1 with mask 0x01. Big-endian index 9 is byte 1, bit 1, mask 0x40.
        int _index = (bigEndian ? index : 8 * _length - index - 1) >>> 3;

        int b0 = get(_index);

        int _bit = (bigEndian ? index : 8 * _length - index - 1) & 7;

        // Bit 0 within a byte is its most significant bit, hence 0x80 shifted right.
        int bitMask = 0x80 >>> _bit;

        return (b0 & bitMask) == bitMask;
    }

    /**
     * Gets an integer number of the specified byte length.
     * 
     * @param _index
     *            buffer index.
     * @param length
     *            number of bytes to include (0..4).
     * @return the integer value of the specified bytes.
     * @throws IllegalArgumentException if the specified length is negative or larger than 4.
     * @throws IndexOutOfBoundsException
     *             if <code>length</code> exceeds the number of bytes from <code>_index</code> up to the end of the
     *             buffer.
     */
    public int getInt(int _index,
                      int length) {

        // The length is checked before the range, so an out-of-range length reports
        // IllegalArgumentException first.
        if (length < 0 || length > 4)
            throw new IllegalArgumentException("length out of range");

        assertRange(_index,
                    length);

        // Bytes are read big-endian. With length 4 and a first byte of 0x80 or more the result is
        // negative: FF FF FF FF gives -1. Length 0 gives 0.
        int value = 0;
        for (int i = 0; i < length; i++) {
            value <<= 8;
            value |= get(_index + i);
        }

        return value;

    }

    /**
     * Gets the internal byte array.<br>
     * 
     * @return the internal byte array.
     */
    public byte[] getInternalBuffer() {

        // Returns the live array, not a copy. Its length is the capacity and may exceed
        // getLength(). Writes through it skip every range check and restriction check, which is
        // why internal access is checked first.
        if (_restriction != null)
            _restriction.checkInternalAccess();

        return _data;

    }

    /**
     * Gets the internal byte array.<br>
     * 
     * @param signed
     *            ignored.
     * @return the internal byte array.
     */
    public byte[] getInternalBuffer(boolean signed) {

        // signed has no effect. The access check runs once more inside getInternalBuffer().
        if (_restriction != null)
            _restriction.checkInternalAccess();

        return getInternalBuffer();

    }

    /**
     * Gets the leftmost byte range.<br>
     * Similar to:
     * 
     * <pre><code>
     * return getMid(0, length);
     * </code></pre>
     * 
     * @param length
     *            number of bytes to get.
     * @return the left range of length {@code length}.
     * @throws IndexOutOfBoundsException
     *             if {@code length} exceeds the number of bytes from up to the end of the buffer.
     */
    public Bytes getLeft(int length) {

        return getMid(0,
                      length);

    }

    /**
     * Gets the current length of data.
     * 
     * @return the current length.
     */
    public int getLength() {
        return _length;
    }

    /**
     * Gets a long number of the specified byte length.
     * 
     * @param _index
     *            buffer index.
     * @param _length
     *            number of bytes to include (0..8).
     * @return the long value of the specified bytes.
     * @throws IllegalArgumentException if the specified length is negative or larger than 8.
     * @throws IndexOutOfBoundsException
     *             if <code>_length</code> exceeds the number of bytes from <code>_index</code> up to the end of the
     *             buffer.
     */
    public long getLong(int _index,
                        int _length) {

        if (_length < 0 || _length > 8)
            throw new IllegalArgumentException("length out of range");

        assertRange(_index,
                    _length);

        long value = 0;
        for (int i = 0; i < _length; i++) {
            value <<= 8;
            // get() already returns 0..255, so widening adds no sign bits. With length 8 and a
            // first byte of 0x80 or more the result is negative.
            value |= (long) get(_index + i);
        }

        return value;

    }

    /**
     * Creates a byte range.
     * 
     * @param index
     *            buffer index.
     * @param length
     *            number of bytes to include.
     * @return the mid byte range.
     * @throws IndexOutOfBoundsException
     *             if <code>index</code> is out of range or <code>index + length</code> is greater than the buffer
     *             length.
     */
    public Bytes getMid(int index,
                        int length) {

        // Always a copy whose capacity equals its length; a negative length takes the rest from
        // index.
        return new Bytes(this,
                         index,
                         length);

    }

    /**
     * Gets the rightmost byte range.
     * 
     * @param length 
     *            number of bytes to get.<br>
     *            (The length must not be negative.)
     * @return the rightmost range of length {@code length}.
     * @throws IndexOutOfBoundsException
     *             if {@code length} exceeds the number of bytes from up to the end of the buffer.
     */
    public Bytes getRight(int length) {

        // A length larger than the content throws. For length 10, getRight(3) copies bytes 7..9.
        if (length > _length)
            throw new IndexOutOfBoundsException();

        return getMid(_length - length,
                      length);

    }

    /**
     * Gets the hash code of this byte array object.<br>
     * The hash code is calculated from all byte values.
     * 
     * @return the hash code.
     */
    @Override
    public int hashCode() {

        // Uses signed byte values (FF adds -1) and only the first _length bytes. Instances that
        // are equal under equals() therefore hash alike whatever their capacity.
        int hash = 17;

        for (int i = 0; i < _length; i++) {
            hash = 37 * hash + _data[i];
        }

        return hash;

    }

    /**
     * Gets the index where the given pattern was found within this byte object.
     * <p>
     * If the pattern was <b>not</b> found the method returns <code>-1</code>.
     * </p>
     * 
     * @param pattern
     *            the pattern to search for.
     * @return the index or <code>-1</code> if the pattern was not contained by this byte object.
     */
    public int indexOf(Bytes pattern) {

        int i;
        int j;
        boolean found;

        // An empty pattern matches at 0. A pattern longer than the content makes the bound
        // negative and returns -1. The scan is naive, costing up to length × pattern length byte
        // comparisons.
        for (i = 0; i <= _length - pattern._length; i++) {
            found = true;

            for (j = 0; j < pattern._length; j++) {
                if (_data[i + j] != pattern._data[j]) {
                    found = false;
                    break;
                }
            }

            if (found)
                return i;
        }

        return -1;

    }

    /**
     * Gets the index where the given pattern was found within this byte object.
     * <p>
     * If the pattern was <b>not</b> found the method returns <code>-1</code>.
     * </p>
     * 
     * @param pattern
     *            the pattern to search for.
     * @param fromIndex
     *            the index where the search should be startet.
     * @return the index or <code>-1</code> if the pattern was not contained by this byte object.
     * @throws IndexOutOfBoundsException
     *             if {@code fromIndex} is negative or larger than this instance's length.
     */
    public int indexOf(Bytes pattern,
                       int fromIndex) {

        int i;
        int j;
        boolean found;

        assertIndex(fromIndex);

        // fromIndex may equal the length; only an empty pattern can match there.
        for (i = fromIndex; i <= _length - pattern._length; i++) {
            found = true;

            for (j = 0; j < pattern._length; j++) {
                if (_data[i + j] != pattern._data[j]) {
                    found = false;
                    break;
                }
            }

            if (found)
                return i;
        }

        return -1;

    }

    /**
     * Gets the index where the given byte value was found within this byte object.
     * <p>
     * If the byte was <b>not</b> found the method returns <code>-1</code>.
     * </p>
     * 
     * @param value
     *            the byte value to search for (0..255).
     * @return the index or <code>-1</code> if the byte was not found.
     */
    public int indexOf(int value) {

        byte byteValue;

        byteValue = assertByte(value);

        for (int i = 0; i < _length; i++) {
            if (_data[i] == byteValue)
                return i;

        }

        return -1;

    }

    /**
     * Gets the index where the given byte value was found within this byte object.
     * <p>
     * If the byte was <b>not</b> found the method returns <code>-1</code>.
     * </p>
     * 
     * @param value
     *            the byte value to search for (0..255).
     * @param fromIndex
     *            offset from which to start the search.
     * @return the index or <code>-1</code> if the byte was not found.
     */
    public int indexOf(int value,
                       int fromIndex) {

        int i;
        byte byteValue;

        byteValue = assertByte(value);

        assertIndex(fromIndex);

        for (i = fromIndex; i < _length; i++) {
            if (_data[i] == byteValue)
                return i;

        }

        return -1;

    }

    /**
     * Inserts the given byte object content at the given position to the current one.
     * <p>
     * The size of the operand (the amount of bytes that can still be inserted) is empirically limited by the maximum
     * heap size of java virtual machine.
     * </p>
     * <p>
     * If the method is called using a null operand byte buffer, or an operand of length 0, it returns immediately
     * without performing any actions.
     * </p>
     * <p>
     * Note: Capacity will be expanded, if necessary.
     * </p>
     * 
     * @param index
     *            the byte position whereat to insert the content.
     * @param operand
     *            the operand.
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or exceeds the length of this instance.
     * @throws IllegalArgumentException
     *             if the result would exceed the limit of 2^31-1 bytes.
     */
    public Bytes insert(int index,
                        Bytes operand) {

        if (operand == null || operand._length == 0)
            return this;

        assertIndex(index);

        return internalInsert(index,
                              operand,
                              0,
                              operand._length);

    }

    /**
     * Inserts a range of the given byte object's content at the given position to the current one.
     * <p>
     * The size of the operand (the max. count of bytes that can be inserted) is empirically limited by the maximum heap
     * size of java virtual machine.
     * </p>
     * <p>
     * If the method is called using a null operand byte buffer, or an operand of length 0, it returns immediately
     * without performing any actions.
     * </p>
     * 
     * @param index
     *            the byte position (in this instance) whereat to insert the content.
     * @param operand
     *            the operand.
     * @param operandIndex
     *            index of the first byte of the operand that should be inserted.
     * @param operandLength
     *            number of bytes of the operand that should be inserted (negative values result in inserting all bytes
     *            from {@code operandIndex}).
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the result would exceed the limit of 2^31-1 bytes.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or exceeds the length of this instance or if {@code operandIndex} or
     *             {@code operandLength} exceeds the operand's byte count.
     */
    public Bytes insert(int index,
                        Bytes operand,
                        int operandIndex,
                        int operandLength) {

        if (operand == null)
            return this;

        // The operand range is validated before this instance's index.
        int effectiveOperandLength = operand.assertRange(operandIndex,
                                                         operandLength);

        if (effectiveOperandLength == 0)
            return this;

        assertIndex(index);

        return internalInsert(index,
                              operand,
                              operandIndex,
                              effectiveOperandLength);

    }

    /**
     * Inserts the specified byte value at the specified position within this buffer step and shifts the subsequent
     * bytes.
     * <p>
     * The max. byte length of this buffer is limited by the maximum heap size of java virtual machine.
     * </p>
     * 
     * @param index
     *            the byte position to insert the new bytes.
     * @param value
     *            the inserting byte value (0..255).
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the value is out of range or the operation would exceed the limit of 2^31-1 bytes.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or exceeds the length of this instance.
     */
    public Bytes insert(int index,
                        int value) {

        // index may equal the length, which appends.
        assertIndex(index);

        // byte value
        byte operandValue = Bytes.assertByte(value);

        // Capacity comes first so the shift has room. The restriction check comes before any byte
        // moves.
        ensureFree(1);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Insert(index,
                                                           1,
                                                           value));

        // arraycopy handles the overlapping right shift as if through a temporary copy.
        System.arraycopy(_data,
                         index,
                         _data,
                         index + 1,
                         _length - index);
        _data[index] = operandValue;
        _length++;

        return this;

    }

    /**
     * Inserts a number of bytes with the specified value at the specified position within this buffer step and shifts
     * the subsequent bytes.
     * <p>
     * The max. byte length of this buffer is limited by the maximum heap size of java virtual machine.
     * </p>
     * 
     * @param index
     *            byte position.
     * @param length
     *            number of bytes.
     * @param value
     *            value (0..255).
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if if the specified {@code length} is negative or if the resulting length would exceed the limit of
     *             2^31-1 bytes.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or exceeds the length of this instance.
     */
    public Bytes insert(int index,
                        int length,
                        int value) {

        // Arguments are position, count and value: insert(0, 2, 0) puts 00 00 at the front.
        assertIndex(index);

        if (length < 0)
            throw new IllegalArgumentException("length must not be negative");

        // byte value
        byte operandValue = Bytes.assertByte(value);

        ensureFree(length);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Insert(index,
                                                           length,
                                                           value));
        System.arraycopy(_data,
                         index,
                         _data,
                         index + length,
                         _length - index);

        // insert length and fill with value
        Arrays.fill(_data,
                    index,
                    index + length,
                    operandValue);
        _length += length;

        return this;

    }

    /**
     * Inserts the given range's content at the given position to the current one.
     * <p>
     * The size of the operand (the amount of bytes that can still be inserted) is empirically limited by the maximum
     * heap size of java virtual machine.
     * </p>
     * <p>
     * If the method is called using a null operand range, or an operand of length 0, it returns immediately without
     * performing any actions.
     * </p>
     * 
     * @param index
     *            the byte position whereat to insert the content.
     * @param operand
     *            the operand.
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the result would exceed the limit of 2^31-1 bytes.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or exceeds the length of this instance.
     */
    public Bytes insert(int index,
                        Range operand) {

        if (operand == null)
            return this;

        int currentLength = operand.getCurrentLength();

        if (currentLength == 0)
            return this;

        return internalInsert(index,
                              operand._container,
                              operand._index,
                              currentLength);

    }

    /**
     * Internal method.<br>
     * Appends the specified operand.
     * 
     * @param operand
     *            the appending bytes.
     * @param operandIndex
     *            index of the first byte of the operand that should be appended.
     * @param operandLength
     *            number of bytes of the operand that should be appended.
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the operation would exceed the limit of 2^31-1 bytes.
     */
    private Bytes internalAppend(Bytes operand,
                                 int operandIndex,
                                 int operandLength) {

        // Capacity is secured before the copy reads operand._data. When operand is this instance,
        // that field already names the enlarged array, so appending to itself reads valid bytes.
        // The source lies below the old length and the target starts at it, so the two never
        // overlap.
        ensureFree(operandLength);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Insert(_length,
                                                           operand,
                                                           operandIndex,
                                                           operandLength));

        System.arraycopy(operand._data,
                         operandIndex,
                         _data,
                         _length,
                         operandLength);
        _length += operandLength;

        return this;

    }

    /**
     * Internal method.<br>
     * Replaces the complete contents with the specified other bytes.
     * 
     * @param value
     *            the new byte value.
     * @param index
     *            index of the first byte of the value that should be assigned.
     * @param length
     *            number of bytes of the value that should be assigned.
     * @return this instance to allow command cascading.
     */
    private Bytes internalAssign(Bytes value,
                                 int index,
                                 int length) {

        // The restriction sees a full delete and a full insert. When value is this instance,
        // value._data follows any array replaced by ensureCapacity.
        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length),
                               new BytesRestriction.Insert(0,
                                                           value,
                                                           index,
                                                           length));

        // resize
        ensureCapacity(length);

        // replace whole staff with value

        System.arraycopy(value._data,
                         index,
                         _data,
                         0,
                         length);
        _length = length;

        return this;

    }

    /**
     * Internal method.<br>
     * unchecked comparison of two byte ranges
     * 
     * @param srcIndex
     *            index in the calling byte array.
     * @param srcLength
     *            number of bytes to compare.
     * @param destBytes
     *            byte array which the calling one is compared with.
     * @param destIndex
     *            index in the byte array which the calling one is compared with.
     * @param destLength
     *            number of bytes to compare.
     * @return the difference of the first unequal bytes (as unsigned values) or, if all compared bytes are equal, the
     *         difference of the two range lengths.
     */
    private int internalCompareTo(int srcIndex,
                                  int srcLength,
                                  Bytes destBytes,
                                  int destIndex,
                                  int destLength) {

        int diff;
        int minLength;

        // Bytes compare as unsigned values: 01 against FF gives 1 - 255 = -254. If one range is a
        // prefix of the other, the length difference decides: 01 02 against 01 gives 1.
        minLength = Math.min(srcLength,
                             destLength);

        for (int i = 0; i < minLength; i++) {

            // get() checks every index against the current length.
            diff = get(srcIndex + i) - destBytes.get(destIndex + i);

            if (diff != 0)
                return diff;
        }

        return srcLength - destLength;

    }

    /**
     * Internal method.<br>
     * Inserts a range of the given byte object's content at the given position to the current one.
     * 
     * @param index
     *            the byte position whereat the operand content is inserted.
     * @param operand
     *            the operand.
     * @param operandIndex
     *            the first byte of the operand that should be inserted.
     * @param operandLength
     *            number of bytes of the operand that should be inserted.
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the result would exceed the limit of 2^31-1 bytes.
     */
    private Bytes internalInsert(int index,
                                 Bytes operand,
                                 int operandIndex,
                                 int operandLength) {

        ensureFree(operandLength);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Insert(index,
                                                           operand,
                                                           operandIndex,
                                                           operandLength));

        // The tail from index is shifted right first; arraycopy handles the overlap as if through
        // a temporary array. When the operand is this instance, a source that starts after index
        // has moved right by operandLength along with the tail. That is why the last branch below
        // reads from operandIndex + operandLength. Bytes before index are not touched by the
        // shift.
        System.arraycopy(_data,
                         index,
                         _data,
                         index + operandLength,
                         _length - index);

        // when inserting from this instance, the source behind the insert position has been shifted
        if (operand != this)
            System.arraycopy(operand._data,
                             operandIndex,
                             _data,
                             index,
                             operandLength);
        else if (operandIndex <= index)
            System.arraycopy(operand._data,
                             operandIndex,
                             _data,
                             index,
                             operandLength);
        else
            System.arraycopy(operand._data,
                             operandIndex + operandLength,
                             _data,
                             index,
                             operandLength);

        _length += operandLength;

        return this;

    }

    /**
     * Internal method.<br>
     * Replaces content of the specified range from {@code operand}.
     * 
     * @param index
     *            index in this instance where to set the content.
     * @param operand
     *            the new byte value.
     * @param operandIndex
     *            index of the first byte of the value that should be set.
     * @param operandLength
     *            number of bytes of the value that should be set.
     * @return this instance to allow command cascading.
     */
    private Bytes internalSet(int index,
                              Bytes operand,
                              int operandIndex,
                              int operandLength) {

        // The length never changes; callers have already checked that index + operandLength fits.
        // Overlap within this instance is handled by arraycopy.
        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(index,
                                                           operandLength),
                               new BytesRestriction.Insert(index,
                                                           operand,
                                                           operandIndex,
                                                           operandLength));

        System.arraycopy(operand._data,
                         operandIndex,
                         _data,
                         index,
                         operandLength);

        return this;

    }

    /**
     * Internal method.<br>
     * Converts the byte data to a string.
     */
    private String internalToString() {

        BasicBytesFormatter bbf = new BasicBytesFormatter();

        return bbf.format(this);

    }

    /**
     * Gets if this object is empty (there is no data present).
     * 
     * @return if this object is empty (there is no data present).
     */
    public boolean isEmpty() {

        return _length == 0;

    }

    /**
     * Gets the index where the given pattern was lastly found within this byte object.
     * <p>
     * If the pattern was <b>not</b> found the method returns <code>-1</code>.
     * </p>
     * 
     * @param pattern
     *            the pattern to search for.
     * @return the index or <code>-1</code> if the pattern was not contained by this byte object.
     */
    public int lastIndexOf(Bytes pattern) {

        int i;
        int j;
        boolean found;

        // An empty pattern matches at _length.
        for (i = _length - pattern._length; i >= 0; i--) {
            found = true;

            for (j = 0; j < pattern._length; j++) {
                if (_data[i + j] != pattern._data[j]) {
                    found = false;
                    break;
                }
            }

            if (found)
                return i;
        }

        return -1;

    }

    /**
     * Gets the index where the given pattern was lastly found within this byte object.
     * <p>
     * If the pattern was <b>not</b> found the method returns <code>-1</code>.
     * </p>
     * 
     * @param pattern
     *            the pattern to search for.
     * @param fromIndex
     *            the index from which the search for the pattern should be startet.
     * @return the index or <code>-1</code> if the pattern was not contained by this byte object.
     * @throws IndexOutOfBoundsException
     *             if {@code fromIndex} is negative or larger than this instance's length.
     */
    public int lastIndexOf(Bytes pattern,
                           int fromIndex) {

        int i;
        int j;
        boolean found;
        int topIndex;

        assertIndex(fromIndex);

        // A match must end at or before fromIndex. With length 10, fromIndex 5 and a 3-byte
        // pattern, the scan starts at 3 and covers bytes 3..5. fromIndex == length behaves like
        // fromIndex == length - 1.
        topIndex = fromIndex == _length ? _length : fromIndex + 1;

        for (i = topIndex - pattern._length; i >= 0; i--) {
            found = true;

            for (j = 0; j < pattern._length; j++) {
                if (_data[i + j] != pattern._data[j]) {
                    found = false;
                    break;
                }
            }

            if (found)
                return i;
        }

        return -1;

    }

    /**
     * Gets the index where the given byte value was lastly found within this byte object.
     * <p>
     * If the byte was <b>not</b> found the method returns <code>-1</code>.
     * </p>
     * 
     * @param value
     *            the byte value to search for (0..255).
     * @return the index or <code>-1</code> if the byte was not found.
     */
    public int lastIndexOf(int value) {

        byte byteValue;

        byteValue = assertByte(value);

        for (int i = _length - 1; i >= 0; i--) {
            if (_data[i] == byteValue)
                return i;

        }

        return -1;

    }

    /**
     * Gets the index where the given byte value was lastly found within this byte object.
     * <p>
     * If the byte was <b>not</b> found the method returns <code>-1</code>.
     * </p>
     * 
     * @param value
     *            the byte value to search for (0..255).
     * @param fromIndex
     *            the index from which the search for the pattern should be startet.
     * @return the index or <code>-1</code> if the byte was not found.
     */
    public int lastIndexOf(int value,
                           int fromIndex) {

        byte byteValue = assertByte(value);

        assertIndex(fromIndex);

        // The search includes fromIndex. fromIndex == length starts at the last byte, and an empty
        // instance yields -1 here, so the loop never runs.
        int effectiveIndex = fromIndex == _length ? _length - 1 : fromIndex;

        for (int i = effectiveIndex; i >= 0; i--) {
            if (_data[i] == byteValue)
                return i;

        }

        return -1;

    }

    /**
     * Loads the data from the specified XML element.
     * 
     * @param xmlElement
     *            the XML element containing the data.
     * @throws XmlLoadException
     *             if the element could not be loaded.
     * @throws RestrictionException
     *             if the restriction is violated.
     */
    @Override
    public void loadXml(Element xmlElement) throws XmlLoadException {

        // Restriction violations are passed on unchanged. That catch must stay before the general
        // one, which wraps everything else, such as NumberFormatException, in XmlLoadException.
        try {
            assign(xmlElement.getTextContent());
        } catch (RestrictionException restrictionException) {
            throw restrictionException;
        } catch (Exception exception) {
            throw new XmlLoadException(this,
                                       exception);
        }

    }

    /**
     * Combines this object instance with the given bytes in an OR conjunction.
     * 
     * @param right
     *            the right-hand byte array object.
     * @return this instance containing the combined bytes.
     * @throws IllegalArgumentException
     *             if the specified byte buffer has a different length.
     */
    public Bytes or(Bytes right) {

        if (_length != right.getLength())
            throw new IllegalArgumentException("different length");

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length),
                               new BytesRestriction.Insert(0,
                                                           ((Bytes) clone()).or(right),
                                                           0,
                                                           _length));

        for (int i = 0; i < _length; i++)
            _data[i] |= right._data[i];

        return this;

    }

    /**
     * Removes the byte at the specified position.
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param index
     *            index of the byte to remove.
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or equal to or larger than this instance's length.
     */
    public Bytes remove(int index) {

        if (index < 0 || index >= _length)
            throw new IndexOutOfBoundsException();

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(index,
                                                           1));

        System.arraycopy(_data,
                         index + 1,
                         _data,
                         index,
                         _length - index - 1);

        _length--;

        return this;

    }

    /**
     * Removes the specified range from the buffer step.<br>
     * All subsequent data is moved.
     * <p>
     * If the range does not fit in the buffer (asserting always against the actual length of the buffer step), the
     * method throws an {@link IndexOutOfBoundsException}.
     * </p>
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param index
     *            the start index of the range to remove.
     * @param length
     *            length of the range to remove (a negative value results in removing all bytes including and
     *            subsequently to {@code index}).
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if the specified range does not fit in the buffer step.
     */
    public Bytes remove(int index,
                        int length) {

        // Assert range parameter
        int realLength = assertRange(index,
                                     length);

        // The restriction sees the resolved length, so a negative request is reported as the
        // actual count from index to the end.
        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(index,
                                                           realLength));

        // A zero-length removal is still shown to the restriction but moves nothing.
        if (realLength > 0) {
            System.arraycopy(_data,
                             index + realLength,
                             _data,
                             index,
                             _length - index - realLength);
            _length -= realLength;
        }

        return this;

    }

    /**
     * Saves the data to the specified XML element.
     * 
     * @param parent
     *            the parent XML element to save to.
     * @return the created XML element containing the data.
     * @throws XmlSaveException
     *             if the element could not be saved.
     */
    @Override
    public Element saveXml(Element parent) throws XmlSaveException {

        return saveXml(parent,
                       Xml.ElementName.getNamespaceUri(),
                       Xml.ElementName.getPrefix(),
                       null);

    }

    /**
     * Saves the data to the specified XML element.
     * 
     * @param parent
     *            the parent XML element to save to.
     * @param localName
     *            local name of the element.
     * @return the created XML element containing the data.
     * @throws XmlSaveException
     *             if the element could not be saved.
     */
    @Override
    public Element saveXml(Element parent,
                           String localName) throws XmlSaveException {

        return saveXml(parent,
                       Xml.ElementName.getNamespaceUri(),
                       Xml.ElementName.getPrefix(),
                       localName);

    }

    /**
     * Saves the data to the specified XML element.
     * 
     * @param parent
     *            the parent XML element to save to.
     * @param namespaceUri
     *            namespace URI to use.
     * @param prefix
     *            qualified name or prefix to use.
     * @param localName
     *            local name of the element or <code>null</code> to take the default local name.
     * @return the created XML element containing the data.
     * @throws XmlSaveException
     *             if the element could not be saved.
     */
    @Override
    public Element saveXml(Element parent,
                           String namespaceUri,
                           String prefix,
                           String localName) throws XmlSaveException {

        try {
            XmlElementName xmlElementName = Xml.ElementName;

            Element current = Util.Dom.createElementNs(parent,
                                                       namespaceUri,
                                                       prefix,
                                                       localName,
                                                       xmlElementName);

            // The text uses the same formatting as toString(); loadXml reads text back through the
            // hex parser.
            current.setTextContent(internalToString());

            parent.appendChild(current);

            return current;

        } catch (Exception exception) {
            throw new XmlSaveException(this,
                                       exception);
        }

    }

    /**
     * Replaces content of the current buffer step, rewriting the data at the given index and length.<br>
     * The current length of the data is not changed.
     * <p>
     * If the method is called using a null operand, or a data buffer step with a length of 0, it returns immediately
     * without performing any actions.
     * </p>
     * 
     * @param index
     *            index in the current data array where the new data should be placed.
     * @param operand
     *            the operand to place.
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if the replacing data does not completely fit the current bytes of the buffer step.
     */
    public Bytes set(int index,
                     Bytes operand) {

        if (operand == null || operand._length == 0)
            return this;

        // set never grows the content; the whole operand must fit inside the current length.
        assertRange(index,
                    operand._length);

        return internalSet(index,
                           operand,
                           0,
                           operand._length);

    }

    /**
     * Replaces content of the current buffer step with a range of the specified other bytes.<br>
     * The current length of the data is not changed.
     * 
     * @param index
     *            index in the current data array where the new data should be placed.
     * @param operand
     *            the operand to place.
     * @param operandIndex
     *            index of the first byte of the value that should be set.
     * @param operandLength
     *            number of bytes of the value that should be set (negative values result in setting all bytes from
     *            {@code operandIndex}).
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if the replacing data does not completely fit the current bytes of the buffer step.
     */
    public Bytes set(int index,
                     Bytes operand,
                     int operandIndex,
                     int operandLength) {

        if (operand == null)
            return this;

        int effectiveOperandLength = operand.assertRange(operandIndex,
                                                         operandLength);

        if (effectiveOperandLength == 0)
            return this;

        assertRange(index,
                    effectiveOperandLength);

        return internalSet(index,
                           operand,
                           operandIndex,
                           effectiveOperandLength);

    }

    /**
     * Replaces a single byte at the specified index with the specified new value.
     * 
     * If the index is larger or equal to the current length of the buffer step, an {@link IndexOutOfBoundsException} is
     * thrown.
     * 
     * @param index
     *            index where to set the new value. Must be >= 0 and < getLenght();
     * @param value
     *            byte value to set (0..255).
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if the index exceeds the current length of the buffer step.
     */
    public Bytes set(int index,
                     int value) {

        // set(int, int) writes one byte, while set(int, int, int) fills a range: set(2, 3, 0)
        // clears bytes 2..4.
        if (index >= _length)
            throw new IndexOutOfBoundsException();

        byte byteValue = assertByte(value);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(index,
                                                           1),
                               new BytesRestriction.Insert(index,
                                                           1,
                                                           value));

        _data[index] = byteValue;

        return this;

    }

    /**
     * Sets a number of bytes with the specified value of the range defined by index and length.
     * <p>
     * The whole range must be contained in the actual length of the buffer.
     * </p>
     * 
     * @param index
     *            the index where the value should be set.
     * @param length
     *            the length of the range (a negative value results in setting all bytes from {@code index}).
     * @param value
     *            the value to fill (0..255).
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if the specified range lies out of the length.
     */
    public Bytes set(int index,
                     int length,
                     int value) {

        // A negative length fills from index to the end, which zeroFill relies on.
        int realLength = assertRange(index,
                                     length);

        byte byteValue = assertByte(value);

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(index,
                                                           realLength),
                               new BytesRestriction.Insert(index,
                                                           realLength,
                                                           value));

        Arrays.fill(_data,
                    index,
                    index + realLength,
                    byteValue);

        return this;

    }

    /**
     * Replaces content at the specified index with the content of {@code operand}.<br>
     * The current length of the data is not changed.
     * 
     * @param index
     *            index in this instance where to set the content.
     * @param operand
     *            the new byte value.
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if the replacing data does not completely fit the current bytes of the buffer step or {@code index}
     *             is negative.
     */
    public Bytes set(int index,
                     Range operand) {

        if (operand == null)
            return this;

        int operandLength = operand.getCurrentLength();

        if (operandLength == 0)
            return this;

        assertRange(index,
                    operandLength);

        return internalSet(index,
                           operand._container,
                           operand._index,
                           operandLength);

    }

    /**
     * Sets the value of a specified bit.
     * <p>
     * For performance reasons, this method does <b>not</b> check the passed index. A caller must ensure that {@code
     * 0 <= bitIndex < getLength() * 8}.
     * 
     * @param index
     *            bit index.
     * @param bigEndian
     *            if {@code true} then {@code index} specifies the position starting form the most significant bit,
     *            otherwise it specifies the position staring from the least significant bit.
     * @param bitValue
     *            the bit value to set.
     * @return this instance to allow command cascading.
     */
    public Bytes setBit(int index,
                        boolean bigEndian,
                        boolean bitValue) {

        // Uses the same bit numbering as getBit. The new byte is written through set(int, int), so
        // a restriction sees a one-byte replacement.
        int _index = (bigEndian ? index : 8 * _length - index - 1) >>> 3;

        int b0 = get(_index);

        int _bit = (bigEndian ? index : 8 * _length - index - 1) & 7;

        if (bitValue) {
            int bitMask = 0x80 >>> _bit;
            b0 |= bitMask;
        } else {
            // For bit 2 the clearing mask is 0x20 ^ 0xFF = 0xDF.
            int bitMask = (0x80 >>> _bit) ^ 0xFF;
            b0 &= bitMask;
        }

        return set(_index,
                   b0);

    }

    /**
     * Sets the internal byte array.<br>
     * If <code>null</code> is specified, then this instance will be reset to 0 length.
     * 
     * @param value
     *            a new internal byte array.<br>
     *            If <code>null</code> this instance will be reset to 0 length.
     * @return this instance to allow command cascading.
     */
    public Bytes setInternalBuffer(byte[] value) {

        // The array is adopted without copying, so the caller keeps a live alias to the content.
        if (value == null) {

            if (_restriction != null)
                _restriction.check(this,
                                   new BytesRestriction.Delete(0,
                                                               _length));
            _length = 0;

        } else {

            if (_restriction != null) {

                _restriction.checkInternalAccess();

                _restriction.check(this,
                                   new BytesRestriction.Delete(0,
                                                               _length),
                                   new BytesRestriction.Insert(0,
                                                               new Bytes(value),
                                                               0,
                                                               value.length));
            }

            // The restriction sees the new array wrapped in a Bytes that shares it. Capacity
            // becomes value.length.
            _data = value;
            _length = value.length;

        }

        return this;

    }

    /**
     * Sets the internal byte array.<br>
     * This instance will be set to the specified length.<br>
     * If <code>null</code> is specified, then this instance will be reset to 0 length.
     * 
     * @param value
     *            a new internal byte array.<br>
     *            If <code>null</code> this instance will be reset to 0 length.
     * @param length
     *            number of bytes to use (a negative value results in using the whole array).
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the specified length is larger than the array length (or positive for a <code>null</code>
     *             array).
     */
    public Bytes setInternalBuffer(byte[] value,
                                   int length) {

        if (value == null) {

            // A null array accepts only zero or negative lengths.
            if (length > 0)
                throw new IllegalArgumentException("specified length out of range");

            if (_restriction != null)
                _restriction.check(this,
                                   new BytesRestriction.Delete(0,
                                                               _length));

            _length = 0;

        } else {

            if (length > value.length)
                throw new IllegalArgumentException("specified length out of range");

            // A negative length uses the whole array. With a smaller length, the array bytes
            // beyond it become unused capacity.
            int realLength = length < 0 ? value.length : length;

            // check restriction
            if (_restriction != null) {

                _restriction.checkInternalAccess();

                _restriction.check(this,
                                   new BytesRestriction.Delete(0,
                                                               _length),
                                   new BytesRestriction.Insert(0,
                                                               new Bytes(value),
                                                               0,
                                                               realLength));

            }

            _length = realLength;
            _data = value;

        }

        return this;

    }

    /**
     * Expands (filled with 00) or reduces the current buffer step to the specified Length.
     * <p>
     * Note: If the buffer step is reduced, capacity will be kept.
     * </p>
     * 
     * @param length
     *            the new length of this instance.
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the specified length is negative.
     */
    public Bytes setLength(int length) {

        return setLength(length,
                         0);

    }

    /**
     * Expands or reduces the current buffer step to the specified length.
     * <p>
     * If necessary, the buffer of the step will be expanded to the desired length (filled with the specified
     * value).<br>
     * If the current buffer step is larger than the specified desired length, it is shortened.
     * </p>
     * <p>
     * Note: If the buffer step is reduced, capacity will be kept.
     * </p>
     * 
     * @param length
     *            the new length of this instance.
     * @param value
     *            the filling byte value.
     * @return this instance to allow command cascading.
     * @throws IllegalArgumentException
     *             if the specified length is negative.
     */
    public Bytes setLength(int length,
                           int value) {

        if (length < 0)
            throw new IllegalArgumentException("length must not be negative");

        // Growing fills the new bytes explicitly because the array may still hold earlier values
        // above the old length, left there by removals or truncation. Shrinking only lowers the
        // length, so the dropped bytes stay in the array as capacity.
        if (_length < length) {

            // expand buffer step
            if (_restriction != null)
                _restriction.check(this,
                                   new BytesRestriction.Insert(_length,
                                                               length - _length,
                                                               value));
            byte byteValue = assertByte(value);
            ensureCapacity(length);
            Arrays.fill(_data,
                        _length,
                        length,
                        byteValue);

        } else {

            // shorten buffer step
            if (_restriction != null)
                _restriction.check(this,
                                   new BytesRestriction.Delete(length,
                                                               _length - length));
        }

        _length = length;

        return this;

    }

    /**
     * Sets an byte array of the specified number of bytes from the given long value starting the index.
     * 
     * @param index
     *            byte index of the long value.
     * @param value
     *            the long value to set.
     * @param length
     *            number of bytes to include (0..8).
     * @return this instance to allow command cascading ({@code this}).
     * @throws IllegalArgumentException
     *             if the specified length is < 0 or > 8.
     * @throws IndexOutOfBoundsException
     *             if <code>index + length</code> is larger than the buffer length.
     */
    public Bytes setLong(int index,
                         long value,
                         int length) {

        if (length < 0 || length > 8)
            throw new IllegalArgumentException("length out of range");

        assertRange(index,
                    length);

        // The restriction is shown the same bytes, built by new Bytes(value, length).
        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(index,
                                                           length),
                               new BytesRestriction.Insert(index,
                                                           new Bytes(value,
                                                                     length),
                                                           0,
                                                           length));

        // Writes the low length bytes of value big-endian: 0x0102030405 with length 2 writes 04
        // 05.
        for (int i = length - 1; i >= 0; i--) {

            _data[index + i] = (byte) value;
            value >>>= 8;

        }

        return this;

    }

    /**
     * Sets the {@link BytesRestriction}.<br>
     * Restrictions affect the operations if being set.
     * 
     * @param value
     *            {@link BytesRestriction} to set.
     * @return this instance to allow command cascading.
     */
    public Bytes setRestriction(BytesRestriction value) {

        // checkFinal on the current restriction runs before anything changes. The new restriction
        // then checks the current content before it is installed, and if either step throws, the
        // old restriction remains.
        if (_restriction != null)
            _restriction.checkFinal();

        if (value != null)
            value.check(this);

        _restriction = value;

        return this;

    }

    /**
     * Swaps the byte order ascending with descending byte order.<br>
     *
     * @return this instance to allow command cascading.
     */
    public Bytes swapByteOrder() {

        // The preview follows the scheme used by and(): computed on an unrestricted clone before
        // this instance changes.
        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length),
                               new BytesRestriction.Insert(0,
                                                           ((Bytes) clone()).swapByteOrder(),
                                                           0,
                                                           _length));

        // Stops at half the length, so with an odd length the middle byte stays: 01 02 03 becomes
        // 03 02 01.
        for (int i = 0, j = _length - 1; i < _length / 2; i++, j--) {
            byte b = _data[i];
            _data[i] = _data[j];
            _data[j] = b;
        }

        return this;

    }

    /**
     * Swaps the higher and lower nibbles of all bytes.<br>
     * E.g. transforms {@code #2F34} into {@code #F243}.
     * 
     * @return this instance to allow command cascading.
     */
    public Bytes swapNibbles() {

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length),
                               new BytesRestriction.Insert(0,
                                                           ((Bytes) clone()).swapNibbles(),
                                                           0,
                                                           _length));

        for (int i = 0; i < _length; i++) {
            // The right shift sign-extends a negative byte, and the 0x0F mask removes that. 0x2F
            // gives 0xF2, 0xA5 gives 0x5A.
            int a = (_data[i] >> 4) & 0x0F;
            int b = (_data[i] << 4) & 0xF0;

            _data[i] = (byte) (a | b);

        }

        return this;

    }

    /**
     * Save method to get the object as a BigInteger.
     * 
     * @param signExtended
     *            <code>true</code> to interpret the bytes as a two's complement value, <code>false</code> to interpret
     *            them as an unsigned magnitude.
     * 
     * @return the BigInteger representation.
     */
    public BigInteger toBigInteger(boolean signExtended) {

        byte[] _data;
        
        // Works on an exact-length copy; the local name hides the field.
        _data = toByteArray(true);
        
        // BigInteger rejects a zero-length array, so the empty case comes first. Signed, FF gives
        // -1; unsigned, FF gives 255.
        if (_data.length == 0)
            return BigInteger.valueOf(0);
        else if (signExtended)
            return new BigInteger(_data);
        else
            return new BigInteger(1,
                                  _data);

    }

    /**
     * Gets a copy of the whole stored data.
     * 
     * @return the internal byte array, never <code>null</code>.
     */
    public byte[] toByteArray() {

        // A new array of exactly the current length, independent of this instance.
        byte[] b = new byte[_length];

        System.arraycopy(_data,
                         0,
                         b,
                         0,
                         _length);

        return b;

    }

    /**
     * Gets a copy of the whole stored data.
     * 
     * @param signed
     *            ignored.
     * @return a copy of the data with the exact current length.
     */
    public byte[] toByteArray(boolean signed) {

        return toByteArray();

    }

    /**
     * Gets this instance as the same {@link Bytes} object.<br>
     * This method is for implementation of the {@link IBytesSerializable} interface.
     * 
     * @return this instance.
     */
    @Override
    public Bytes toBytes() {
        // Returns this instance itself, so changes through the result affect it.
        return this;
    }

    /**
     * Gets the last 4 bytes of this byte buffer, respectively all bytes if length is lower then 4 bytes, as integer
     * value.
     * 
     * @return integer value.
     */
    public int toInt() {

        // Only the last four bytes count: 01 02 03 04 05 gives 0x02030405. Four bytes with a top
        // byte of 0x80 or more give a negative value, and an empty instance gives 0.
        int bytesLimit = Math.min(_length,
                                  4);

        int value = 0;

        for (int i = 0; i < bytesLimit; i++) {
            value <<= 8;
            value |= get(_length - bytesLimit + i);
        }

        return value;

    }

    /**
     * Gets the last 8 bytes of this byte buffer, respectively all bytes if length is lower then 8 bytes, as long
     * value.
     * 
     * @return long value.
     */
    public long toLong() {

        // Only the last eight bytes count, with the same sign and empty rules as toInt.
        int bytesLimit = Math.min(_length,
                                  8);

        long value = 0;

        for (int i = 0; i < bytesLimit; i++) {
            value <<= 8;
            value |= get(_length - bytesLimit + i);
        }

        return value;

    }

    /**
     * @return an array of values as byte shorts.<br>
     *         Every byte is copied to a short word, representing an unsigned valued between 00 and ff (hex).
     */
    public short[] toShortArray() {

        short[] short_arr = new short[_length];

        for (int i = 0; i < _length; i++) {

            short_arr[i] = (short) (_data[i] & 0xFF);

        }

        return short_arr;

    }

    /**
     * Converts the object into a JAVA constructor expression creating an equal instance.
     * 
     * @param context
     *            the generation context.
     * @return the constructor expression, importing all required classes through the passed source code generation
     *         context.
     */
    public String toSourceCode(ICodeGenerationContext context) {

        // First gets the class name adding the import
        String className = context.addImport(getClass());

        // and construct the resulting string
        StringBuffer sb = new StringBuffer();
        sb.append("new ").append(className).append("(");

        // Up to 32 bytes become a single string literal. Longer content is split into 32-byte
        // lines, with the formatter set to start each line with the indent and a quote and to join
        // lines with a closing quote and a plus. The generated expression relies on new
        // Bytes(String) accepting the formatter's output.
        if (getLength() <= 32) {
            sb.append("\"").append(toString(false));
        } else {
            sb.append("\r\n");

            int maxBytesPerLine = 32;

            BasicBytesFormatter bbf = new BasicBytesFormatter();
            bbf.setBytesPerLine(maxBytesPerLine);
            bbf.setLineIndent(context.getIndent(1) + "\"");
            bbf.setLineSeparator("\" +\r\n");
            sb.append(toString(bbf));
        }

        // Closes the last literal and the constructor call.
        sb.append("\")");

        return sb.toString();

    }

    /**
     * Converts the byte data to a string returned.
     */
    @Override
    public String toString() {

        return internalToString();

    }

    /**
     * Converts the byte data to a string.
     * 
     * @param aid
     *            ignored; the result is the same as {@link #toString()}.
     * @return string with the hex content.
     */
    public String toString(boolean aid) {

        return internalToString();
        
    }
    
    /**
     * Gets this object's bytes as formatted string.<br>
     * This method uses the formatter object implementing the {@link IBytesFormatter} interface to format the bytes.
     * 
     * @param formatter
     *            the formatter to use.
     * @return this instance as formatted string.
     */
    public String toString(IBytesFormatter formatter) {

        return formatter.format(this);

    }

    /**
     * Convert this {@link Bytes} instance into a string using the given charset encoding.
     * 
     * @param charsetName
     *            Name of the charset encoding of the bytes.
     * 
     * @return Output text.
     */
    public String toString(String charsetName) {
        try {

            // Decodes exactly the current length. An unknown charset name becomes
            // IllegalArgumentException and any other failure is wrapped in InvalidDataException,
            // so the specific catch must stay first.
            return new String(toByteArray(true),
                              charsetName);

        } catch (UnsupportedEncodingException cuex) {
            throw new IllegalArgumentException(cuex.getMessage());
        } catch (Exception exception) {
            throw new InvalidDataException(exception);
        }
    }
   
    /**
     * Removes the leading bytes with the specified value.
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param value
     *            the value to remove (0..255).
     * @return this instance to allow command cascading.
     */
    public Bytes trimLeft(int value) {

        int remove;
        int i;

        // assertByte only validates here. The comparison uses the unsigned int from get(), so
        // value 0xFF matches a stored -1.
        assertByte(value);

        for (i = 0; i < _length && get(i) == value;)
            i++;

        remove = i;

        // When nothing matches, remove(0, 0) still reaches the restriction.
        return remove(0,
                      remove);

    }

    /**
     * Removes the trailing bytes with the specified value.
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @param value
     *            the value to remove (0..255).
     * @return this instance to allow command cascading.
     */
    public Bytes trimRight(int value) {

        int i;

        assertByte(value);

        // If every byte matches, i ends at -1 and truncate(0, 0) empties the instance.
        for (i = _length - 1; i >= 0 && get(i) == value;)
            i--;

        return truncate(0,
                        i + 1);

    }

    /**
     * Truncates this instance according to the specified range.<br>
     * Capacity will be kept.
     * 
     * @param index
     *            starting index of the part of this object to keep.
     * @param length
     *            length of the part to keep (a negative value keeps all bytes from {@code index}).
     * @return this instance to allow command cascading.
     * @throws IndexOutOfBoundsException
     *             if {@code index} is negative or larger than this instance's length or {@code index + length}
     *             exceeds this instance's length.
     */
    public Bytes truncate(int index,
                          int length) {

        int realLength = assertRange(index,
                                     length);

        // The restriction sees two deletions: the prefix before index and the suffix after the
        // kept part, either of which may be zero long. For length 10, truncate(2, 5) deletes 0..1
        // and 7..9.
        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           index),
                               new BytesRestriction.Delete(index + realLength,
                                                           _length - index - realLength));

        // The kept part is moved to the front; with index 0 it already is there.
        if (index > 0)
            System.arraycopy(_data,
                             index,
                             _data,
                             0,
                             realLength);

        _length = realLength;

        return this;

    }

    /**
     * Combines this object instance with the given bytes in a XOR conjunction.
     * 
     * @param right
     *            the right-hand byte array object.
     * @return this instance containing the combined bytes.
     * @throws IllegalArgumentException
     *             if the specified byte buffer has a different length.
     */
    public Bytes xor(Bytes right) {

        if (_length != right.getLength())
            throw new IllegalArgumentException("different length");

        if (_restriction != null)
            _restriction.check(this,
                               new BytesRestriction.Delete(0,
                                                           _length),
                               new BytesRestriction.Insert(0,
                                                           ((Bytes) clone()).xor(right),
                                                           0,
                                                           _length));

        for (int i = 0; i < _length; i++)
            _data[i] ^= right._data[i];

        return this;

    }

    /**
     * Overwrites all byte values with 0.
     * <p>
     * Note: Capacity will be kept.
     * </p>
     * 
     * @return this instance to allow command cascading.
     */
    public Bytes zeroFill() {

        // Every exception is swallowed, so an instance whose restriction rejects the write stays
        // unchanged without notice. The negative length covers the whole current content; capacity
        // beyond it is not cleared.
        try {
            set(0,
                -1,
                0);
        } catch (Exception ignore) {
            // ignore exceptions in case of FINAL restriction or unmodifiable
            // restriction
        }

        return this;
    }

    /**
     * Helper call to concatenate two byte arrays.
     * 
     * @param data1
     *            the first byte array.
     * @param data2
     *            the byte array appended to the first one.
     * @return byte[] The combined data.
     * @throws IOException
     *             if writing to the stream fails.
     */
    public static byte[] combineByteArrays(byte[] data1,
                                           byte[] data2) throws IOException {

        // Get steam class.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Write data to stream and fetch byte array data.
        output.write(data1);
        output.write(data2);

        // The result holds data1.length + data2.length bytes, data1 first; a null array makes
        // write throw NullPointerException.
        return output.toByteArray();
    }

}
