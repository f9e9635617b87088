package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

/**
 * Implementation of the tag format according to <b>ISO 8825-1</b>.
 */
public class BerTag implements ITag {
    /** Defines tag class constants. */
    public static abstract class TagClass {
        /** Tag class 'Universal'. */
        public static final int Universal = 0;

        /** Tag class 'Application'. */
        public static final int Application = 1;

        /** Tag class 'Context-specific'. */
        public static final int ContextSpecific = 2;

        /** Tag class 'Private'. */
        public static final int Private = 3;
    }

    /** Maximum value for the tag class. */
    private static final int _maxClazz = 3;

    /** Maximum value for the tag number. */
    private static final int _maxNumber = 0xFFFFFFF;

    /**
     * Verifies the specified tag class.
     * 
     * @param clazz the class to verify
     * @exception IllegalArgumentException if the class is not valid
     */
    private static void assertClazz(int clazz) {
        // The class fills the two top bits of the first tag byte, hence 0 to 3.
        if ((clazz < TagClass.Universal) || (clazz > _maxClazz)) {
            throw new IllegalArgumentException("Tag class out of range");
        }
    }

    /**
     * Verifies the specified tag number.
     * 
     * @param number the number to verify
     * @exception IllegalArgumentException if the number is not valid
     */
    private static void assertNumber(int number) {
        // 0xFFFFFFF is 28 bits, which is four 7-bit groups: the most that the five-byte form
        // written by intoBytes() can carry.
        if ((number < 0) || (number > _maxNumber)) {
            throw new IllegalArgumentException("Tag number out of range");
        }
    }

    /** Clazz of the tag. */
    private int _clazz;

    /** Number of the tag. */
    private int _number;

    /** Flag whether the tag is constructed. */
    private boolean _constructed;

    /** Minimum length of the tag, in bytes. */
    private int _minLength;

    /** The codec for calculating the length. */
    private ILengthCodec _lengthCodec = BerLengthCodec.getInstance();

    /**
     * Constructor; see clear().
     */
    public BerTag() {
        // Yields tag number 0, universal class, primitive, with no minimum length.
        clear();
    }

    /**
     * Constructor.
     * 
     * @param source instance for initialisation
     */
    public BerTag(BerTag source) {
        set(source);
    }

    /**
     * Constructor.
     * 
     * @param bytes the byte representation of this instance
     * @exception IllegalArgumentException if the bytes could not be parsed
     */
    public BerTag(Bytes bytes) {
        // The whole byte sequence must hold exactly one tag.
        from(bytes);
    }

    /**
     * Constructor.
     * 
     * @param bytes the byte representation of this instance
     * @param index the index entry points to the element containing the current
     *            offset and the next offset after successful execution
     * @exception IllegalArgumentException if the bytes could not be parsed
     */
    public BerTag(Bytes bytes, int[] index) {
        // index[0] is updated only after parsing succeeds.
        int offset = from(bytes, index[0]);
        index[0] = offset;
    }

    /**
     * Constructor.
     * 
     * @param clazz clazz of the tag
     * @param number number of the tag
     * @param constructed flag for constructed tag values
     */
    public BerTag(int number, int clazz, boolean constructed) {
        set(number, clazz, constructed);
    }

    /**
     * Constructor.
     * 
     * @param clazz clazz of the tag
     * @param number number of the tag
     * @param constructed flag for constructed tag values
     * @param length the byte length when presented in a byte representation
     */
    public BerTag(int number, int clazz, boolean constructed, int length) {
        set(number, clazz, constructed);
        // getSize() never returns less than this, so a small number can be written in the
        // multi-byte form.
        _minLength = length;
    }

    /**
     * Constructor.
     * 
     * @param hexValue the hexadecimal representation; may contain blanks
     * @exception IllegalArgumentException if the bytes could not be parsed
     */
    public BerTag(String hexValue) {
        from(hexValue);
    }

    /**
     * @see ITag#clear()
     */
    public ITag clear() {
        // _minLength and the length codec are left unchanged.
        _number = 0;
        _clazz = 0;
        _constructed = false;

        return this;
    }

    /**
     * @see ITag#clone()
     */
    public Object clone() {
        Object tag = null;

        try {
            // Shallow copy: the clone shares the length codec and keeps _minLength.
            tag = super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("internal error while cloning a Tag");
        }

        return tag;
    }

