package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;

/**
 * TLV parser with the following tag parsing strategy:
 * - parse a list of given Tags
 * - parse for a prototype tag (based on the tag number, class and constructed property)
 * - generate from the prototype tag
 *
 * After calling the parse method the complete information is included in the Tag object and
 * can now be used for further processing.
 */
public class PrototypeGenericTlvParser extends GenericTlvParser
{

	/**
	 * Creates a decoder instance with a prototype tag.
	 * The given tag requires number and constructed property.
	 * @param prototype specifying the required tag to encode/decode
	 */
	public PrototypeGenericTlvParser(ITag prototype)
	{
		Util.assertParameter(prototype);

		_tag = prototype;
	}

	/**
	 * Creates a decoder instance with a given set of tags. The complete metainformation must
	 * be available. Null values are not allowed in this set.
	 * If the tags does not fit the input value can not be parsed. Therefor tag lengths which
	 * cannot be determined cannot be parsed successfully because a definite limit of byte size
	 * is expected. This may lead to getting the exception IllegalArgumentException
	 * if a data set is not big enough, so this parser should be configured to be completely
	 * strict ({@link #isStrict()})
	 * @param tags defining a tag set, must not be null
	 */
	public PrototypeGenericTlvParser(ITag[] tags)
	{
		Util.assertParameter(tags);

		_tags = tags;
	}

	/**
	 * Creates a decoder instance with explicitly set tags and a prototype.
	 * If the tag is no match in the tag list the given prototype is used for the parsing of the
	 * tag. It is necessary that tags and prototye together represent a decision tree.
	 * For more information about the parsing cf. the description of the PrototypeGenericTlvParser.
	 * If the tags does not fit the input value can not be parsed. Therefor tag lengths which
	 * cannot be determined cannot be parsed successfully because a definite limit of byte size
	 * is expected. This may lead to getting the exception IllegalArgumentException
	 * if a data set is not big enough, so this parser should be configured to be completely
	 * strict ({@link #isStrict()})
	 * @param tagSet defining a tag set, may be null if prototype is set and specifies a valid tag
	 * @param prototype may be null if tagSet is not null and specifies a valid tag
	 */
	public PrototypeGenericTlvParser(ITag[] tagSet, ITag prototype)
	{
		if (tagSet == null && prototype == null)
			throw new NullPointerException("both parameters are null");

		// A null tag set becomes an empty array, so only the prototype is tried.
		_tags = (tagSet != null) ? tagSet : new ITag[0];
		_tag =  prototype;
	}

	/**
	 * Parses the tag at the given position. The tags of the tag set are tried first, then the
	 * prototype tag is used.
	 *
	 * @param content containing the data block
	 * @param index offset of the tag in the content bytes. The parameter is updated by the method.
	 * @return a new tag object for the parsed tag
	 * @throws IllegalArgumentException if no tag matches
	 */
	protected ITag parseTag(Bytes content, int[] index)
	{
		if (_tags != null)
		{
			// Tags are tried in array order and the first match wins, so order matters when tags
			// overlap.
			for (int i = 0; i < _tags.length; i++)
			{
				ITag tag = _tags[i];
			 	try
		    	{
		    		// The index is only assigned if verifyTag returns; a failing tag leaves it at
		    		// its old value.
		    		index[0] = tag.verifyTag(content, index[0]);
		    		// A clone is returned so parsed tags share no state with the configured set.
		    		return (ITag) tag.clone();
		    	}
		    	catch (Exception e)
		    	{ // no match, try the next tag
		    	}
		    }
		}

		if (_tag != null)
		{
		    // The prototype is the fallback; its clone is filled from the data.
		    ITag newTag = (ITag) _tag.clone();
			index[0] = newTag.from(content, index[0]);
			return newTag;
		}
		throw new IllegalArgumentException("illegal tag encountered: "
			+ Util.byteToHexString(content.get(index[0])) + "...");
	}

	// instance data

	private ITag 	_tag;
	private ITag[]	_tags;

}
