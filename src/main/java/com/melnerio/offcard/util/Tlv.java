package com.melnerio.offcard.util;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Base of a TLV tree. It holds the tag, the link to the parent and any trailing surplus bytes kept
 * from loading. The tag's constructed bit decides which subclass the create methods build. Child
 * operations here act as for a TLV without children.
 */
public abstract class Tlv implements Cloneable, IXmlNsSerializable {

	//------------------------------------------
	// Static methods
	// Creators
	//------------------------------------------

	/**
	 * Create a Tlv from the given bytes.
	 * The Tag of the result is set from the given bytes.
	 * The value of the result is set from the given bytes.
	 * 
	 * @param tlv the byte array in form t|l|v
	 */
	static public Tlv create(Bytes tlv) {
		// The offset is passed in an array so the parser can report where the TLV ended.
		int[] offset = {0};
		Tlv newTlv = create(tlv, offset);

		// The bytes must hold exactly one TLV. Trailing data is an error here.
		if (offset[0] != tlv.getLength()) {
			throw new java.lang.IllegalArgumentException("surplus bytes");
		}

		return newTlv;
	}

	/**
	 * Create a Tlv from the given bytes.
	 * The Tag of the result is set from the given bytes.
	 * The value of the result is set from the given bytes.
	 * 
	 * @param tlv the byte array in form t|l|v
	 * @param allowSurplusBytes allow trailing surplus bytes; they are kept in the Tlv
	 */
	static public Tlv create(Bytes tlv, boolean allowSurplusBytes) {
		int[] offset = {0};
		Tlv newTlv = create(tlv, offset);

		if (allowSurplusBytes) {
			if (offset[0] != tlv.getLength()) {
				// Trailing bytes are kept and appended again by toBytes, so re-encoding reproduces
				// the input.
				newTlv._surplus = tlv.getRight(tlv.getLength() - offset[0]);
			}
		}
		else if (offset[0] != tlv.getLength()) {
			throw new java.lang.IllegalArgumentException("surplus bytes");
		}

		return newTlv;
	}

	/**
	 * Create a Tlv from the given bytes starting at the given offset.
	 * The Tag of the result is set from the given bytes.
	 * The value of the result is set from the given bytes.
	 * The offset is updated to reflect the offset of the next Tlv.
	 * 
	 * @param tlv the bytes
	 * @param offset offset as parameter/result argument
	 * @return the TLV
	 */
	static public Tlv create(Bytes tlv, int[] offset) {
		// Order matters. Parsing the tag advances offset past it, and parsing the length then
		// advances it to the value start. That position is what the constructors receive.
		Tag tag = new Tag(tlv, offset);
		// Throws if the declared length runs past the end of tlv.
		int length = Tlv.internalValueFromBytes(tlv, offset);
		Tlv newTlv = null;

		// The tag's constructed bit, not the content, picks the subclass.
		if (tag.isConstructed()) {
			newTlv = new ConstructedTlv(tag, tlv, offset[0], length);
		}
		else {
			newTlv = new PrimitiveTlv(tag, tlv, offset[0], length);
		}

		// Moves offset past the value so the next TLV can be read from there.
		offset[0] += length;
		return newTlv;
	}

	/**
	 * Create a Tlv from the given bytes starting at the given offset.
	 * Strict checks can be applied regarding the constructed/primitive TLV structure.
	 * The Tag of the result is set from the given bytes.
	 * The value of the result is set from the given bytes.
	 * The offset is updated to reflect the offset of the next Tlv.
	 * 
	 * @param tlv the bytes
	 * @param offset offset as parameter/result argument
	 * @param strict strict structure checking
	 * @return the TLV
	 */
	static public Tlv create(Bytes tlv, int[] offset, boolean strict) {
		Tag tag = new Tag(tlv, offset);
		int length = Tlv.internalValueFromBytes(tlv, offset);
		Tlv newTlv = null;

		if (tag.isConstructed()) {
			try {
				newTlv = new ConstructedTlv(tag, tlv, offset[0], length, strict);
			}
			catch (RuntimeException e) {
				// When not strict, a constructed tag whose value does not parse as nested TLVs is
				// kept as a primitive TLV over the same bytes, so loosely formed data still loads.
				if (strict) {
					throw e;
				}
				newTlv = new PrimitiveTlv(tag, tlv, offset[0], length, strict);
			}
		}
		else {
			newTlv = new PrimitiveTlv(tag, tlv, offset[0], length);
		}

		offset[0] += length;
		return newTlv;
	}

	/**
	 * Create a Tlv from the given string.
	 * The Tag of the result is set from the given string.
	 * The value of the result is set from the given string.
	 * 
	 * @param tlv the string in the form t|l|v
	 */
	static public Tlv create(String tlv) {
		return Tlv.create(new Bytes(tlv));
	}

	/**
	 * Create a Tlv from the given string.
	 * The Tag of the result is set from the given string.
	 * The value of the result is set from the given string.
	 * 
	 * @param tlv the string in the form t|l|v
	 * @param allowSurplusBytes allow trailing surplus bytes; they are kept in the Tlv
	 */
	static public Tlv create(String tlv, boolean allowSurplusBytes) {
		return Tlv.create(new Bytes(tlv), allowSurplusBytes);
	}

