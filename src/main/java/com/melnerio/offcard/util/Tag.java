package com.melnerio.offcard.util;

/**
 * Represents a DER (ASN.1) tag.
 * 
 * A tag contains the following information.
 * 
 * <b>Constructed</b> indicates whether the ASN.1 object is a 
 * compound object (a sequence, set or other collection of ASN.1 
 * objects), or an object that contains only one data type. This bit
 * is typically set for SEQUENCES, SETS, and strings. If clear it
 * indicates a fundamental type, e.g., integer.
 * 
 * <b>Tag Class</b> restricts the application of the tag number to
 * a specific environment. This value is one of the TagClass values.
 * 
 * <b>Tag Number</b> is an integer that indicates the exact tag type.
 * 
 * This implementation supports a tag number up to 2^28-1 = 268435455. This
 * means that the tag byte length can't be greater than 5 (size field).
 * 
 */
public class Tag implements Cloneable {
	/**
	 * Defines the different Tag Clazzes.
	 *
	 */
	public static abstract class TagClass {

		/** Application Tag class. */
		public static final int Application = 1;

		/** ContextSpecific Tag class. */
		public static final int ContextSpecific = 2;
		
		/** Private Tag Class. */
		public static final int Private = 3;

		/** Universal Tag Class. */
		public static final int Universal = 0;
	}

	/**
	 * Two class bits allow values 0 to 3, matching TagClass.
	 */
	private static final int _maxClazz = 3;
	private static final int _maxNumber = 268435455; // 2^28 - 1, rule imposed by this implementation to keep size <= 5


	/**
	 * Asserts that the clazz number (first identifier octet, bit 8-7) is in 
	 * the range of 0 to 3.
	 * 
	 * @param clazz the clazz to check (Universal/Application/Context-Specific/Private)
	 *  
	 * @exception IllegalArgumentException if the tag clazz is out of range
	 */
	private static void assertClazz(int clazz) {
		if (clazz < 0 || clazz > _maxClazz) {
			throw new IllegalArgumentException("Tag class out of range");
		}
	}

	/**
	 * Asserts that the tag number is in the range of 0 to _maxNumber.
	 * 
	 * @param number the tag number to check
	 *  
	 * @exception IllegalArgumentException if the tag number is out of range
	 */
	private static void assertNumber(int number) {
		if (number < 0 || number > _maxNumber) {
			throw new IllegalArgumentException("Tag number out of range");
		}
	}

	
	private int _number;
	private int _clazz;
	private boolean _constructed;

	/**
	 * 
	 * Construct the default Tag.
	 */
	public Tag() {
		clear();
	}
	
	/**
	 * Constructs a Tag as a copy of the given bytes.
	 * 
	 * @param bytes a byte array which is used as a representation for a tag
	 * 
	 *  @exception IllegalArgumentException if the bytes do not represent a valid tag
	 */
	public Tag(Bytes bytes) {
		from(bytes);
	}
	
	/**
	 * Parses one Tag starting with the byte at the given index.
	 * 
	 * @param bytes a byte array containing a full encoded Tag 
	 * @param index a one-element array holding the index of the first byte of
	 * 		the encoded Tag; it is updated to the index just after the last Tag byte
	 * 
	 * @exception IllegalArgumentException if the bytes do not represent a valid tag
	 */
	public Tag(Bytes bytes, int[] index) {
		// index is assigned only after a successful parse, so it still points at the tag start
		// when an exception is thrown.
		index[0] = from(bytes, index[0]);
	}

	/**
	 * Constructs a Tag with given Number, Clazz and Constructed values.
	 * 
	 * @param number the tag number
	 * @param clazz the tag clazz which could be one of TagClass
	 * @param constructed true if the tag represents a constructed ASN.1 object
	 *  
	 * @exception IllegalArgumentException if the values are out of range ({@link TagClass}), e.g <0 or >MAX_TAGNUMBER
	 */
	public Tag(int number, int clazz, boolean constructed) {
		set(number, clazz, constructed);
	}
	
