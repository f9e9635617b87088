package com.melnerio.offcard.util;

/**
 * Custom <code>Tag</code> implementation. It keeps the
 * length of the parsed byte representation as the minimum
 * size of the tag, so tags that are not encoded in their
 * shortest form keep their size.
 *
 */
public class CustomTag extends Tag {
    /**
     * This is the smallest size getSize reports, so an encoding longer than the shortest one keeps
     * its parsed size.
     */
    private int _minLength;

    /**
     * Creates a tag from a byte representation starting at an index.
     * @param tag       byte representation of the tag
     * @param offset    start index (input) and index following the tag (output)
     */
    public CustomTag(Bytes tag, int[] offset)
    {
        // The caller's offset is advanced in place to the index following the tag.
        offset[0] = from(tag, offset[0]);
    }

    /**
     * Constructor
     * @param number
     * @param nameClass
     * @param constructedFlag
     * @param length    minimum size of the byte representation
     */
    public CustomTag(int number, int nameClass, boolean constructedFlag, int length)
    {
        set(number, nameClass, constructedFlag);
        _minLength = length;
    }
    
    /**
     * Constructor
     * @param hexString String representation of a CustomTag
     *        e.g. "9F1234"
     */
    public CustomTag(String hexString){
        this.from(hexString);
    }

	/**
	 * Constructs a <code>CustomTag</code> from a byte representation.
	 * The minimum length is set to the length of the byte representation.
	 *
	 * @param	bytes <code>Bytes</code> containing the byte representation of the tag
	 */
	public CustomTag(Bytes bytes)
	{
		super(bytes);
		this._minLength = bytes.getLength();
	}


    public Tag from(Bytes bytes)
    {
        super.from(bytes);
        this._minLength = bytes.getLength();

        return this;
    }

    /**
     * Initializes the tag from a byte representation starting at an index.
     * The minimum length is set to the number of parsed bytes.
     *
     * @param	bytes <code>Bytes</code> containing the byte representation
     *            of the tag
     * @param	index
     * @return	the index following the tag
     */
	public int from(Bytes bytes, int index)
	{
		int ofs = super.from(bytes, index);
		// The minimum length is the number of bytes consumed. For example, a parse starting at 4
		// that returns 7 gives 3.
		this._minLength = ofs - index;
		return ofs;
	}

    /**
     * Returns the size of the byte representation of the tag, at least the minimum length.
     *
     * @return	number of bytes
     */
	public int getSize()
	{
		int size = super.getSize();
		// For example, if 3 bytes were parsed but the shortest form of the tag is 2 bytes, this
		// still returns 3.
		return Math.max(_minLength, size);			
	}
}