	/**
	 * Create a Tlv from the given tag and value.
	 * The length is set to the length of the value array.
	 * The value is set to the given value array.
	 * 
	 * @param tag the tag
	 * @param value the value
	 */
	static public Tlv create(String tag, Bytes value) {
		Tag theTag = new Tag(tag);

		if (theTag.isConstructed()) {
			return new ConstructedTlv(theTag, value);
		}

		return new PrimitiveTlv(theTag, value);
	}

	/**
	 * Create a Tlv from the tag and value byte arrays.
	 * The length is set to the length parameter.
	 * The value is set to length bytes from the value array starting at index.
	 * 
	 * @param tag the tag
	 * @param value the value array, the value can come from here
	 * @param index the index where the value begins
	 * @param length the length
	 */
	static public Tlv create(String tag, Bytes value, int index, int length) {
		Tag theTag = new Tag(tag);

		if (theTag.isConstructed()) {
			return new ConstructedTlv(theTag, value, index, length);
		}

		return new PrimitiveTlv(theTag, value, index, length);
	}

	/**
	 * Create a Tlv from the given tag and value.
	 * The length is set to the length of the value array.
	 * The value is set to the given value array.
	 * 
	 * @param tag the tag
	 * @param value the value
	 */
	static public Tlv create(String tag, String value) {
		Tag theTag = new Tag(tag);
		Bytes theValue = new Bytes(value);

		if (theTag.isConstructed()) {
			return new ConstructedTlv(theTag, theValue);
		}

		return new PrimitiveTlv(theTag, theValue);
	}

	/**
	 * Create a Tlv with a tag only.
	 * 
	 * @param tag the tag
	 */
	static public Tlv create(Tag tag) {
		if (tag.isConstructed()) {
			return new ConstructedTlv(tag);
		}
		else {
			return new PrimitiveTlv(tag);
		}
	}

	/**
	 * Create a Tlv from the given tag and value.
	 * The length is set to the length of the value array.
	 * The value is set to the given value array.
	 * 
	 * @param tag the tag
	 * @param value the value array
	 */
	static public Tlv create(Tag tag, Bytes value) {
		if (tag.isConstructed()) {
			return new ConstructedTlv(tag, value);
		}

		return new PrimitiveTlv(tag, value);
	}

	/**
	 * Create a Tlv from the tag and value byte arrays.
	 * The length is set to the length parameter.
	 * The value is set to length bytes from the value array starting at index.
	 * 
	 * @param tag the tag
	 * @param value the value array, the value can come from here
	 * @param index the index where the value begins
	 * @param length the length
	 */
	static public Tlv create(Tag tag, Bytes value, int index, int length) {
		if (tag.isConstructed()) {
			return new ConstructedTlv(tag, value, index, length);
		}

		return new PrimitiveTlv(tag, value, index, length);
	}

	/**
	 * Create a Tlv array from the given bytes.
	 * The Tag of the result is set from the given bytes.
	 * The value of the result is set from the given bytes.
	 * 
	 * @param tlvs the byte array in form t|l|v
	 */
	static public Tlv[] createTlvs(Bytes tlvs) {
		// Offset 0 and length -1 cover the whole buffer.
		return createTlvs(tlvs, 0, -1);
	}

	/**
	 * Create a Tlv array from the given bytes starting at the given offset.
	 * The Tag of the result is set from the given bytes.
	 * The value of the result is set from the given bytes.
	 * 
	 * @param bytes the bytes
	 * @param offset offset
	 * @param length number of bytes
	 * @return the TLV
	 */
	static public Tlv[] createTlvs(Bytes bytes, int offset, int length) {
		// Top-level TLVs parsed here get a null parent.
		ArrayList tlvs = internalCreateTlvs(bytes, offset, length, null);
		Tlv[] tlvArray = new Tlv[tlvs.size()];
		return (Tlv[])(tlvs.toArray(tlvArray));
	}

	/**
	 * Create a Tlv array from the given bytes starting at the given offset.
	 * The Tag of the result is set from the given bytes.
	 * The value of the result is set from the given bytes.
	 * 
	 * @param bytes the bytes
	 * @param offset offset
	 * @param length number of bytes
	 * @param strict strict structure checking
	 * @return the TLV
	 */
	static public Tlv[] createTlvs(Bytes bytes, int offset, int length, boolean strict) {
		ArrayList tlvs = internalCreateTlvs(bytes, offset, length, null, strict);
		Tlv[] tlvArray = new Tlv[tlvs.size()];
		return (Tlv[])(tlvs.toArray(tlvArray));
	}

	/**
	 * Create a Tlv array from the given string.
	 * The Tag of the result is set from the given string.
	 * The value of the result is set from the given string.
	 * 
	 * @param tlvs the string in the form t|l|v
	 */
	static public Tlv[] createTlvs(String tlvs) {
		return createTlvs(new Bytes(tlvs));
	}