	/**
	 * Construct a new tag by parsing the original DER coding  
	 * of the tag.
	 * 
	 * @param hexString the DER coding of a tag
	 * 
	 * @exception IllegalArgumentException if the tag number is out of range
	 */	
	public Tag(String hexString) {
		from(hexString);
	}
	
	/** 
	 * Constructs a tag which is a copy of the given tag.
	 * 
	 * @param tag the tag to copy
	 */
	public Tag(Tag tag) {
		set(tag);
	}
	
	/**
	 * Clears the tag data by setting all fields to the default values.
	 * 
	 * @return the instance itself.
	 */
	public Tag clear() {
		// The default tag is universal, primitive, number 0, and encodes as the single byte 00.
		_number = 0;
		_clazz = TagClass.Universal;
		_constructed = false;
		
		return this;
	}


	/**
	 * Return a copy of the instance.
	 * 
	 * <p>All internal fields are copied.</p>
	 * 
	 * @return a copy of this instance
	 */
	public Object clone() {
		Object tag = null;
		try {
			// A shallow copy is a full copy here because all fields are primitives.
			tag = super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("internal error while cloning a Tag");
		}
		return tag;
	}
	
	/**
	 * Checks if two tags have the same content.
	 * 
	 * @param obj the object to check
	 * 
	 * @return true if the given object is a tag with the same content
	 * 		as this one otherwise false
	 * 
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (!(obj instanceof Tag)) {
			return false;
		}
		
		final Tag tag = (Tag) obj;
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
	 * Sets the content of the tag with the DER coding 
	 * represented by the given byte array
	 * 
	 * @param bytes a byte array which represents the value
	 *  
	 * @exception IllegalArgumentException if the bytes are not 
	 * 		valid DER encoded
	 * 
	 * @return the tag itself
	 */
	public Tag from(Bytes bytes) {
		// Parsing into a temporary tag leaves this tag unchanged when the bytes are invalid.
		Tag tag = new Tag();
		int offset = 0;
		try {
			offset = tag.from(bytes, 0);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("invalid byte representation");
		}
		// The bytes must hold exactly one tag, so the trailing 00 in 9F 36 00 is rejected.
		if (offset != bytes.getLength()) {
			throw new IllegalArgumentException("surplus bytes");
		}
		set(tag);
		return this;
	}
	
	/**
	 * Parses one Tag starting with the given byte at the given index.
	 * 
	 * @param bytes a byte array containing a full encoded Tag 
	 * @param index the index of first byte of encoded Tag 
	 * @return the index just after last Tag byte
	 * 
	 * @exception IllegalArgumentException if the bytes do not represent a valid tag
	 */
	public int from(Bytes bytes, int index) {
		// Unlike from(Bytes), this overload does not wrap an IndexOutOfBoundsException from
		// reading past the end, and it allows bytes after the tag.
		int offset = index;
		
		// read first byte
		int firstByte = bytes.get(offset++);

		/* number fields to be intialized */
		int number = 0;
		
		/* extract parameters */
		int clazz = (firstByte & 0xC0) >>> 6;
		boolean constructed = ((firstByte & 0x20) == 0x20);
		
		// When the low five bits are all set, the number follows in base-128 bytes, with bit 8 set
		// on all but the last. Example: 9F 36 gives class 2 (context-specific), primitive, number
		// 0x36 = 54.
		if ((firstByte & 0x1F) == 0x1F) {
			/* Read all other bytes if any */
			int i;
			// At most four bytes follow the first one. Four times seven bits is 28 bits, exactly
			// the _maxNumber range, so number cannot overflow an int. If the fourth byte still has
			// bit 8 set, i reaches 4 and the tag is rejected.
			for (i = 0; i < 4; i++) {
				int nextByte = bytes.get(offset++);
				
				number <<= 7;
				number |= nextByte & 0x7F;
				
				if ((nextByte & 0x80) == 0) {
					break;
				}
			}
			
			if (i >= 4) {
				throw new IllegalArgumentException("tag length larger than 5 not supported"); 
			}
		}
		else {
			/* Single byte tag */
			number = firstByte & 0x1F;
		}
		
		set(number, clazz, constructed);
		return offset;
	}

