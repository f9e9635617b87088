package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.util.ArrayList;

/**
 * Generic implementation of the class for generic TLV object processing. It supports both primitive and constructed
 * TLV objects and allows to work with them in generic way.
 */
public class GenericTlv implements Cloneable
{
	/**
	 * Constructs an empty TLV object with new defined tag. Depending on the constructed property of the given tag, the
	 * object operates on its value either in raw form stored in form of byte sequence or in form of other objects stored
	 * in user-defined sequence.
	 * @param tag must not be null and must have intitialized either constructed ot primitive fields
	 */
	public GenericTlv(ITag tag)
	{
	    // Constructed-ness is fixed here by which field gets allocated: isConstructed reads
	    // _children != null, so exactly one of _children and _value is non-null for the object's
	    // life.
	    if (tag.isConstructed())
		{
			_children = new ArrayList();
		}
		else
		{
			_value = new Bytes();
		}

		_tag = tag;
	}

	/**
	 * Constructs a new primitive TLV object out of existing data.
	 * @param tag given tag must have the constructed property set to false
	 * @param value tag value can be null
	 */
	public GenericTlv(ITag tag, Bytes value)
	{
	    // A primitive TLV needs a non-null _value, so a null value is replaced by an empty Bytes
	    // below.
	    if (tag.isConstructed()) throw new IllegalArgumentException("constructed property mismatch");

		_tag = tag;
		if (value == null)
		{
			_value = new Bytes();
		}
		else
		{
			_value = value;
		}
	}

	/**
	 * Constructs a new constructed TLV object out of existing data.
	 * @param tag given tag must have the constructed property set to true
	 * @param tlv first child in the new TLV, may be null
	 */
	public GenericTlv(ITag tag, GenericTlv tlv)
	{
	    if (!tag.isConstructed()) throw new IllegalArgumentException("constructed property mismatch");

		_tag = tag;
		_children = new ArrayList();
		// A null first child adds nothing, which leaves an empty constructed TLV.
		appendChild(tlv);
	}

	/**
	 * Constructs a new constructed TLV object out of existing data.
	 * @param tag given tag must have the constructed property set to true
	 * @param tlvs children of the new TLV, may be null
	 */
	public GenericTlv(ITag tag, GenericTlv[] tlvs)
	{
	    if (!tag.isConstructed()) throw new IllegalArgumentException("constructed property mismatch");

		_tag = tag;
		_children = new ArrayList();
		appendChildren(tlvs);
	}

	/**
	 * Appends a child tlv
	 * @param tlv may be null, in which case nothing is appended
	 * @return this
	 */
	public GenericTlv appendChild(GenericTlv tlv)
	{
		if (!isConstructed()) throw new UnsupportedOperationException(
			"constructed TLV operation not possilbe for primitive TLV");
		if (tlv != null)
		{
			// relocate first removes the node from any former parent's list and rejects making a
			// node its own descendant, so a node is never held by two parents.
			tlv.relocate(this);
			_children.add(tlv);
		}
		return this;
	}

	// ensures the cursor is a descendant of this TLV (and not this TLV itself)
	void assertCursor(GenericTlv cursor)
	{
	    // Rejecting the root itself ensures cursor.getParent() is non-null and lies inside this
	    // sub-tree, which the cursor-based methods rely on.
	    if (cursor == null || cursor == this) throw new IllegalArgumentException("invalid cursor child TLV");
		GenericTlv parent = cursor.getParent();
		while (parent != null)
		{
			if (parent == this) return;
			parent = parent.getParent();
		}
		throw new IllegalArgumentException("invalid cursor child TLV");
	}

	/**
	 * Appends a number of tlvs
	 * @param tlvs maybe null
	 * @return this
	 */
	public GenericTlv appendChildren(GenericTlv[] tlvs)
	{
		if (tlvs != null)
		{
			for (int i = 0; i < tlvs.length; i++)
			{
				appendChild(tlvs[i]);
			}
		}
		return this;
	}

	/**
	 * Appends a value to the existing primitive TLV object.
	 * @param value must not be null, empty length allowed
	 * @return this
	 */
	public GenericTlv appendValue(Bytes value)
	{
		if (isConstructed()) throw new UnsupportedOperationException(
			"primitive TLV operation not possilbe for constructed TLV");
		_value.append(value);
		return this;
	}