	/**
	 * Get the size of the length field.
	 * 
	 * @param length the length
	 * @return the length size
	 */
	static public int getLengthSize(int length) {
		if (length < 0) {
			throw new IllegalArgumentException("Negative length");
		}

		int size = 0;
		// A length up to 0x7F takes one byte. Larger lengths take 0x81 to 0x84 followed by that
		// many bytes. Examples: 127 gives 1 (7F), 200 gives 2 (81 C8), 300 gives 3 (82 01 2C),
		// 0x1000000 gives 5 (84 01 00 00 00).
		if (length <= 0x7F) {
			size = 1;
		}
		else if (length <= 0xFF) {
			size = 2;
		}
		else if (length <= 0xFFFF) {
			size = 3;
		}
		else if (length <= 0xFFFFFF) {
			size = 4;
		}
		else {
			size = 5;
		}
		return size;
	}

	/**
	 * Get the size of the length field with the specific limits.
	 * 
	 * @param length the length
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return the length size
	 */
	static public int getLengthSize(int length, int minSize, int maxSize) {
		// A minSize above 5 or a maxSize below 1 can never be met by any length.
		if (minSize > 5 || maxSize < 1 || minSize > maxSize) {
			throw new IllegalArgumentException("Invalid limits");
		}
		// minSize forces a longer, non-minimal form. For example, length 10 with minSize 3 gives
		// 82 00 0A. Length 300 with maxSize 2 throws, because it needs 3 bytes.
		int size = Math.max(getLengthSize(length), minSize);
		if (size > maxSize) {
			throw new IllegalArgumentException("Maximum size exceeded");
		}
		return size;
	}

	/**
	 * Get the offset of the value part of the TLV.
	 * 
	 * @param tlv the complete TLV
	 * @param offset offset inside the bytes as parameter/result argument
	 * @return the length value
	 */
	static public int getValueLocation(Bytes tlv, int[] offset) {
		// Returns the length, not a position. offset[0] is moved to the first value byte, and the
		// value is checked to fit in tlv.
		return Tlv.internalValueFromBytes(tlv, offset);
	}

	/**
	 * Create a list of TLVs from the bytes starting at the given index.
	 * 
	 * @param aBytes the bytes in TLV format
	 * @param index the index where to start
	 * @param length the length of the TLV bytes (-1 for all)
	 * @param parent the parent constructed TLV
	 * @return the list of TLVs
	 */
	protected static ArrayList internalCreateTlvs(Bytes aBytes, int index, int length, ConstructedTlv parent) {
		if (aBytes == null) {
			return new ArrayList();
		}

		ArrayList list = new ArrayList();
		int[] offset = {index};
		// The resolved length replaces the argument, which may be -1 to mean all bytes from index
		// on.
		length = aBytes.assertRange(index, length);
		// An empty range yields an empty list. Parsing stops once offset reaches index + length,
		// and every child gets the given parent.
		while (offset[0] < index + length) {
			Tlv child = Tlv.create(aBytes, offset);
			// internalValueFromBytes checks the value only against the whole buffer. A child that
			// fits the buffer but runs past the requested range is therefore caught here.
			if (offset[0] > index + length) {
				throw new IndexOutOfBoundsException();
			}
			child._parent = parent;
			list.add(child);
		}
		return list;
	}

	/**
	 * Create a list of TLVs from the bytes starting at the given index.
	 * Strict checks can be applied regarding the constructed/primitive TLV structure.
	 * 
	 * @param aBytes the bytes in TLV format
	 * @param index the index where to start
	 * @param length the length of the TLV bytes (-1 for all)
	 * @param parent the parent constructed TLV
	 * @param strict strict structure checking
	 * @return the list of TLVs
	 */
	protected static ArrayList internalCreateTlvs(Bytes aBytes, int index, int length, ConstructedTlv parent, boolean strict) {
		if (aBytes == null) {
			return new ArrayList();
		}

		ArrayList list = new ArrayList();
		int[] offset = {index};
		length = aBytes.assertRange(index, length);
		while (offset[0] < index + length) {
			// In non-strict mode a malformed constructed child is kept as primitive and does not
			// abort the list.
			Tlv child = Tlv.create(aBytes, offset, strict);
			if (offset[0] > index + length) {
				throw new IndexOutOfBoundsException();
			}
			child._parent = parent;
			list.add(child);
		}
		return list;
	}

	/**
	 * Get the int value from the length field.
	 * The offset of the value is also returned.
	 * 
	 * @param bytes byte array in varying byte format
	 * @param offset offset inside the bytes as parameter/result argument
	 * @return the length value
	 */
	protected static int internalLengthFromBytes(Bytes bytes, int[] offset) {
		int length = 0;
		int i = offset[0];

		int n = bytes.get(i ++);
		if (n <= 0x7F) {
			length = n;
		}
		else {
			n &= 0x7F;
			// A first byte above 0x7F is the long form: its low seven bits give how many length
			// bytes follow. Zero (the indefinite form) and counts above four are rejected, so the
			// read loop never shifts more than four bytes into the int.
			if (n == 0 || n > 4) { // not supported
				throw new IllegalArgumentException("unsupported length encoding");
			}
			// Length bytes are big-endian. Example: 0x82 0x01 0x2C reads as 0x012C = 300.
			for (int j = 0; j < n; j ++) {
				int b = bytes.get(i ++);
				length <<= 8;
				length |= b;
			}
			// Four length bytes can set bit 31 and make the int negative, so lengths above
			// Integer.MAX_VALUE are rejected here. For example, 0x84 0x80 0x00 0x00 0x00 would
			// decode to a negative value.
			if (length < 0) { // should be enough because n <= 4
				throw new IllegalArgumentException("unsupported length encoding");
			}
		}

		// offset[0] is written only on success and then points at the first value byte. If the
		// length is rejected, the caller's offset is left unchanged.
		offset[0] = i;
		return length;
	}