    /**
     * @see ITag#equals(Object)
     */
    public boolean equals(Object obj) {
        // Only number, class and constructed flag are compared, matching hashCode(). _minLength
        // and codec do not count, so the same tag written with different byte lengths compares
        // equal.
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BerTag)) {
            return false;
        }

        BerTag tag = (BerTag) obj;
        if (_number != tag._number) {
            return false;
        }

        if (_clazz != tag._clazz) {
            return false;
        }

        if (_constructed != tag._constructed) {
            return false;
        }

        return true;
    }

    /**
     * @see ITag#from(Bytes)
     */
    public ITag from(Bytes bytes) {
        BerTag tag = new BerTag();

        // parse into a temporary tag and check on surplus bytes
        int offset = 0;
        try {
            // Parsing into a temporary tag leaves this instance unchanged when the bytes are
            // invalid.
            offset = tag.from(bytes, 0);
        } catch (IndexOutOfBoundsException e) {
            // change the exception type
            throw new IllegalArgumentException("invalid byte representation");
        }

        // check whether there are bytes left; note that this implies that a
        // single tag is expected from 'bytes'
        if (offset != bytes.getLength()) {
            // Trailing bytes after the first tag are rejected rather than ignored.
            throw new IllegalArgumentException("surplus bytes");
        }

        // copy the tag element values to this instance
        set(tag);

        // keep the length of the byte representation as minimum length
        _minLength = bytes.getLength();

        return this;
    }

    /**
     * @see ITag#from(Bytes, int)
     */
    public int from(Bytes bytes, int index) {
        int offset = index;

        int firstByte = bytes.get(offset++);

        int number = 0;
        // First byte layout: bits 8-7 are the class, bit 6 is the constructed flag, and bits 5-1
        // are the number or the 0x1F marker for the multi-byte form.
        int clazz = (firstByte & 0xC0) >>> 6;
        boolean constructed = (firstByte & 0x20) == 0x20;

        // multiple bytes
        if ((firstByte & 0x1F) == 0x1F) {
            // the tag is restricted to a length of five bytes
            int index2;
            // Each following byte adds 7 bits, and bit 8 set means another byte follows. Example:
            // 9F 81 01 gives number (1 << 7) | 1 = 129.
            for (index2 = 0; index2 < 4; index2++) {
                int nextByte = bytes.get(offset++);
                number <<= 7;
                number |= nextByte & 0x7F;
                if ((nextByte & 0x80) == 0) {
                    break;
                }
            }
            // index2 reaches 4 only when all four following bytes had bit 8 set, which would need
            // a sixth byte.
            if (index2 >= 4) {
                throw new IllegalArgumentException("tag length larger than 5 not supported");
            }
        }
        // single byte
        else {
            // The single-byte form carries numbers 0 to 30.
            number = firstByte & 0x1F;
        }

        set(number, clazz, constructed);
        // Keeping the parsed byte length means padded forms such as 1F 80 05 are written back with
        // their padding.
        _minLength = (offset - index);

        return offset;
    }

    /**
     * @see ITag#from(String)
     */
    public ITag from(String hexValue) {
        ITag tag = from(new Bytes(hexValue));

        return tag;
    }

    /**
     * Obtains the tag class of this instance.
     * 
     * @return the tag class
     */
    public int getClazz() {
        return _clazz;
    }

    /**
     * @see ITag#getLengthCodec()
     */
    public ILengthCodec getLengthCodec() {
        return _lengthCodec;
    }

    /**
     * Obtains the tag number of this instance.
     * 
     * @return the tag number
     */
    public int getNumber() {
        return _number;
    }

    /**
     * @see ITag#getSize()
     */
    public int getSize() {
        // Thresholds follow the encoding: up to 30 fits in the first byte, and each further byte
        // adds 7 bits (128 = 2^7, 16384 = 2^14, 2097152 = 2^21). Example: 200 takes 3 bytes, 1F 81
        // 48.
        int size = 0;

        if (_number < 31) {
            size = 1;
        } else if (_number < 128) {
            size = 2;
        } else if (_number < 16384) {
            size = 3;
        } else if (_number < 2097152) {
            size = 4;
        } else {
            size = 5;
        }

        // take into account explicitly specified minimum length
        size = Math.max(_minLength, size);

        return size;
    }

    /**
     * @see ITag#hashCode()
     */
    public int hashCode() {
        int hash = 17;

        hash = 37 * hash + _number;
        hash = 37 * hash + _clazz;
        hash = 37 * hash + (_constructed ? 1 : 0);

        return hash;
    }

    /**
     * @see ITag#intoBytes(Bytes, int)
     */
    public int intoBytes(Bytes bytes, int index) {
        // This size includes any minimum length, so output may be longer than the number needs.
        int length = getSize();

        bytes.assertRange(index, length);
        int offset = index;

        // Maps class 0 to 3 onto the top two bits of the first byte.
        final int[] classes = { 0x00, 0x40, 0x80, 0xC0 };
        int firstByte = classes[_clazz];
        if (_constructed) {
            firstByte |= 0x20;
        }

        // The number goes into the first byte only when the size is 1. A forced longer size uses
        // the 0x1F marker even for numbers below 31.
        if (length == 1) {
            firstByte |= (_number);
        } else {
            firstByte |= 0x1F;
        }
        bytes.set(offset++, firstByte);

        if (length == 1) {
            return offset;
        }

        // write the first (length - 2) bytes
        for (int count = (length - 2); count > 0; count--) {
            // Higher 7-bit groups go first, each with bit 8 set as continuation. Groups beyond
            // what the number needs come out as 0x80 padding.
            bytes.set(offset++, 0x80 | (((_number >>> (count * 7)) & 0x7F)));
        }

        // write the last byte
        bytes.set(offset++, _number & 0x7F);

        return offset;
    }

    /**
     * @see ITag#isConstructed()
     */
    public boolean isConstructed() {
        return _constructed;
    }

    /**
     * Set this instance.
     * 
     * @param source instance for initialisation
     * @return this instance, allows daisy chaining
     */
    public BerTag set(BerTag source) {
        // Only number, class and flag are copied. _minLength and the length codec of the source
        // are not carried over.
        _number = source._number;
        _clazz = source._clazz;
        _constructed = source._constructed;

        return this;
    }

    /**
     * Sets this instance.
     * 
     * @param number the tag number
     * @param clazz the tag class
     * @param constructed the <code>constructed</code> indicator
     * @return this instance, allows daisy chaining
     */
    public BerTag set(int number, int clazz, boolean constructed) {
        // Both values are checked before any field changes, so a rejected call leaves the instance
        // unchanged.
        assertNumber(number);
        assertClazz(clazz);

        _number = number;
        _clazz = clazz;
        _constructed = constructed;

        return this;
    }

    /**
     * Sets the tag class of this instance.
     * 
     * @param clazz the class
     * @return this instance, allows daisy chaining
     */
    public BerTag setClazz(int clazz) {
        assertClazz(clazz);
        _clazz = clazz;

        return this;
    }

    /**
     * Sets the {@code constructed} flag to the specified value.
     * 
     * @param constructed the flag to set
     * @return the tag itself, allows for method chaining
     */
    public BerTag setConstructed(boolean constructed) {
        _constructed = constructed;

        return this;
    }

    /**
     * @see ITag#setLengthCodec(ILengthCodec)
     */
    public ITag setLengthCodec(ILengthCodec lengthCodec) {
        Util.assertParameter(lengthCodec);
        _lengthCodec = lengthCodec;

        return this;
    }

    /**
     * Sets the tag number of this instance.
     * 
     * @param number the number
     * @return this instance, allows daisy chaining
     */
    public BerTag setNumber(int number) {
        assertNumber(number);
        _number = number;

        return this;
    }

    /**
     * @see ITag#toBytes()
     */
    public Bytes toBytes() {
        Bytes bytes = new Bytes(getSize());

        intoBytes(bytes, 0);

        return bytes;
    }

    /**
     * Generates the source code creating this tag.
     * 
     * @param context the code generation context
     * @return the source code
     */
    public String toSourceCode(ICodeGenerationContext context) {
        // Produces an expression that rebuilds the tag from its hex form, for example new
        // BerTag("9F 81 01").
        String className = context.addImport(this.getClass());

        StringBuffer sb = new StringBuffer();
        sb.append("new "). //
                append(className). //
                append("(\"").append(toString()).append("\")");

        return sb.toString();
    }

    /**
     * @see ITag#toString()
     */
    public String toString() {
        // The hex text includes any padding forced by _minLength, so it parses back to the same
        // byte length.
        return toBytes().toString();
    }

    /**
     * @see ITag#verifyTag(Bytes, int)
     */
    public int verifyTag(Bytes bytes, int index) {
        // Checks whether the bytes at index hold this tag, without changing this instance. On a
        // match it returns the offset after the tag.
        try {
            int offset = index;

            int firstByte = bytes.get(offset++);

            int number = 0;
            int clazz = (firstByte & 0xC0) >>> 6;
            if (_clazz == clazz) {
                boolean constructed = (firstByte & 0x20) == 0x20;
                if (_constructed == constructed) {
                    // multiple bytes
                    if ((firstByte & 0x1F) == 0x1F) {
                        int index2;
                        for (index2 = 0; index2 < 4; index2++) {
                            int nextByte = bytes.get(offset++);
                            number <<= 7;
                            number |= nextByte & 0x7F;
                            if ((nextByte & 0x80) == 0) {
                                break;
                            }
                        }
                        if (index2 >= 4) {
                            throw new IllegalArgumentException("tag length larger than 5 not supported");
                        }
                    }
                    // single byte
                    else {
                        number = firstByte & 0x1F;
                    }

                    if (_number == number) {
                        return offset;
                    }
                }
            }
        } catch (Exception e) {
        }

        // A mismatch, truncated input and an over-long tag all end here, because any exception
        // above is swallowed.
        throw new InvalidDataException("tag '" + toString() + "' not found");
    }
}