	/**
	 * Parses the hexadecimal string representation into 
	 * the tag fields
	 * 
	 * @param hexString the tag as a hex string
	 * 
	 * @exception IllegalArgumentException if the DER coding is not valid
	 * 
	 * @return the tag itself
	 */
	public Tag from(String hexString) {
		return from(new Bytes(hexString));
	}
	
	/**
	 * Gets the clazz of the tag.
	 * 
	 * @return the clazz which is one of the values defined in TagClass
	 * 
	 * @see com.melnerio.offcard.util.Tag.TagClass
	 */
	public int getClazz() {
		return _clazz;
	} 

	/**
	 * Gets the number of the Tag.
	 * 
	 * @return the tag number with a maximum of 2^28-1 (MAX_TAGNUMBER)
	 */
	public int getNumber() {
		return _number;
	}

	/**
	 * Get the size of the Tag on its DER coding 
	 * 
	 * @return a number between 1 and 5 (maximum accepted by this implementation)
	 */
	public int getSize() {
			// 31 itself needs two bytes, because 0x1F in the low five bits marks a multi-byte
			// number.
			if (_number < 31) {
				// size = 1 byte, value in 5 first bits of 1st byte
				return 1;
			}
			else if (_number < 128) {
				// size = 2 bytes, 1st: 5 first bits, 2nd: 7 bits of number, 8th is always 0
				// max value: 127
				return 2;
			}
			else if (_number < 16384) {
				// size = 3 bytes, 1st: 5 first bits, following bytes: 7 bits of number,
				// 8th bit set on all but the last byte
				// max value: 16383
				return 3;
			}
			else if (_number < 2097152) {
				// size = 4 bytes, 1st: 5 first bits, following bytes: 7 bits of number,
				// 8th bit set on all but the last byte
				// max value: 2097151 
				return 4;
			}
			// max value: 268435455
			return 5;
	}

	/**
	 * Returns the hash code of the instance.
	 * 
	 * @return the hash code of the tag.
	 */
	public int hashCode() {
		int hash = 17;
		// Combines the same three fields that equals compares, keeping hashCode consistent with
		// equals.
		hash = 37 * hash + _number;
		hash = 37 * hash + _clazz;
		hash = 37 * hash + (_constructed? 1 : 0);
		return hash;
	}

	/**
	 * Serializes the DER coding of the tag at the given index in the
	 * given byte buffer.
	 * 
	 * @param bytes the byte buffer which is modified
	 * 
	 * @param index the offset in the buffer where the coding should start
	 *  
	 * @throws IndexOutOfBoundsException if the buffer does not have enough capacity
	 * 
	 * @return the index of the byte after the last byte which was written
	 */
	public int intoBytes(Bytes bytes, int index) {
		int length = getSize();
		// The whole span is checked before the first write.
		bytes.assertRange(index, length);
		
		int offset = index;
		// Indexed by _clazz, which set and setClazz keep within 0 to 3. Each entry is the class
		// shifted into bits 8 and 7.
		int[] classes = { 0x00, 0x40, 0x80, 0xC0 };

		// build the first byte of Tag
		int firstByte = classes[_clazz];

		if (_constructed) {
			firstByte |= 0x20;
		}

		if (length == 1) {
			// Only numbers below 31 reach this branch, so they fit in the low five bits without
			// touching the class or constructed bits.
			firstByte |= _number;
		} else {
			firstByte |= 0x1F;
		}

		// fill first byte of multi bytes Tag with relevant values
		bytes.set(offset++, firstByte);

		// nothing more to do if only one byte
		if (length == 1) {
			return offset;
		}
		
		// set the 2nd to (length-1) bytes with: bit8=1 to indicate there is more to come
		// and bits 0-6 with 7 bits of _number starting with most significant bits
		// last byte doesn't have bit8 = 1
		for (int count = (length-2); count > 0; count--) {
			// Example: number 200, context-specific, primitive has size 3. This loop writes 0x80 |
			// 1 = 0x81, and the last byte is 200 & 0x7F = 0x48, giving 9F 81 48.
			bytes.set(offset++, 0x80 | ((_number >>> (count*7)) & 0x7F));
		}
		bytes.set(offset++, _number & 0x7F);
		
		return offset;
	}
	