	/**
	 * Encode the length value into the bytes starting at the index using the given encoding size.
	 * 
	 * @param length the length value to be encoded into the bytes
	 * @param encodingSize the encoding size
	 * @param bytes byte array in varying byte format where the length value is to be set
	 * @param index index inside the bytes where the length value is to be set
	 * @return index after the length field
	 */
	protected static int internalLengthIntoBytes(int length, int encodingSize, Bytes bytes, int index) {
		int i = index;
		// The whole field is checked to fit before any byte is written.
		bytes.assertRange(i, encodingSize);

		// encodingSize must be large enough for length, as getLengthSize ensures. Size 1 keeps
		// only the low seven bits, and the long form writes only encodingSize - 1 low-order bytes.
		if (encodingSize == 1) {
			bytes.set(i ++, length & 0x7F);
		}
		else {
			bytes.set(i ++, 0x80 | (encodingSize - 1));
			// The remaining bytes are written big-endian, most significant first. Example: 300
			// with size 3 gives 82 01 2C.
			for (int j = encodingSize - 2; j >= 0; j --) {
				bytes.set(i ++, (length >>> (j * 8)) & 0xFF);
			}
		}

		return i;
	}

	/**
	 * Encode the length value into bytes using the given encoding size.
	 * 
	 * @param length the length value to be encoded into the bytes
	 * @param encodingSize the encoding size
	 * @return the bytes
	 */
	protected static Bytes internalLengthToBytes(int length, int encodingSize) {
		Bytes bytes = new Bytes(0, encodingSize);

		// Same encoding as internalLengthIntoBytes, but appended to a new Bytes.
		if (encodingSize == 1) {
			bytes.append(length & 0x7F);
		}
		else {
			bytes.append(0x80 | (encodingSize - 1));
			for (int j = encodingSize - 2; j >= 0; j --) {
				bytes.append((length >>> (j * 8)) & 0xFF);
			}
		}

		return bytes;
	}

	/**
	 * Get the int value from the length field.
	 * Test for the presence of the value field.
	 * The offset of the value is also returned.
	 * 
	 * @param tlv byte array in varying byte format
	 * @param offset offset inside the bytes as parameter/result argument
	 * @return the length value
	 */
	protected static int internalValueFromBytes(Bytes tlv, int[] offset) {
		// Checking the value against the buffer here makes a truncated TLV fail before any object
		// is built from it.
		int length = internalLengthFromBytes(tlv, offset);

		// Check if the value field is present
		tlv.assertRange(offset[0], length);

		return length;
	}

	/**
	 * Encode the length value into the bytes starting at the index using the minimum encoding size.
	 * 
	 * @param length the length value to be encoded into the bytes
	 * @param bytes byte array in varying byte format where the length value is to be set
	 * @param index index inside the bytes where the length value is to be set
	 * @return index after the length field
	 */
	static public int lengthIntoBytes(int length, Bytes bytes, int index) {
		int encodingSize = getLengthSize(length);
		return internalLengthIntoBytes(length, encodingSize, bytes, index);
	}

	/**
	 * Encode the length value into the bytes starting at the index using the specified encoding sizes.
	 * 
	 * @param length the length value to be encoded into the bytes
	 * @param bytes byte array in varying byte format where the length value is to be set
	 * @param index index inside the bytes where the length value is to be set
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return index after the length field
	 */
	static public int lengthIntoBytes(int length, Bytes bytes, int index, int minSize, int maxSize) {
		int encodingSize = getLengthSize(length, minSize, maxSize);
		return internalLengthIntoBytes(length, encodingSize, bytes, index);
	}

	/**
	 * Encode the length value into bytes using the minimum encoding size.
	 * 
	 * @param length the length value to be encoded into the bytes
	 * @return the bytes
	 */
	static public Bytes lengthToBytes(int length) {
		int encodingSize = getLengthSize(length);
		return internalLengthToBytes(length, encodingSize);
	}

	/**
	 * Encode the length value into bytes using the specified encoding sizes.
	 * 
	 * @param length the length value to be encoded into the bytes
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return the bytes
	 */
	static public Bytes lengthToBytes(int length, int minSize, int maxSize) {
		int encodingSize = getLengthSize(length, minSize, maxSize);
		return internalLengthToBytes(length, encodingSize);
	}

	/**
	 * Encode the TLVs into the bytes starting at the index.
	 * 
	 * @param tlvs the TLVs
	 * @param bytes the bytes
	 * @param index index inside the bytes where the TLVs are to be set
	 * @return index after the last byte set
	 */
	static public int intoBytes(Tlv[] tlvs, Bytes bytes, int index) {
		// Only the value part of a temporary ConstructedTlv holding the TLVs is written. The TLVs
		// therefore appear back to back, with no enclosing tag or length.
		return new ConstructedTlv().setChildren(tlvs).valueIntoBytes(bytes, index);
	}