	/**
	 * Removes the value of a primitive TLV object or removes and detaches all child elements of a constructed TLV item.
	 * @return this object
	 */
	public GenericTlv clear()
	{
		if (isConstructed())
		{
			// Detached children must forget their parent; otherwise getIndex would search the old
			// list, fail and throw.
			for (int i = 0; i < _children.size(); i++)
			{
				((GenericTlv) _children.get(i))._parent = null;
			}
			_children.clear();
		}
		else
		{
			_value.empty();
		}
		return this;
	}

	// override Object

	/**
	 * Returns a clone of this object.
	 * @return non-null clone
	 */
	public Object clone()
	{
		GenericTlv tlv = null;

		try
		{
			// super.clone copies field references only, so tag, value and child list are replaced
			// below to make the copy independent.
			tlv = (GenericTlv) super.clone();
			tlv._tag = (ITag) _tag.clone();
			if (_value != null)
			{
				tlv._value = (Bytes) _value.clone();
			}
			if (_children != null)
			{
				// The cloned list still holds the original children; each slot is then overwritten
				// with a deep copy whose parent is the new object.
				tlv._children = (ArrayList) _children.clone();
				for (int i = 0; i < _children.size(); i++)
				{
					GenericTlv child = (GenericTlv) ((GenericTlv) _children.get(i)).clone();
					child._parent = tlv;
					tlv._children.set(i, child);
				}
			}
			// A clone is always a root, even when the original has a parent.
			tlv._parent = null;
			return tlv;
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException("internal error while cloning a Tlv");
		}
	}