	/**
	 * Gets the value of the constructed flag of the tag.
	 * 
	 * @return true if this tag describes a constructed ASN.1 object
	 * 		otherwise false
	 */
	public boolean isConstructed() {
		return _constructed;
	}

	/**
	 * Sets the tag with the given values.
	 * 
	 * @param number the tag number
	 * @param clazz the clazz value which is one of TagClass.*
	 * @param constructed true if the tag includes other tags
	 * 
	 * @exception IllegalArgumentException if the tag number or clazz are out of range
	 * 
	 * @return the instance itself
	 */
	public Tag set(int number, int clazz, boolean constructed) {
		// Both values are checked before any field changes, so an invalid argument leaves the tag
		// as it was.
		assertNumber(number);
		assertClazz(clazz);

		_number = number;
		_clazz = clazz;
		_constructed = constructed;

		return this;
	}

	/**
	 * Sets this tag object as a copy of the argument.
	 * 
	 * @param tag
	 * @return this object
	 */
	public Tag set(Tag tag) {
		// No checks are needed, because the source tag's fields were already validated when set.
		_number = tag._number;
		_clazz = tag._clazz;
		_constructed = tag._constructed;

		return this;
	}

	/**
	 * Sets the tag clazz for this tag object.
	 * 
	 * @param clazz is a TagClass value (Universal, Application, Context-specific, Private)
	 * 
	 * @exception IllegalArgumentException if the tag clazz is out of range
	 * 
	 * @return this object
	 */
	public Tag setClazz(int clazz) {
		assertClazz(clazz);

		_clazz = clazz;

		return this;
	}

	/**
	 * Sets the constructed flag of the tag.
	 * 
	 * <p>A value of true indicates, that this is a tag
	 * object which contains tags.
	 * 
	 * @param constructed true if this tag describes a constructed 
	 * 		ASN.1 object otherwise false
	 * 
	 * @return this object
	 */
	public Tag setConstructed(boolean constructed) {
		_constructed = constructed;

		return this;
	}

	/**
	 * Sets the tag number for this tag object.
	 * @param number the tag number
	 * 
	 * @exception IllegalArgumentException if the tag number is out of range
	 * 
	 * @return this object
	 */
	public Tag setNumber(int number) {
		assertNumber(number);

		_number = number;

		return this;
	}
	
	/**
	 * Gets the DER coding of the tag as a byte array.
	 * 
	 * @return a byte array with the DER coding of the tag
	 */
	public Bytes toBytes() {
		Bytes bytes = new Bytes(getSize());
		intoBytes(bytes, 0);
		return bytes;
	}

	/**
	 * Generates a code fragment which creates this tag.
	 * 
	 * @param context an instance of the code generation context
	 * 
	 * @return the code fragment
	 */
	public String toSourceCode(ICodeGenerationContext context) {
		String className = context.addImport(this.getClass());
		StringBuffer sb = new StringBuffer();
		sb.append("new ").append(className).append("(\"");
		// The generated code rebuilds the tag from its hex encoding through Tag(String).
		sb.append(toString()).append("\")");
		return sb.toString();
	}	
	
	/**
	 * Return the DER coding of the tag.
	 * 
	 * @return a string which contains the DER coding of the tag.
	 */
	public String toString() {
		return toBytes().toString();
	}
}