	/**
	 * Encode the TLVs into bytes.
	 * 
	 * @param tlvs the TLVs
	 * @return the bytes
	 */
	static public Bytes toBytes(Tlv[] tlvs) {
		// As with intoBytes, the result is the TLVs' encodings back to back, without an outer tag
		// or length.
		return new ConstructedTlv().setChildren(tlvs).getValue();
	}

	//------------------------------------------
	// Members
	//------------------------------------------

	protected ConstructedTlv _parent;
	protected Tag _tag;
	protected Bytes _surplus;

	//------------------------------------------
	// Constructors
	//------------------------------------------

	/**
	 * Create an empty Tlv.
	 * The Tag is empty.
	 */
	protected Tlv() {
		_tag = new Tag();
	}

	/**
	 * Create an empty Tlv.
	 * The Tag is set to the given tag.
	 * 
	 * @param tag the tag string
	 */
	protected Tlv(String tag) {
		_tag = new Tag(tag);
	}

	/**
	 * Create an empty Tlv.
	 * The Tag is set to the given tag.
	 * 
	 * @param tag the tag
	 */
	protected Tlv(Tag tag) {
		// A tag is required, since equals, hashCode and all encoding dereference _tag.
		Util.assertParameter(tag);
		_tag = tag;
	}

	//------------------------------------------
	// Methods
	//------------------------------------------

	/**
	 * Append a Tlv at the end of the TLV value array.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param aTlv the Tlv
	 */
	public Tlv appendChild(Tlv aTlv) {
		// A null argument is a no-op. Any real child is refused because this class keeps no
		// children.
		if (aTlv != null) {
			throw new UnsupportedOperationException("child Tlv insertion not possilbe for this primitive Tlv");
		}
		return this;
	}

	/**
	 * Append an array of Tlvs at the end of the value array.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param tlvs the Tlvs
	 */
	public Tlv appendChildren(Tlv[] tlvs) {
		// Each element goes through appendChild, so null entries are skipped. Here the first
		// non-null entry throws.
		if (tlvs != null) {
			for (int i = 0; i < tlvs.length; i ++) {
				appendChild(tlvs[i]);
			}
		}
		return this;
	}

	/**
	 * Append a byte array at the end of the TLV value array.
	 * 
	 * @param value the byte array
	 */
	abstract public Tlv appendValue(Bytes value);

	/**
	 * Clear the value.
	 */
	abstract public Tlv clearValue();

	/**
	 * Return a copy (clone) of this Tlv instance.
	 */
	@Override
	public Object clone() {
		Tlv tlv = null;
		try {
			tlv = (Tlv) super.clone();
			tlv._tag = (Tag) this._tag.clone();
			// The clone is detached from any tree. Tag and surplus are cloned so that changing
			// them on the copy does not reach the original.
			tlv._parent = null;
			if (this._surplus != null) {
				tlv._surplus = (Bytes) this._surplus.clone();
			}
			return tlv;
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException("internal error while cloning a Tlv");
		}
	}

	/**
	 * Compare two Tlv objects.
	 * 
	 * @param other the other object
	 * @return true if equal
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Tlv)) {
			return false;
		}

		Tlv tlv = (Tlv) other;
		// Only the tags are compared here. hashCode uses the same field, which keeps the two
		// consistent.
		if (!this._tag.equals(tlv._tag)) {
			return false;
		}

		return true;
	}

	/**
	 * Find the tag in this tree.
	 * 
	 * @param tag the tag string to match
	 * @param deep search the whole subtree
	 * @return the found TLV or null
	 */
	public Tlv findChild(String tag, boolean deep) {
		return this.findChild(new Tag(tag), deep);
	}

	/**
	 * Find the tag in this tree starting from the cursor.
	 * 
	 * @param tag the tag string to match
	 * @param cursor the cursor Tlv or null to start from the first child
	 * @param deep search the whole subtree
	 * @return the found TLV or null
	 */
	public Tlv findChild(String tag, Tlv cursor, boolean deep) {
		return this.findChild(new Tag(tag), cursor, deep);
	}

	/**
	 * Find the tag in this tree.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param tag the tag to match
	 * @param deep search the whole subtree
	 * @return the found TLV or null
	 */
	public Tlv findChild(Tag tag, boolean deep) {
		return null;
	}

	/**
	 * Find the tag in this tree starting from the cursor.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param tag the tag to match
	 * @param cursor the cursor Tlv or null to start from the first child
	 * @param deep search the whole subtree
	 * @return the found TLV or null
	 */
	public Tlv findChild(Tag tag, Tlv cursor, boolean deep) {
		// With no children, only null or this node is a valid cursor, and nothing is ever found.
		if (cursor != null && cursor != this) {
			throw new IllegalArgumentException("cursor not found");
		}
		return null;
	}

	/**
	 * Load from the TLV bytes.
	 * 
	 * @param value the Tlv bytes
	 */
	public Tlv from(Bytes value) {
		return this.from(value, false);
	}