	/**
	 * Returns an indication if two TLVs are equal. Tag, value and all children (if exists) must be equal for the TLVs
	 * to be recognized as equal.
	 * @param o object to be compared
	 * @return true if objects are equal
	 */
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o instanceof GenericTlv == false) return false;
		GenericTlv tlv = (GenericTlv) o;
		// tag
		if (_tag.equals(tlv._tag) == false) return false;
		// value / children
		if (_value != null)
		{
			if (_value.equals(tlv._value) == false) return false;
		}
		else
		{
			if (tlv._value != null) return false;
		}
		if (_children != null)
		{
			if (tlv._children == null) return false;
			if (_children.size() != tlv._children.size()) return false;
			for (int i = 0; i < _children.size(); i++)
			{
				// Children are compared pairwise by position, so the same children in a different
				// order are not equal.
				if (_children.get(i).equals(tlv._children.get(i)) == false) return false;
			}
		}
		else
		{
			if (tlv._children != null) return false;
		}
		return true;
	}
    



	/**
	 * Searches for the tlv with the given tag and returns it.
	 * @param tag to be found, must not be null
	 * @param deep indicates if recursive search should be performed
	 * @return found Tlv or null if not found
	 */
	public GenericTlv findChild(ITag tag, boolean deep)
	{
		// Pre-order search: a child is tested before its own sub-tree, and earlier siblings with
		// their sub-trees come before later ones. Primitive TLVs always yield null.
		if (isConstructed())
		{
			for (int i = 0; i < _children.size(); i++)
			{
				GenericTlv tlv = (GenericTlv) _children.get(i);
				if (tlv.getTag().equals(tag)) return tlv;
				if (deep)
				{
					tlv = tlv.findChild(tag, deep);
					if (tlv != null) return tlv;
				}
			}
		}
		return null;
	}




	/**
	 * Searches for the TLV with given tag. The cursor is used as starting point for the search, i.e. all elements so
	 * far as encountered by previous calls of {@link #getNextChild getNextChild} and {@link #findChild findChild} will
	 * be ignored. The search is depth-first if the deep parameter is set to true, i.e. nodes will be visited and
	 * their sub-trees will be searched before visiting another (brother) sub-tree. If this flag is not set, only the
	 * siblings of the cursor object will be visited starting from the next sibling.</p>
	 * <b>Operation is unsupported for primitive TLVs which do not have children!</b>
	 * @param tag to be found for
	 * @param cursor locating the tree node to start search for, must not be null and must address an element in the
	 * sub-tree starting from this object (excluding this element)
	 * @param deep indicates a search through the whole sub-tree (true) or among the siblings only (false), see above
	 * @return child found or null if not
	 */
	public GenericTlv findChild(ITag tag, GenericTlv cursor, boolean deep)
	{
		int i;
		GenericTlv tlv;

		// A null cursor, or this object as cursor, means searching from the start.
		if (cursor == null || cursor == this) return findChild(tag, deep);

		assertCursor(cursor);

		if (deep)
		{
			// Deep search continues in pre-order after the cursor: the cursor's sub-tree, then its
			// later siblings with their sub-trees, then one level up. It stops once the climb
			// reaches this object.
			if ((tlv = cursor.findChild(tag, true)) != null) return tlv;

			GenericTlv parent = cursor;
			do
			{
				for (i = parent.getIndex() + 1; i < parent.getParent().getNumberOfChildren(false); i++)
				{
					tlv = parent.getParent().getChild(i);
					if (tlv.getTag().equals(tag)) return tlv;
					if ((tlv = tlv.findChild(tag, true)) != null) return tlv;
				}
				parent = parent.getParent();
			}
			while (parent != this);
		}
		else // siblings only
		{
			// The cursor's parent may be a deeper node than this object; only that parent's later
			// children are checked.
			for (i = cursor.getIndex() + 1; i < cursor.getParent().getNumberOfChildren(false); i++)
			{
				tlv = cursor.getParent().getChild(i);
				if (tlv.getTag().equals(tag)) return tlv;
			}
		}

		return null;
	}

	/**
	 * Returns the i-th TLV in this object. The operation is only supported for constructed TLVs.
	 * @param index index of the child, must be in range 0 to getNumberOfChildren(false) and must not be negative
	 * @return child found
	 * @throws IndexOutOfBoundsException if this TLV is not constructed or if the index is out of range
	 * @see #getNumberOfChildren(boolean)
	 */
	public GenericTlv getChild(int index)
	{
		// ArrayList.get throws IndexOutOfBoundsException for an index below 0 or not below the
		// child count.
		if (isConstructed()) return (GenericTlv) _children.get(index);
		else throw new IndexOutOfBoundsException("not supported for primitive TLV");
	}

	/**
	 * Returns an array of child tlvs. If this TLV is primitive, an empty array will be returned as a convenience
	 * in order to avoid null checks for this type of TLVs.
	 * @return array of child Tlv objects if any
	 */
	public GenericTlv[] getChildren()
	{
		if (isConstructed())
		{
			// The array is new, but it holds the same child objects, not copies.
			return (GenericTlv[]) _children.toArray(new GenericTlv[_children.size()]);
		}
		return new GenericTlv[0];
	}




	protected int getIndex()
	{
		// -1 marks a root. The scan compares identity, not equals, because equal siblings may
		// exist.
		if (_parent == null) return -1;

		for (int i = 0; i < _parent._children.size(); i++)
		{
			if (this == _parent._children.get(i)) return i;
		}

		throw new InvalidDataException("internal inconsistency in the TLV tree structure");
	}


	/**
	 * Returns the length of the value part as it is encoded. This length is the same as the length returned by
	 * {@link #getValueSize} which is the length of the encoded value. The overall length of this TLV element can be
	 * get by {@link #getTlvSize}. The difference between the lengths are the encoded size in the TLV and the encoded
	 * length in the value field.
	 * @return length element of the encoded TLV
	 * @see #getLengthSize
	 */
	public int getLength()
	{
		// The value length is the number that goes into the length field.
		return getValueSize();
	}

	/**
	 * Returns the byte number in the length field. The length field is counted in a TLV.
	 * @return number of bytes for the length field
	 */
	public int getLengthSize()
	{
		return _tag.getLengthCodec().getLengthSize(getValueSize());
	}

	/**
	 * Returns the next child element starting from the given cursor child. The search is depth-first if the deep
	 * parameter is set to true, i.e. nodes will be visited and their sub-trees will be searched before visiting another
	 * (brother) sub-tree. If this flag is not set, only the siblings of the cursor object will be visited starting from
	 * the next sibling.</p>
	 * <b>Operation is unsupported for primitive TLVs which do not have chilren! This is determined by the isConstructed
	 * method.</b>
	 * @param cursor to start search at or null for starting with first element
	 * @param deep requests a walk through the whole sub-tree (true) or among the siblings only (false)
	 * @return next TLV or null if cursor was the last TLV
	 * @throws IllegalArgumentException if called for a primitive Tlv or if cursor is not null and does not belong to
	 * the sub-tree of this TLV (Does not have this object as its parents)
	 */
	public GenericTlv getNextChild(GenericTlv cursor, boolean deep)
	{
		int index;

		if (isConstructed() == false) throw new IllegalArgumentException(
			"constructed TLV operation not possilbe for primitive TLV");

		// note: the identity of both objects must not be tested with 'equals'
		if (cursor == null || cursor == this)
		{
			// return first child (if any)
			if (_children.size() > 0) return (GenericTlv) _children.get(0);
			else return null;
		}

		assertCursor(cursor);

		if (deep)
		{
			// Pre-order step: go down first. Otherwise climb until an ancestor has a next sibling;
			// reaching this object means the cursor was the last node.
			if (cursor.hasChildren())
			{
				// go down to first child
				return cursor.getChild(0);
			}
			GenericTlv parent = cursor;
			do
			{
				index = parent.getIndex();
				if (index + 1 < parent.getParent().getNumberOfChildren(false))
				{
					return parent.getParent().getChild(index + 1);
				}
				parent = parent.getParent();
			}
			while (parent != this);
		}
		else
		{
			index = cursor.getIndex();
			if (index + 1 < cursor.getParent().getNumberOfChildren(false))
			{
				return cursor.getParent().getChild(index + 1);
			}
		}
		return null;
	}

	/**
	 * Computes the number of child elements in this tree.
	 * @param deep requests for deep calculation
	 * @return number of child elements
	 */
	public int getNumberOfChildren(boolean deep)
	{
		int no = 0;
		if (isConstructed() == false) return 0;
		// With deep set, all descendants are counted. Example: two children, the first holding
		// three, gives 2 + 3 = 5.
		no = _children.size();
		if (deep)
		{
			for (int i = 0; i < _children.size(); i++)
			{
				no += ((GenericTlv) _children.get(i)).getNumberOfChildren(deep);
			}
		}
		return no;
	}

	/**
	 * Returns the parent of this object or null if the object is the root of the sub-tree.
	 * @return n parent or null for root elements
	 */
	public GenericTlv getParent()
	{
		return _parent;
	}

	/**
	 * Returns the structured Tag object holding metadata.
	 * @return tag holding tag number and metadata, do not modify returned object
	 */
	public ITag getTag()
	{
		return _tag;
	}

	/**
	 * Returns the number of bytes the TLV object actually takes up within a {@link #toBytes data block}.
	 * @return size of the TLV object
	 * @throws {@link InvalidDataException} if the values of the length and members becomes larger than a signed int can
	 * hold
	 */
	public int getTlvSize()
	{
		long size;

		// Summed as long so the int overflow check below can fire before the cast.
		size = _tag.getSize();
		size += getLengthSize();
		size += getValueSize();

		if (size > Integer.MAX_VALUE) throw new InvalidDataException("TLV size out of bounds");
		return (int) size;
	}

	/**
	 * Returns the value object from this TLV. The returned object holds the value in binary format.<br>
	 * It is not checked, if this value fits to the length information in the TLV object. By calling this method on a
	 * constructed TLV, the sub-TLVs will be concatenated and returned as Tag length value object.
	 * @return value object from this TLV
	 */
	public Bytes getValue()
	{
		if (isConstructed())
		{
			// For constructed TLVs the value is freshly encoded. For primitive TLVs the internal
			// object itself is returned, so changes to it change this TLV.
			Bytes value = new Bytes(getValueSize());
			for (int i = 0, offset = 0; i < _children.size(); i++)
			{
				offset = ((GenericTlv) _children.get(i)).intoBytes(value, offset);
			}
			return value;
		}
		else
		{
			return _value;
		}
	}

	/**
	 * Returns the length of the value portion if all children are added (if any). The length of the value portion is
	 * the space in bytes which the encoded value includes after the length field. The size of this element can be get
	 * by {@link #getTlvSize}.
	 * @return length of the value part of this Tlv data object, 0 for empty and valueless TLVs
	 * @throws IndexOutOfBoundsException if the number of bytes take up by the length field is bigger than what the
	 * shared length element can hold (currently Integer.MAX_VALUE bytes).
	 */
	public int getValueSize()
	{
		if (isConstructed())
		{
			long size = 0;
			for (int i = 0; i < _children.size(); i++)
			{
				// Each child adds its full tag, length and value size, recursively.
				size += ((GenericTlv) _children.get(i)).getTlvSize();
			}

			if (size > Integer.MAX_VALUE) throw new IndexOutOfBoundsException("value size out of bounds");
			return (int) size;
		}
		else
		{
			return _value.getLength();
		}
	}

	/**
	 * Indicates if this object has children in terms of TLVs. Returns false if this tlv is primitive or constructed
	 * without children.
	 * @return true if children (TLVs) exists.
	 */
	public boolean hasChildren()
	{
		if (isConstructed()) return !_children.isEmpty();
		else return false;
	}

	// override Object

	/**
	 * Computes a hash code for inclusion of this object in a hash map. The following elements of this object are taken
	 * into account: tag, value/children.
	 * @return hash key for this object
	 */
	public int hashCode()
	{
		int result, i;

		result = 17;
		// Uses the same fields as equals, so equal TLVs get equal hash codes.
		result = 37 * result + _tag.hashCode();
		if (_value != null)
		{
			result = 37 * result + _value.hashCode();
		}
		if (_children != null)
		{
			for (i = 0; i < _children.size(); i++)
			{
				result = 37 * result + _children.get(i).hashCode();
			}
		}
		return result;
	}

	/**
	 * Inserts the elements into the given position, inserted elements are palced subsequently to the existing ones. If
	 * the index is given as length, the element is appended to the end.
	 * @param index must be >= 0 and <= length of this list for insert/append
	 * @param tlv may be null, in which case nothing is inserted
	 * @return this
	 */
	public GenericTlv insertChild(int index, GenericTlv tlv)
	{
		int pos;

		// A null tlv returns before the primitive check, so inserting null never throws.
		if (tlv != null)
		{
			if (isConstructed() == false) throw new UnsupportedOperationException(
				"constructed TLV operation not possilbe for primitive TLV");
			// taken from another parent (or none)
			if (this != tlv.getParent())
			{
				// relocate removes the node from its former parent before it is added here.
				tlv.relocate(this);
				_children.add(index, tlv);
			}
			// change order in same object
			else
			{
				// Moving within this list. When the node comes from a lower position it ends up
				// just before the former occupant of index. Example: A B C D, moving A to 3 gives
				// A B C A D, then B C A D. A pos of index or index - 1 already satisfies that, so
				// nothing changes.
				pos = tlv.getIndex();
				if (pos > index)
				{
					_children.remove(pos);
					_children.add(index, tlv);
				}
				else if (pos < index - 1)
				{
					_children.add(index, tlv);
					_children.remove(pos);
				}
			}
		}
		return this;
	}

	/**
	 * Inserts the given element before the given cursor element. If you want to insert the term `after` the cursor
	 * element, the cursor.getNextChild element must be passed.
	 * @param cursor to insert tlv before
	 * @param tlv may be null, in which case nothing is inserted
	 * @return this
	 */
	public GenericTlv insertChild(GenericTlv cursor, GenericTlv tlv)
	{
		assertCursor(cursor);
		int index = cursor.getIndex();
		// Inserts into the cursor's parent, which may be a descendant of this object.
		cursor.getParent().insertChild(index, tlv);
		return this;
	}

	/**
	 * Inserts the elements into the given position, inserted elements are palced subsequently to the existing ones. If
	 * the index is given as length, the elements are appended to the end.
	 * @param index must be >= 0 and <= length of this list for insert/append
	 * @param tlvs maybe null
	 * @return this
	 */
	public GenericTlv insertChildren(int index, GenericTlv[] tlvs)
	{
		if (tlvs != null)
		{
			// Inserting in reverse at a fixed index keeps the array order. Example: X, Y at 1: Y
			// goes in at 1, then X at 1, giving X Y.
			for (int i = tlvs.length - 1; i >= 0; i--)
			{
				insertChild(index, tlvs[i]);
			}
		}
		return this;
	}

	/**
	 * Converts the object into a byte array. This array also contains the tag and length fields of the TLV. The
	 * resulting byte array does not depend on the object so that it can be modified without an impact of the TLV.
	 * The returned array is appended to the given buffer.
	 * @param bytes outputuffer for the data
	 * @param index offset in the buffer to start filling it from
	 * @return next index after the TLV
	 */
	public int intoBytes(Bytes bytes, int index)
	{
		int offset = index;

		// The whole TLV range is checked before anything is written.
		bytes.assertRange(offset, getTlvSize());
		offset = _tag.intoBytes(bytes, offset);
		offset = _tag.getLengthCodec().lengthIntoBytes(getValueSize(), bytes, offset);
		offset = valueIntoBytes(bytes, offset);

		return offset;
	}

	/**
	 * Returns the constructed property of this Tag.
	 * @return true for constructed tags and false for primitive tags
	 */
	public boolean isConstructed()
	{
		return (_children != null);
	}

	/**
	 * Indicates if this tlv neither contains childs if it is constructed or value bytes if it is primitive.
	 * @return true if tag is empty primitive or no child nodes available
	 */
	public boolean isEmpty()
	{
		if (isConstructed())
		{
			return _children.isEmpty();
		}
		else
		{
			return _value.isEmpty();
		}
	}

	/**
	 * Rearranges the TLV tree by changing the parent of this node to the new node. This node is removed from the
	 * children of its former parent. If the new parent is this node or one of its descendants, an
	 * IllegalArgumentException is thrown.
	 * @param newParent the new parent, null detaches this node
	 */
	protected void relocate(GenericTlv newParent)
	{
		// Walking up from the new parent detects whether this node is among its ancestors, which
		// would create a cycle.
		GenericTlv parent = newParent;
		while (parent != null)
		{
			if (parent == this) throw new IllegalArgumentException("illegal request to relocate an ancestor");
			parent = parent.getParent();
		}
		if (_parent != null)
		{
			for (int i = 0; i < _parent._children.size(); i++)
			{
				// Removal is by identity so that an equal sibling is not removed instead.
				if (this == _parent._children.get(i))
				{
					_parent._children.remove(i);
					break;
				}
			}
		}
		_parent = newParent;
	}

	/**
	 * Removes the i-th TLV and returns it. The operation is only supported for constructed TLVs.
	 * @param index must be in range 0 to getNumberOfChilds(false) and must not be negative
	 * @return the removed child
	 * @throws IndexOutOfBoundsException if this TLV is not constructed or if index is out of range
	 */
	public GenericTlv removeChild(int index)
	{
		GenericTlv tlv = null;

		if (isConstructed())
		{
			tlv = (GenericTlv) _children.remove(index);
			tlv._parent = null;
		}
		else
		{
			throw new IndexOutOfBoundsException("constructed TLV operation not possilbe for primitive TLV");
		}
		return tlv;
	}

	/**
	 * Removes the given element from this elements.
	 * @param child must references a child of this object and must not be null
	 * @return this
	 */
	public GenericTlv removeChild(GenericTlv child)
	{
		// The child is removed from its actual parent, which may lie deeper than this object.
		assertCursor(child);
		int index = child.getIndex();
		child.getParent().removeChild(index);
		return this;
	}

	/**
	 * Replaces the child with the given index with the given element. If the second element is already a child of this
	 * object, the elements in this object will be rearranged. Passing null for replacer only removes the given position
	 * in the list.
	 * @param index must be >= 0 and < length of list
	 * @param tlv to be added
	 * @return replaced element
	 */
	public GenericTlv replaceChild(int index, GenericTlv tlv)
	{
		GenericTlv replacedChild = null;
		int pos;

		if (isConstructed())
		{
			if (tlv != null)
			{
				replacedChild = (GenericTlv) _children.get(index);
				// taken from another parent (or none)
				if (this != tlv.getParent())
				{
					// relocate takes the node out of its old parent first. The replaced child is
					// then detached.
					tlv.relocate(this);
					replacedChild._parent = null;
					_children.set(index, tlv);
				}
				// change order in same object
				else
				{
					pos = tlv.getIndex();
					if (pos != index)
					{
						// The node is briefly held twice, then its old slot is removed. Example: A
						// B C with replaceChild(2, A) gives A B A, then B A, and C is returned
						// detached.
						_children.set(index, tlv);
						replacedChild._parent = null;
						_children.remove(pos);
					}
					else
					{
						// Replacing a child with itself changes nothing and returns null.
						replacedChild = null;
					}
				}

			}
			else
			{
				// A null replacement only removes the position and returns the removed child.
				replacedChild = removeChild(index);
			}
		}
		else
		{
			throw new IndexOutOfBoundsException("constructed TLV operationt not possible for primitive TLV");
		}
		return replacedChild;
	}

	/**
	 * Replaces the given child with the element. If the second element is already a child of this object, the elements
	 * in this object will be rearranged. Passing null for replacer only removes the given position in the list.
	 * @param cursor must not be null
	 * @param tlv to be added
	 * @return this
	 */
	public GenericTlv replaceChild(GenericTlv cursor, GenericTlv tlv)
	{
		assertCursor(cursor);
		int index = cursor.getIndex();
		cursor.getParent().replaceChild(index, tlv);
		return this;
	}

	/**
	 * Clears the child elements of this TLV and adds them. Detaches the old children. Same as {@link #clear} followed
	 * by {@link #appendChildren}. Only supported for constructed TLV objects.
	 * @param tlvs maybe null
	 * @return this
	 */
	public GenericTlv setChildren(GenericTlv[] tlvs)
	{
		if (isConstructed())
		{
			// clear detaches old children first, so passing one of them again re-parents it
			// without error.
			clear();
			appendChildren(tlvs);
		}
		else
		{
			throw new UnsupportedOperationException("constructed TLV operationt not possible for primitive TLV");
		}
		return this;
	}

	/**
	 * Sets the tag that should address the contained data.
	 * @param tag not be null, must not be primitive if this Tlv is constructed and must be constructed if this Tlv is
	 * primitive
	 * @return this
	 */
	public GenericTlv setTag(ITag tag)
	{
		// Checked against the current tag so the allocated storage (value or children) still
		// matches.
		if (_tag.isConstructed() != tag.isConstructed()) throw new IllegalArgumentException(
			"constructed property mismatch");

		_tag = tag;
		return this;
	}

	/**
	 * For primitive TLVs, sets the value of this object by copying the given (initailized part of the) given value.
	 * This is a shortcut for calling
	 *
	 * <pre>
	 * setValue (value, 0, -1)
	 * </pre>
	 * @param value must not be null
	 * @return this
	 */
	public GenericTlv setValue(Bytes value)
	{
		// -1 copies the whole given value.
		return setValue(value, 0, -1);
	}

	/**
	 * For primitive TLVs, sets the value of this object by copying the given Bytes. Operation is unsupported for
	 * constructed TLVs.
	 * @param value must not be null
	 * @param index to start copying from
	 * @param len to copy, no more bytes will be copied than existing. Negative means that the whole remaining value
	 * shall be copied, 0 allowed but does not change the object
	 * @return this
	 * @throws RuntimeException if this is a constructed TLV
	 */
	public GenericTlv setValue(Bytes value, int index, int len)
	{
		if (isConstructed()) throw new UnsupportedOperationException(
			"primitive TLV operation not possilbe for constructed TLV");
		_value.assign(value, index, len);
		return this;
	}

	/**
	 * Converts the object into a byte array. This array also contains the tag and length fields of the TLV. The
	 * resulting byte array does not depend on the object so that it can be modified without an impact of the TLV.
	 * @return byte array
	 */
	public Bytes toBytes()
	{
		// The buffer is sized exactly to the TLV, so encoding fills it completely.
		Bytes bytes = new Bytes(getTlvSize());

		int offset = 0;
		offset = _tag.intoBytes(bytes, offset);
		offset = _tag.getLengthCodec().lengthIntoBytes(getValueSize(), bytes, offset);
		valueIntoBytes(bytes, offset);

		return bytes;
	}

	/**
	 * Returns the string form of the encoded tlv.
	 * @return stringified tlv
	 */
	public String toString()
	{
		return toBytes().toString();
	}

	/**
	 * Converts the value of this Tlv object into a byte array which has the size getValueSize(). The resulting byte
	 * array does not depend on the object so that it can be modified without an impact of the TLV. This method returns
	 * the bytes which come after the length in the TLV.
	 * @param bytes target buffer
	 * @param index offset in the buffer to start filling it from
	 * @return index after the last written position
	 * @see #getValueSize
	 */
	public int valueIntoBytes(Bytes bytes, int index)
	{
		if (isConstructed())
		{
			bytes.assertRange(index, getValueSize());
			int offset = index;
			for (int i = 0; i < _children.size(); i++)
			{
				offset = ((GenericTlv) _children.get(i)).intoBytes(bytes, offset);
			}
			return offset;
		}
		else
		{
			// -1 copies the whole value. The next offset is directly after the value bytes.
			bytes.set(index, _value, 0, -1);
			return index + _value.getLength();
		}
	}

	// instance data

	GenericTlv 	_parent;

	private ITag 		_tag;
	private Bytes	 	_value;
	/**
	 * Non-null marks a constructed TLV, null a primitive one.
	 */
	private ArrayList	_children;

}