	/**
	 * Load from the TLV bytes.
	 * 
	 * @param value the Tlv bytes
	 * @param allowSurplusBytes allow trailing surplus bytes; they are kept in the Tlv
	 */
	public Tlv from(Bytes value, boolean allowSurplusBytes) {
		// The index returned by from(bytes, 0) is the end of the parsed TLV. Anything after it is
		// either kept as surplus or rejected.
		int offset = this.from(value, 0);
		if (allowSurplusBytes) {
			if (offset != value.getLength()) {
				_surplus = value.getRight(value.getLength() - offset);
			}
		}
		else if (offset != value.getLength()) {
			throw new java.lang.IllegalArgumentException("surplus bytes");
		}
		return this;
	}

	/**
	 * Load from the bytes.
	 * 
	 * @param bytes the bytes
	 * @param index index inside the bytes where to start loading
	 * @return index after the last byte set
	 */
	abstract public int from(Bytes bytes, int index);

	/**
	 * Load from the TLV string.
	 * 
	 * @param value the Tlv string
	 */
	public Tlv from(String value) {
		return this.from(new Bytes(value));
	}

	/**
	 * Get the nth immediate child-Tlv.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param index the index (throws if out of range)
	 * @return the child Tlv
	 */
	public Tlv getChild(int index) {
		throw new IndexOutOfBoundsException("not supported for this primitive Tlv");
	}

	/**
	 * Get the immediate child-Tlvs.
	 * 
	 * @return the child array
	 */
	public Tlv[] getChildren() {
		return new Tlv[0];
	}

	/**
	 * Get the index of the TLV in parent's list.
	 * @return the index or -1 if no parent
	 */
	public int getIndex() {
		if (_parent == null) {
			return -1;
		}

		int index = 0;
		for (index = 0; index < _parent._children.size(); index ++) {
			// Identity, not equals: equals compares tags only, so a sibling with the same tag
			// would give the wrong index.
			if (this == (Tlv) _parent._children.get(index)) {
				return index;
			}
		}

		// Reached only when the parent's child list does not contain this node, meaning the parent
		// link and the list disagree.
		throw new InvalidDataException("internal inconsistency in the TLV tree structure");
	}

	/**
	 * Get the length value.
	 * 
	 * @return the length value
	 */
	public int getLength() {
		return getValueSize();
	}

	/**
	 * Get the size of the length field.
	 * 
	 * @return the length size
	 */
	public int getLengthSize() {
		return getLengthSize(getValueSize());
	}

	/**
	 * Get the size of the length field with the specific limits.
	 * 
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return the length size
	 */
	public int getLengthSize(int minSize, int maxSize) {
		// The value size is requested with the same limits, since it may depend on them. In this
		// class the limits do not change it.
		int length = this.getValueSize(minSize, maxSize);
		return getLengthSize(length, minSize, maxSize);
	}

	/**
	 * Get the next child following the cursor.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param cursor the cursor Tlv or null to start from the first child
	 * @param deep search the whole subtree
	 * @return the found TLV or null
	 */
	public Tlv getNextChild(Tlv cursor, boolean deep) {
		// Same cursor rule as findChild. There is never a next child.
		if (cursor != null && cursor != this) {
			throw new IllegalArgumentException("cursor not found");
		}
		return null;
	}

	/**
	 * Get the number of children.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param deep count the whole subtree
	 * @return the number of children
	 */
	public int getNumberOfChildren(boolean deep) {
		return 0;
	}

	/**
	 * Get the parent.
	 * 
	 * @return the parent or null
	 */
	public ConstructedTlv getParent() {
		return _parent;
	}

	/**
	 * Get the surplus bytes.
	 * These are the trailing bytes that followed the TLV when it was loaded.
	 * 
	 * @return the surplus bytes
	 */
	public Bytes getSurplus() {
		return _surplus;
	}

	/**
	 * Get the tag of this Tlv.
	 * 
	 * @return the tag
	 */
	public Tag getTag() {
		return _tag;
	}

	/**
	 * Get the size of the complete TLV.
	 * 
	 * @return the TLV size
	 */
	public int getTlvSize() {
		// Summed as a long so that a total above Integer.MAX_VALUE is detected instead of wrapping
		// to a negative int.
		long size = (long) _tag.getSize() + getLengthSize() + this.getValueSize();
		if (size > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException("TLV size out of bounds");
		}
		return (int) size;
	}

	/**
	 * Get the size of the complete TLV with specific limits.
	 * 
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return the TLV size
	 */
	public int getTlvSize(int minSize, int maxSize) {
		// Both the length size and the value size use the same limits, so the result matches what
		// intoBytes with these limits writes.
		long size = (long) _tag.getSize() + this.getLengthSize(minSize, maxSize) + this.getValueSize(minSize, maxSize);
		if (size > Integer.MAX_VALUE) {
			throw new IndexOutOfBoundsException("TLV size out of bounds");
		}
		return (int) size;
	}

	/**
	 * Get the value of the TLV.
	 * 
	 * @return the value
	 */
	abstract public Bytes getValue();

	/**
	 * Get the size of the value field.
	 * 
	 * @return the size of the value field
	 */
	abstract public int getValueSize();

	/**
	 * Get the size of the value field with the specific limits.
	 * 
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return the size of the value field
	 */
	public int getValueSize(int minSize, int maxSize) {
		// The limits do not affect the value size here.
		return this.getValueSize();
	}

	/**
	 * Check the existence of immediate child-Tlvs.
	 * Not implemented in primitive Tlv.
	 * 
	 * @return true on success
	 */
	public boolean hasChildren() {
		return false;
	}

	/**
	 * The hash code for this node
	 * 
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		// Built from _tag alone to match equals, so Tlvs that are equal here always hash the same.
		int hash = 17;
		hash = 37 * hash + _tag.hashCode();
		return hash;
	}

	/**
	 * Insert a Tlv at a given position in the TLV value array.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param index the index
	 * @param aTlv the Tlv
	 */
	public Tlv insertChild(int index, Tlv aTlv) {
		// A null argument is a no-op. Any real child is refused, whatever the index.
		if (aTlv != null) {
			throw new UnsupportedOperationException("child Tlv insertion not possilbe for this primitive Tlv");
		}
		return this;
	}

	/**
	 * Insert a child Tlv before the cursor.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param cursor the cursor Tlv or null to append at the end
	 * @param aTlv the Tlv
	 */
	public Tlv insertChild(Tlv cursor, Tlv aTlv) {
		if (aTlv != null) {
			throw new UnsupportedOperationException("child Tlv insertion not possilbe for this primitive Tlv");
		}
		return this;
	}

	/**
	 * Insert an array of Tlvs at a given position in the value array.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param index the insertion index
	 * @param tlvs the Tlvs
	 */
	public Tlv insertChildren(int index, Tlv[] tlvs) {
		// A null or empty array is a no-op.
		if (tlvs != null && tlvs.length > 0) {
			throw new UnsupportedOperationException("child Tlv insertion not possilbe for this primitive Tlv");
		}
		return this;
	}

	/**
	 * Encode the TLV into the bytes at the index.
	 * 
	 * @param bytes the bytes
	 * @param offset index inside the bytes where to put the TLV
	 * @return index after the last byte set
	 */
	public int intoBytes(Bytes bytes, int offset) {
		int index = offset;
		// Room for the whole TLV is checked before the tag is written, so a short buffer fails
		// before any byte changes.
		bytes.assertRange(index, this.getTlvSize());
		index = _tag.intoBytes(bytes, index);
		index = this.lengthIntoBytes(bytes, index);
		return this.valueIntoBytes(bytes, index);
	}

	/**
	 * Encode the TLV into the bytes within the specified size limits.
	 * 
	 * @param bytes the bytes
	 * @param offset index inside the bytes where to put the TLV
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return index after the last byte set
	 */
	public int intoBytes(Bytes bytes, int offset, int minSize, int maxSize) {
		int index = offset;
		// Checked with the limited sizes, because minSize can make the length field longer than
		// the minimal form.
		bytes.assertRange(index, this.getTlvSize(minSize, maxSize));
		index = _tag.intoBytes(bytes, index);
		index = this.lengthIntoBytes(bytes, index, minSize, maxSize);
		return this.valueIntoBytes(bytes, index, minSize, maxSize);
	}

	/**
	 * Check whether the TLV is constructed.
	 * 
	 * @return true on success
	 */
	public boolean isConstructed() {
		return false;
	}

	/**
	 * Check whether the value field is empty.
	 * 
	 * @return true on success
	 */
	abstract public boolean isEmpty();

	/**
	 * Get the iterator for the child TLVs.
	 * 
	 * @return the TLV iterator
	 */
	public TlvIterator iterator() {
		return new TlvIterator(this);
	}

	/**
	 * Encode the length field with minimum encoding size.
	 * 
	 * @param bytes the bytes
	 * @param offset index inside the bytes where to put the TLV
	 * @return index after the last byte set
	 */
	public int lengthIntoBytes(Bytes bytes, int offset) {
		// Uses the minimal length form, matching the getTlvSize used to size buffers.
		return lengthIntoBytes(this.getValueSize(), bytes, offset);
	}

	/**
	 * Encode the length field with specific encoding size limits.
	 * 
	 * @param bytes the bytes
	 * @param offset index inside the bytes where to put the TLV
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return index after the last byte set
	 */
	public int lengthIntoBytes(Bytes bytes, int offset, int minSize, int maxSize) {
		int length = this.getValueSize(minSize, maxSize);
		return lengthIntoBytes(length, bytes, offset, minSize, maxSize);
	}

	/**
	 * Encode the length field into bytes with minimum encoding size.
	 * 
	 * @return the bytes
	 */
	public Bytes lengthToBytes() {
		return lengthToBytes(this.getValueSize());
	}

	/**
	 * Encode the length field into bytes within encoding size limits.
	 * 
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return the bytes
	 */
	public Bytes lengthToBytes(int minSize, int maxSize) {
		int length = this.getValueSize(minSize, maxSize);
		return lengthToBytes(length, minSize, maxSize);
	}

	/**
	 * Load from an XML node.
	 * 
	 * @param node the XML node
	 */
	@Override
	abstract public void loadXml(Element node) throws XmlLoadException;

	/**
	 * Change the parent of this Tlv.
	 * The parent becomes the specified one.
	 * 
	 * @param newParent the new parent Tlv
	 */
	protected void relocate(ConstructedTlv newParent) {
		// Walks up from newParent. Meeting this node means the move would put it below itself and
		// create a cycle in the tree.
		for (ConstructedTlv p = newParent; p != null; p = p.getParent()) {
			if (p == this) {
				throw new IllegalArgumentException("illegal request to relocate an ancestor");
			}
		}
		if (this._parent != null) {
			int index = 0;
			// Removal matches by identity, because equals treats any Tlv with the same tag as
			// equal.
			for (index = 0; index < this._parent._children.size(); index ++) {
				if (this == (Tlv) this._parent._children.get(index)) {
					this._parent._children.remove(index);
					break;
				}
			}
		}
		// Only the back reference and the old parent's list change here. Adding this node to
		// newParent's children is left to the caller.
		this._parent = newParent;
	}

	/**
	 * Remove the child Tlv at the given index.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param index the index (throws if out of range)
	 * @return the removed child Tlv
	 */
	public Tlv removeChild(int index) {
		throw new IndexOutOfBoundsException("child TLV removal not possilbe for this primitive Tlv");
	}

	/**
	 * Remove the given child TLV.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param child the child TLV
	 * @return the removed child Tlv
	 */
	public Tlv removeChild(Tlv child) {
		throw new IllegalArgumentException("child TLV removal not possible for this primitive Tlv");
	}

	/**
	 * Replace the child Tlv at index with new Tlv.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param index the index
	 * @param replacement the Tlv (null to remove)
	 */
	public Tlv replaceChild(int index, Tlv replacement) {
		throw new IndexOutOfBoundsException("child Tlv replacement not possible for this primitive Tlv");
	}

	/**
	 * Replace the old child Tlv by the new.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param oldChild the old child
	 * @param newChild the replacing child
	 * @return the replacing child
	 */
	public Tlv replaceChild(Tlv oldChild, Tlv newChild) {
		throw new IllegalArgumentException("child Tlv replacement not possible for this primitive Tlv");
	}

	/**
	 * Save to an XML node.
	 * 
	 * @param node the parent XML node
	 */
	@Override
	abstract public Element saveXml(Element node) throws XmlSaveException;

	/**
	 * Set multiple Tlvs as child Tlvs.
	 * Not implemented in primitive Tlv.
	 * 
	 * @param tlvs the array of Tlvs
	 */
	public Tlv setChildren(Tlv[] tlvs) {
		throw new UnsupportedOperationException("child Tlv replacement not possible for this primitive Tlv");
	}

	/**
	 * Set the new Tag of the TLV.
	 * 
	 * @param newTag the new Tag
	 */
	abstract public Tlv setTag(Tag newTag);

	/**
	 * Set the new Tag of the TLV.
	 * 
	 * @param newTag the new Tag
	 * @param newUnparsedValue the new Tag's non-parsed value
	 */
	abstract public Tlv setTag(Tag newTag, boolean newUnparsedValue);

	/**
	 * Set the new value.
	 * 
	 * @param value the new value
	 */
	abstract public Tlv setValue(Bytes value);

	/**
	 * Set the new value.
	 * 
	 * @param value the value array, the value can come from here
	 * @param index the index where the value begins
	 * @param length the length
	 */
	abstract public Tlv setValue(Bytes value, int index, int length);

	/**
	 * Get the complete data of this object as a byte array.
	 * 
	 * @return the data array
	 */
	public Bytes toBytes() {
		// The buffer is sized for tag, length and value only. Surplus bytes are appended after
		// them, so the result can be longer than getTlvSize.
		Bytes bytes = new Bytes(this.getTlvSize());
		int offset = 0;
		offset = _tag.intoBytes(bytes, offset);
		offset = this.lengthIntoBytes(bytes, offset);
		this.valueIntoBytes(bytes, offset);
		// Surplus bytes are only ever set by loading with allowSurplusBytes.
		if (_surplus != null) {
			bytes.append(_surplus);
		}
		return bytes;
	}

	/**
	 * Get the complete data of this object as a byte array using the
	 * specified encoding size limits.
	 * 
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return the data array
	 */
	public Bytes toBytes(int minSize, int maxSize) {
		// Surplus bytes are appended after the limited encoding as well.
		Bytes bytes = new Bytes(this.getTlvSize(minSize, maxSize));
		int offset = 0;
		offset = _tag.intoBytes(bytes, offset);
		offset = this.lengthIntoBytes(bytes, offset, minSize, maxSize);
		this.valueIntoBytes(bytes, offset, minSize, maxSize);
		if (_surplus != null) {
			bytes.append(_surplus);
		}
		return bytes;
	}

	/**
	 * Convert the TLV into a readable string.
	 * 
	 * @return string
	 */
	@Override
	public String toString() {
		// Goes through toBytes, so any surplus bytes are included in the text.
		return toBytes().toString();
	}

	/**
	 * Encode the value into the bytes at the index.
	 * 
	 * @param bytes the bytes
	 * @param index index inside the bytes where to put the value
	 * @return index after the last byte set
	 */
	abstract public int valueIntoBytes(Bytes bytes, int index);

	/**
	 * Encode the value into the bytes at the index within the specified
	 * encoding size limits.
	 * 
	 * @param bytes the bytes
	 * @param index index inside the bytes where to put the value
	 * @param minSize minimum length size
	 * @param maxSize maximum length size
	 * @return index after the last byte set
	 */
	public int valueIntoBytes(Bytes bytes, int index, int minSize, int maxSize) {
		return this.valueIntoBytes(bytes, index);
	}
}
