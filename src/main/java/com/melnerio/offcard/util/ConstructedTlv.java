package com.melnerio.offcard.util;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contructed TLV
 * <br><br>XML scheme
 * <pre>
 *  &lt;xsd:element name="ConstructedTlv"&gt;
 *     &lt;xsd:complexType&gt;
 *        &lt;xsd:all&gt;
 *           &lt;xsd:element ref="Tag" minOccurs="0"/&gt;
 *           &lt;xsd:element ref="Tlv" minOccurs="0" maxOccurs="unbounded"/&gt;
 *        &lt;/xsd:all&gt;
 *        &lt;xsd:attribute name="Tag" type="xsd:hexBinary" use="required"/&gt;
 *        &lt;xsd:attribute name="Surplus" type="xsd:hexBinary" use="optional"/&gt;
 *     &lt;/xsd:complexType&gt;
 *  &lt;/xsd:element&gt;
 * </pre>
 * <br>The constructed TLV doesn't accept primitive tags per definition (the tag of the TLV must be constructed), unless
 * the non-strict constructors are used.
 * <br>
 * <p>The TLV has a parent/child structure. A constructed TLV accepts constructed TLVs as well as primitive TLVs such as
 * {@link PrimitiveTlv} as children.
 * <br><br>Example:
 * <br>A ConstructedTlv can be created by passing it a <code>Tag</code> and an array of child <code>Tlv</code>s
 * ({@link ConstructedTlv#ConstructedTlv(com.melnerio.offcard.util.Tag,Tlv[])}):
 *  <pre>
 *  ConstructedTlv ctlv = new ConstructedTlv(
 *      new Tag("A1")
 *      , new Tlv[] { new ConstructedTlv(
 *              new Tag("A2")
 *              , new PrimitiveTlv[] {
 *                  new PrimitiveTlv(new Tag("80"), new Bytes("001122"))
 *              }
 *          )
 *          , new ConstructedTlv(
 *              new Tag("A3")
 *              , new PrimitiveTlv[] {
 *                  new PrimitiveTlv(new Tag("81"), new Bytes("aabbcc"))
 *              }
 *          )
 *          , new PrimitiveTlv(new Tag("82"), new Bytes("1234"))
 *      }
 *  );
 * </pre>
 */
public class ConstructedTlv extends Tlv {
    /**
     * Children in encoding order. Every constructor initialises this list, and each removal path
     * below clears the removed child's _parent.
     */
    ArrayList _children;

    /**
     * Variables for serialization support
     * <br><br><div align="center"><i>XML scheme</i></div>
     * <pre>
     *  &lt;xsd:element name="ConstructedTlv"&gt;
     *      &lt;xsd:complexType&gt;
     *          &lt;xsd:all&gt;
     *              &lt;xsd:element ref="Tag" minOccurs="0"/&gt;
     *              &lt;xsd:element ref="Tlv" minOccurs="0" maxOccurs="unbounded"/&gt;
     *          &lt;/xsd:all&gt;
     *          &lt;xsd:attribute name="Tag" type="xsd:hexBinary" use="required"/&gt;
     *          &lt;xsd:attribute name="Surplus" type="xsd:hexBinary" use="optional"/&gt;
     *       &lt;/xsd:complexType&gt;
     *   &lt;/xsd:element&gt;
     * </pre>
     */
    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName("ConstructedTlv");
        String TagAttributeName = "Tag";
        String SurplusAttributeName = "Surplus";
    }

    /**
     * Constructor of an empty constructed TLV
     */
    public ConstructedTlv() {
        // The inherited default tag is forced to constructed, so even an empty instance keeps this
        // class's rule that its tag is constructed.
        _tag.setConstructed(true);
        _children = new ArrayList();
    }

    /**
     * Constructor of a constructed TLV out of a byte representation
     *
     * @param tlv   TLV byte representation
     */
    public ConstructedTlv(Bytes tlv) {
        this(tlv, true);
    }

    /**
     * Constructor of a constructed TLV out of a byte representation
     *
     * @param tlv       TLV byte representation
     * @param strict    strict parsing of the tag (true) or not (false)
     */
    public ConstructedTlv(Bytes tlv, boolean strict) {
        this(tlv, strict, false);
    }

    /**
     * Constructor of a constructed TLV out of a byte representation
     *
     * @param tlv               TLV byte representation
     * @param strict            strict parsing of the tag (true) or not (false)
     * @param surplusAllowed    extract the surplus bytes (true) or throw an exception (false)
     */
    public ConstructedTlv(Bytes tlv, boolean strict, boolean surplusAllowed) {
        try {
            // One-element array used as an in/out cursor: the tag and length parsers advance it
            // past what they consume.
            int[] it = new int[] {0};
            Tag t = new Tag(tlv, it);
            if (strict && !t.isConstructed())
                throw new IllegalArgumentException("specified tag is not constructed");
            _tag = t;
            _children = new ArrayList();
            // After this call it[0] points at the first value byte, and length is the declared
            // value size.
            int length = internalValueFromBytes(tlv, it);
            setValue(tlv, it[0], length, strict);
            // it[0] now points one past the value. Any bytes left after this point are surplus.
            it[0] += length;
            if (surplusAllowed) {
                // Trailing bytes after the TLV are kept as surplus. For example, "A1 03 80 01 11
                // FF" ends the TLV at index 5 of 6, so the surplus is the single byte "FF".
                if (it[0] != tlv.getLength())
                    _surplus = tlv.getRight(tlv.getLength() - it[0]);
            } else if (it[0] != tlv.getLength())
                throw new IllegalArgumentException("surplus bytes");

        } catch (IndexOutOfBoundsException e) {
            // Reading past the end of truncated input is reported as a malformed argument rather
            // than an index error.
            throw new IllegalArgumentException("invalid tlv byte representation: " + e.getMessage());

        }

    }

    /**
     * Constructor of a constructed TLV out of a byte representation starting at an index
     *
     * @param tlv   TLV byte representation
     * @param it    the <i>index</i> of the first byte of the specified tlv (input/output)
     */
    public ConstructedTlv(Bytes tlv, int[] it) {
        this(tlv, it, true);
    }

    /**
     * Constructor of a constructed TLV out of a byte representation starting at an index
     *
     * @param tlv       TLV byte representation
     * @param it        the "start index" of the first byte of the specified tlv (input) and the index following the last byte of
     *                  the TLV (output)
     * @param strict    strict parsing of the tag (true) or not (false)
     */
    public ConstructedTlv(Bytes tlv, int[] it, boolean strict) {
        // Here the caller's index array is advanced in place, so on return it[0] is one past the
        // whole TLV.
        super(new Tag(tlv, it));
        if (strict && !getTag().isConstructed())
            throw new IllegalArgumentException("specified tag is not constructed");
        _children = new ArrayList();
        int length = internalValueFromBytes(tlv, it);
        setValue(tlv, it[0], length, strict);
        it[0] += length;

    }

    /**
     * Constructor of a constructed TLV out of a hexa string
     *
     * @param tlv   Hexa string representation of the TLV
     */
    public ConstructedTlv(String tlv) {
        this(new Bytes(tlv));
    }

    /**
     * Constructor of a constructed TLV out of a String representation
     *
     * @param tlv               TLV String representation
     * @param surplusAllowed    extract the surplus bytes (true) or not (false)
     */
    public ConstructedTlv(String tlv, boolean surplusAllowed) {
        this(new Bytes(tlv), true, surplusAllowed);
    }

    /**
     * Constructor of a constructed TLV out of a tag and a value
     *
     * @param tag       Hexa representation of the tag
     * @param value     value bytes, parsed as the TLV structure of the children
     */
    public ConstructedTlv(String tag, Bytes value) {
        this(new Tag(tag));
        setValue(value);
    }

    /**
     * Constructor of a constructed TLV out of a tag and a portion of bytes starting at an index. The portion of bytes is
     * parsed as the TLV structure making up the "value" of the constructed TLV.
     *
     * @param tag       Hexa representation of a Tag
     * @param value     bytes to extract a portion of bytes to be considered as a "value"
     * @param index     index start address in the *bytes*
     * @param size      size of the expected portion of bytes treated as a "value"
     */
    public ConstructedTlv(String tag, Bytes value, int index, int size) {
        this(new Tag(tag));
        setValue(value, index, size);
    }

    /**
     * Constructor of a constructed TLV out of a tag and a string (value)
     *
     * @param tag   Hexa representation of the tag
     * @param value Hexa string representation of the tag value
     */
    public ConstructedTlv(String tag, String value) {
        this(tag, new Bytes(value));
    }

    /**
     * Constructor of a constructed TLV out of a tag
     *
     * @param tag   tag of the constructed TLV
     */
    public ConstructedTlv(Tag tag) {
        // Unlike the (Tag, boolean) variant, this constructor always rejects a primitive tag.
        super(tag);
        if (!getTag().isConstructed())
            throw new IllegalArgumentException("specified tag is not constructed");
        _children = new ArrayList();
    }

    /**
     * Constructor of a constructed TLV out of a tag
     *
     * @param tag       tag of the constructed TLV
     * @param strict    strict parsing of the tag (true) or not (false)
     */  
    public ConstructedTlv(Tag tag, boolean strict) {
        super(tag);
        // With strict false a primitive tag is accepted and stored as it is.
        if (strict && !tag.isConstructed())
            throw new IllegalArgumentException("specified tag is not constructed");
        _children = new ArrayList();
    }

    /**
     * Constructor of a constructed TLV out of a tag and a portion of bytes. The portion of bytes is parsed as the TLV
     * structure making up the "value" of the constructed TLV.
     *
     * @param tag       tag of the constructed TLV
     * @param value     bytes to be considered as a "value"
     */
    public ConstructedTlv(Tag tag, Bytes value) {
        this(tag);
        try {
            setValue(value);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException();

        }

    }

    /**
     * Constructor of a constructed TLV out of a tag and a portion of bytes starting at an index. The portion of bytes is
     * parsed as the TLV structure making up the "value" of the created TLV.
     *
     * @param tag   tag of the constructed TLV
     * @param value bytes to extract a portion of bytes to be considered as a "value"
     * @param ofs   index start address in the *bytes*
     * @param len   size of the expected portion of bytes treated as a "value"
     */
    public ConstructedTlv(Tag tag, Bytes value, int ofs, int len) {
        this(tag);
        setValue(value, ofs, len);

    }

    /**
     * Constructor of a constructed TLV out of a tag and a portion of bytes starting at an index. The portion of bytes is
     * parsed as the TLV structure making up the "value" of the created TLV.
     *
     * @param tag       tag of the constructed TLV
     * @param value     bytes to extract a portion of bytes to be considered as a "value"
     * @param ofs       index start address in the *bytes*
     * @param len       size of the expected portion of bytes treated as a "value"
     * @param strict    strict parsing of the tag (true) or not (false)
     */
    public ConstructedTlv(Tag tag, Bytes value, int ofs, int len, boolean strict) {
        this(tag, strict);
        setValue(value, ofs, len, strict);
    }

    /**
     * Constructor (shortcut) of a constructed TLV out of a tag and an set of children TLVs
     * @param tag the tag
     * @param children array of <code>Tlv</code> that should define the value of this constructed TLV
     */
    public ConstructedTlv(Tag tag, Tlv[] children) {
    	this(tag);
    	appendChildren(children);
    }

    public ConstructedTlv(Tag tag, Tlv[] children, boolean strict) {
        this(tag, strict);
        appendChildren(children);
    }

    /**
     * Appending a TLV as the last child
     *
     * @param child TLV to append
     *
     * @return the TLV itself
     */
    public Tlv appendChild(Tlv child) {
        // Null children are ignored without error.
        if (child != null) {
            child.relocate(this);
            _children.add(child);
        }
        return this;
    }

    /**
     * Appending the TLVs parsed from a byte representation as children
     *
     * @param tlv the TLVs byte representation
     *
     * @return the TLV itself
     */
    public Tlv appendValue(Bytes tlv) {
        try {
            // The whole byte string, from 0 to the end, is parsed as consecutive TLVs and appended
            // after the existing children.
            _children.addAll(internalCreateTlvs(tlv, 0, -1, this));
            return this;

        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException();

        }

    }

    /**
     * A cursor must be a descendant at any depth, not this TLV itself. The walk goes up the parent
     * chain until it reaches this TLV or runs out of parents.
     */
    void assertCursor(Tlv cursor) {
        if (cursor == null || cursor == this)
            throw new IllegalArgumentException("invalid cursor child TLV");

        ConstructedTlv parent = cursor.getParent();
        while (parent != null) {
            if (parent == this)
                return;
            parent = parent.getParent();

        }
        throw new IllegalArgumentException("invalid cursor child TLV");

    }

    /**
     * Clearing the constructed TLV value
     *
     * @return the cleared constructed TLV value
     */
    public Tlv clearValue() {
        // Parent links are cleared before the list is emptied, so removed children no longer pass
        // assertCursor for this TLV.
        for (int i = 0; i < _children.size(); i++) {
            ((Tlv)_children.get(i))._parent = null;

        }
        _children.clear();
        return this;
    }

    /**
     * Cloning the TLV
     *
     * @return a copy of the TLV
     */
    public Object clone() {
        ConstructedTlv clone = (ConstructedTlv)super.clone();
        // The copied list first holds the original children. Each slot is then replaced by a deep
        // copy whose parent is the clone, so the two trees share no children.
        clone._children = (ArrayList)_children.clone();
        for (int i = 0; i < _children.size(); i++) {
            Tlv child = (Tlv)((Tlv)_children.get(i)).clone();
            child._parent = clone;
            clone._children.set(i, child);

        }
        return clone;
    }

    /**
     * Check the equality between 2 TLVs
     *
     * @param obj TLV to compare
     *
     * @return TRUE if equal else FALSE
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof ConstructedTlv))
            return false;

        ConstructedTlv o = (ConstructedTlv)obj;
        if (!super.equals(o))
            return false;

        // Children are compared in order, so the same children in a different order are not equal.
        if (_children.size() != o._children.size())
            return false;

        for (int i = 0; i < _children.size(); i++)
            if (!_children.get(i).equals(o._children.get(i)))
                return false;

        return true;

    }

    /**
     * Searching a TLV inside the current constructed TLV level. The TLV is searched from the first position. In case several TLVs match
     * with the requested tag, the method returns the first one found.
     *
     * @param tag       tag of the TLV inside the current level or deeper
     * @param deep      Depth of search inside the constructed TLV (TRUE to search deeper else FALSE to search one level)
     *
     * @return the TLV found inside the current level of the TLV or NULL if not found
     */
    public Tlv findChild(Tag tag, boolean deep) {
        for (int index = 0; index < _children.size(); index++) {
            Tlv child = (Tlv)_children.get(index);
            // The search is depth-first pre-order: a child is tested before its own subtree, and
            // that subtree before the next sibling.
            if (child.getTag().equals(tag)) {
                return child;

            }
            if (deep) {
                Tlv result = child.findChild(tag, deep);
                if (result != null)
                    return result;

            }
        }
        return null;
    }

    /**
     * Searching a TLV inside the current constructed TLV level. The TLV is searched from a particular cursor
     * (a TLV or a sub-TLVs contained inside the TLV structure). In case several TLVs match with the requested
     * tag, the method returns the first one found.
     *
     * @param tag       tag of the TLV inside the current level or deeper
     * @param cursor    Tlv cursor from where starting the search (exclusive)
     * @param deep      Depth of search inside the constructed TLV (true to search deeper else false to search one level)
     *
     * @return the TLV found inside the current level of the TLV or null if not found
     */
    public Tlv findChild(Tag tag, Tlv cursor, boolean deep) {
        // A null cursor, or this TLV itself, means searching from the beginning.
        if (cursor == null || cursor == this)
            return findChild(tag, deep);

        assertCursor(cursor);

        if (deep) {
            // In pre-order the cursor's descendants come right after it, so they are searched
            // first.
            Tlv child = cursor.findChild(tag, true);
            if (child != null)
                return child;

            // Then the siblings after the cursor are searched, followed by those after each
            // ancestor in turn, stopping once the parent reached is this TLV.
            Tlv current = cursor;
            do {
                for (int i = current.getIndex() + 1; i < current.getParent().getNumberOfChildren(false); i++) {
                    Tlv child2 = current.getParent().getChild(i);
                    if (child2.getTag().equals(tag))
                        return child2;

                    child2 = child2.findChild(tag, true);
                    if (child2 != null)
                        return child2;

                }
                current = current.getParent();
            } while (current != this);

        } else {
            // A shallow search only looks at later siblings of the cursor, which may sit at any
            // depth below this TLV.
            for (int i = cursor.getIndex() + 1; i < cursor.getParent().getNumberOfChildren(false); i++) {
                Tlv child2 = cursor.getParent().getChild(i);
                if (child2.getTag().equals(tag))
                    return child2;

            }
        }
        return null;
    }

    /**
     * Initializing the TLV from an array of bytes (starting at a particular index)
     *
     * @param s     array of bytes (tag, length, value)
     * @param ofs   index corresponding to the first byte of the tag
     *
     * @return the end of the tlv structure
     */
    public int from(Bytes s, int ofs) {
        // The tag is checked before any change, but the children are replaced before the tag is
        // set. A parse failure in setValue leaves the old tag in place.
        int[] it = new int[] {ofs};
        Tag t = new Tag(s, it);
        if (!t.isConstructed())
            throw new IllegalArgumentException("specified tag is not constructed");
        int length = internalValueFromBytes(s, it);
        setValue(s, it[0], length);
        setTag(t);
        // Returns the index one past the value, so consecutive TLVs can be read in a loop.
        return it[0] + length;
    }

    /**
     * Getting the child at index position
     * Warning: the position <i>index</i> is relative to the "parent" TLV
     *
     * @param index position of the child in parent TLV
     *
     * @return TLV corresponding to child at position index
     */
    public Tlv getChild(int index) {
        return (Tlv)_children.get(index);
    }

    /**
     * Getting all children of the constructed TLV
     *
     * @return array of TLV children
     *
     */
    public Tlv[] getChildren() {
        // This is a new array, so changing it does not change this TLV's children.
        return (Tlv[])_children.toArray(new Tlv[_children.size()]);
    }

    /**
     * Getting the next child starting from a cursor. The cursor (optional argument) refers to a TLV (primitive or constructed) or
     * sub-TLVs (primitive or constructed) contained inside the TLV structure
     *
     * @param cursor    Tlv to search from (exclusive)
     * @param deep      TRUE search deeper in the TLVs structure else FALSE search one level
     *
     * @return Tlv following the cursor inside the TLV's structure
     */
    public Tlv getNextChild(Tlv cursor, boolean deep) {
        // With no cursor, the first direct child is returned, or null when there are none.
        if (cursor == null || cursor == this) {
            if (_children.size() > 0)
                return (Tlv)_children.get(0);
            else
                return null;
        }
        assertCursor(cursor);

        if (deep) {
            // The pre-order successor of the cursor is its first child if it has one. Otherwise it
            // is the next sibling of the cursor or of the nearest ancestor that has one, stopping
            // at this TLV.
            if (cursor.hasChildren())
                return cursor.getChild(0);

            Tlv current = cursor;
            do {
                int index = current.getIndex();
                if (index + 1 < current.getParent().getNumberOfChildren(false))
                    return current.getParent().getChild(index + 1);
                current = current.getParent();
            } while (current != this);
        } else {
            int index = cursor.getIndex();
            if (index + 1 < cursor.getParent().getNumberOfChildren(false))
                return cursor.getParent().getChild(index + 1);

        }
        return null;
    }

    /**
     * Getting the number of children of the current constructed TLV
     *
     * @param deep Depth of search inside the constructed TLV (TRUE to search deeper else FALSE to search one level)
     *
     * @return number of children inside the constructed TLV
     */
    public int getNumberOfChildren(boolean deep) {
        // A deep count includes every descendant. For example, A1 holding A2 (one child) and 82
        // counts 2 when shallow and 3 when deep.
        int sum = _children.size();
        if (deep) {
            for (int i = 0; i < _children.size(); i++)
                sum += ((Tlv)_children.get(i)).getNumberOfChildren(deep);

        }
        return sum;
    }

    /**
     * Returning the value of the TLV, i.e. the concatenated byte representations of all children.
     *
     * @return the bytes corresponding to the TLV value (children)
     */
    public Bytes getValue() {
        // The buffer is sized exactly to the sum of the children's encodings. Each intoBytes call
        // returns the offset where the next child starts.
        Bytes bytes = new Bytes(getValueSize());
        int ofs = 0;
        for (int i = 0; i < _children.size(); i++)
            ofs = (((Tlv)_children.get(i)).intoBytes(bytes, ofs));

        return bytes;
    }

    /**
     * Returning the size of the value of the TLV (in bytes), i.e. the sum of the TLV sizes of all children.
     *
     * @return value size
     */
    public int getValueSize() {
        // Summing in a long lets an int overflow be detected instead of wrapping to a negative
        // size.
        long result = 0;
        for (int i = 0; i < _children.size(); i++)
            result += (long)(((Tlv)_children.get(i)).getTlvSize());

        if (result > Integer.MAX_VALUE)
            throw new IndexOutOfBoundsException("value size out of bounds");

        return (int)result;

    }

    /**
     * Returning the size of the value of the TLV (in bytes) using minimum and maximum values
     *
     * @param minLengthSize the minimum size of the length
     * @param maxLengthSize the maximum size of the length
     *
     * @return the size of the value of the TLV (in bytes)
     */
    public int getValueSize(int minLengthSize, int maxLengthSize) {
        long result = 0;
        for (int i = 0; i < _children.size(); i++)
            result += (long)(((Tlv)_children.get(i)).getTlvSize(minLengthSize, maxLengthSize));

        if (result > Integer.MAX_VALUE)
            throw new IndexOutOfBoundsException("value size out of bounds");

        return (int)result;

    }

    /**
     * Testing whether there are child TLVs
     * @return TRUE if some child TLV, FALSE else
     */
    public boolean hasChildren() {
        return !_children.isEmpty();
    }

    /**
     * Coding of the TLV
     *
     * @return Calculation of the hash code of the TLV
     */
    public int hashCode() {
        // An order-sensitive combination of the children, consistent with equals comparing
        // children in order.
        int result = super.hashCode();
        for (int i = 0; i < _children.size(); i++)
            result = 37 * result + ((Tlv)_children.get(i)).hashCode();

        return result;

    }

    /**
     * Inserting the TLV received as a child at index position.
     * Warning: the position <i>index</i> is relative to the "parent" TLV.
     *
     * @param index position where insert the child in the parent TLV
     * @param child TLV to insert at the position "index"
     *
     * @return Parent TLV
     */
    public Tlv insertChild(int index, Tlv child) {
        if (child != null) {
            // A child from another parent, or from none, is relocated here and inserted before the
            // current occupant of index.
            if (this != child.getParent()) {
                child.relocate(this);
                _children.add(index, child);
            } else {
                int i = child.getIndex();
                // Moving a child backward: it is removed first, which leaves the target index
                // unchanged.
                if (i > index) {
                    _children.remove(i);
                    _children.add(index, child);
                } else if (i < index - 1) {
                    // Moving forward: it is added first and its old slot removed afterwards, so
                    // the removal does not shift the target. For example, with [A,B,C,D], moving A
                    // to 3 gives [A,B,C,A,D] and then [B,C,A,D]. When i is index or index-1 the
                    // child is already in place and nothing happens.
                    _children.add(index, child);
                    _children.remove(i);
                }
            }
        }
        return this;
    }

    /**
     * Inserting a TLV just before a cursor inside the current constructed TLV. The TLV is inserted just before the cursor <i>cursor</i>
     *
     * @param cursor    Tlv cursor (cannot be null)
     * @param child     Tlv inserted before the cursor
     *
     * @return current constructed TLV with the new inserted TLV
     */
    public Tlv insertChild(Tlv cursor, Tlv child) {
        // The child goes into the cursor's own parent, which may be a deeper descendant rather
        // than this TLV.
        assertCursor(cursor);
        int i = cursor.getIndex();
        cursor.getParent().insertChild(i, child);
        return this;
    }

    /**
     * Inserting an array of Tlvs as children of the current TLV at the position <i>index</i>, keeping their order.
     *
     * @param index     Position of insertion
     * @param children  Array of TLVs
     *
     * @return current TLV
     */
    public Tlv insertChildren(int index, Tlv[] children) {
        // Each element is inserted at the same index from last to first, so they end up in array
        // order.
        if (children != null)
            for (int i = children.length - 1; i >= 0; i--)
                insertChild(index, children[i]);

        return this;
    }

    /**
     * Testing whether the TLV is constructed or not.
     *
     * @return always TRUE (the method overloads the similar one of the parent class)
     */
    public boolean isConstructed() {
        return true;
    }

    /**
     * Testing whether the TLV is empty or not. An empty TLV contains no subordinate TLVs.
     *
     * @return TRUE if the TLV is empty else FALSE
     */
    public boolean isEmpty() {
        return _children.isEmpty();
    }

    /**
     * de-serialization
     *
     * @param elt root element of the serializable object
     *
     * @throws XmlLoadException exception from misplaced tag or not found tag or value format error
     */
    public void loadXml(Element elt) throws XmlLoadException {
        try {
            setTag(new Tag(elt.getAttribute(Xml.TagAttributeName)));
            String surplus = elt.getAttribute(Xml.SurplusAttributeName);
            // DOM getAttribute returns "" for a missing attribute, and that is read as no surplus.
            _surplus = surplus.length() <= 0 ? null : new Bytes(surplus);
            clearValue();

            NodeList cnl = elt.getChildNodes();
            for (int i = 0; i < cnl.getLength(); i++) {
                // Text, comment and other non-element nodes between children are skipped.
                if (cnl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Tlv child = (Tlv)ModelTransformer.createModelFromXmlNode((Element)cnl.item(i));
                    // The parent link is set directly because a freshly created child has no
                    // previous parent to detach from.
                    child._parent = this;
                    _children.add(child);

                }
            }

        } catch (XmlLoadException e) {
            // This is re-thrown unchanged so a nested child's load error is not wrapped a second
            // time.
            throw e;

        } catch (Exception e) {
            throw new XmlLoadException(this, e);

        }

    }

    /**
     * Removing a child specified by its position inside the TLV
     *
     * @param index position of the child in the TLV structure
     *
     * @return the removed Tlv
     */
    public Tlv removeChild(int index) {
        Tlv child = (Tlv)_children.remove(index);
        child._parent = null;
        return child;
    }

    /**
     * Removing a child specified by a cursor inside the current TLV
     *
     * @param cursor    cursor on the child to remove
     * @return the parent TLV
     */
    public Tlv removeChild(Tlv cursor) {
        assertCursor(cursor);

        int i = cursor.getIndex();
        // The child is removed from the cursor's own parent. The return value is this TLV, not the
        // removed child.
        cursor.getParent().removeChild(i);
        return this;
    }

    /**
     * Replacing a child at the index position
     * <br><br>Remark:
     * If <i>child</i> is null, the child at the <i>index</i> position is removed.
     *
     * @param index position of the child to replace
     * @param child new TLV replacing the existing TLV at index position
     *
     * @return replaced TLV, or null if the child already is at the index position
     */
    public Tlv replaceChild(int index, Tlv child) {
        Tlv replaced = null;

        // A null child means removal, and the removed TLV is returned.
        if (child != null) {
            replaced = (Tlv)_children.get(index);
            if (this != child.getParent()) {
                child.relocate(this);
                replaced._parent = null;
                _children.set(index, child);
            } else {
                int i = child.getIndex();
                // The child is already in this list. It overwrites slot index and its old slot is
                // then removed, so when i < index it ends up at index-1. For example,
                // replaceChild(2, A) on [A,B,C] gives [B,A], and C is returned.
                if (i != index) {
                    _children.set(index, child);
                    replaced._parent = null;
                    _children.remove(i);
                } else
                    replaced = null;

            }
        } else
            replaced = removeChild(index);

        return replaced;
    }

    /**
     * Replacing a child specified by a cursor with the TLV received as parameter - the new TLV to replace
     *
     * @param cursor cursor on the child to replace (cannot be null)
     * @param newTlv new TLV replacing the TLV at the cursor position
     *
     * @return parent TLV i.e the current Tlv (<i>this</i>) instance
     */
    public Tlv replaceChild(Tlv cursor, Tlv newTlv) {
        assertCursor(cursor);
        int i = cursor.getIndex();
        cursor.getParent().replaceChild(i, newTlv);
        return this;
    }

    /**
     * Serialize the object
     *
     * @param parentElt root element in which serializable element should be inserted
     * @return serialized object
     *
     * @throws XmlSaveException exception from all detected issues during the saving to a XML DOM object
     */
    public Element saveXml(Element parentElt) throws XmlSaveException {
        return saveXml(parentElt, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
    }

    /**
     * Serialize the object with an XML element name
     *
     * @param parentElt root element in which serializable element should be inserted
     * @param elementName name of the root xml element of the serializable object
     * @return serialized object
     *
     * @throws XmlSaveException exception from all detected issues during the saving to a XML DOM object
     */
    public Element saveXml(Element parentElt, String elementName) throws XmlSaveException {
        return saveXml(parentElt, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), elementName);
    }

    /**
     * Serialize the object with a namespace
     *
     * @param parentElt     DOM parent node to attach the serialized element to
     * @param namespaceUri  namespace in which the element is created
     * @param prefix        namespace prefix
     * @param elementName   name of the root xml element of the serializable object
     *
     * @return serialized object
     *
     * @throws XmlSaveException exception from all detected issues during the saving to a XML DOM object
     */
    public Element saveXml(Element parentElt, String namespaceUri, String prefix, String elementName) throws XmlSaveException {
        try {

            Element elt = Util.Dom.createElementNs(parentElt, namespaceUri, prefix, elementName, Xml.ElementName);

            elt.setAttribute(Xml.TagAttributeName, _tag.toString());
            if (_surplus != null)
                elt.setAttribute(Xml.SurplusAttributeName, _surplus.toString());
            // A null element name lets each child use its own default element name under the same
            // namespace and prefix.
            for (int i = 0; i < _children.size(); i++)
                ((Tlv)_children.get(i)).saveXml(elt, namespaceUri, prefix, null);

            parentElt.appendChild(elt);

            return elt;

        } catch (XmlSaveException e) {
            throw e;

        } catch (Exception e) {
            throw new XmlSaveException(this, e);

        }

    }

    /**
     * Setting the array of children TLVs of the constructed TLV
     *
     * @param children array of children TLVs
     *
     * @return the TLV itself
     */
    public Tlv setChildren(Tlv[] children) {
        // Old children are detached before the new ones are appended, so none keep this TLV as
        // parent.
        clearValue();
        appendChildren(children);
        return this;
    }

    /**
     * Setting the tag of the TLV
     *
     * @param tag the constructed tag
     *
     * @return the TLV itself
     */
    public Tlv setTag(Tag tag) {
        // This overload always requires a constructed tag. The two-argument overload can skip the
        // check.
        if (!tag.isConstructed())
            throw new IllegalArgumentException("tag is primitive");
        _tag = tag;
        return this;
    }

    /**
     * Set the tag of the TLV.<br>
     * If strict parameter is true, only set the tag if it is constructed.<br>
     * If false, set the tag without any checking (dangerous).
     *
     * @param tag the tag
     * @param strict if this is true the tag has to be constructed else throw an IllegalArgumentException
     * @return the TLV itself
     */
    public Tlv setTag(Tag tag, boolean strict) {
        if (strict && !tag.isConstructed())
            throw new IllegalArgumentException("tag is primitive");
        _tag = tag;
        return this;
    }

    /**
     * Setting the value of the TLV (a portion of bytes), starting by the beginning.
     * Warning: the <i>value</i> is considered as a TLVs structure
     *
     * @param value array of bytes containing the TLVs structure starting by the beginning
     *
     * @return the TLV itself
     */
    public Tlv setValue(Bytes value) {
        return setValue(value, 0, -1);

    }

    /**
     * Setting the value of the TLV (a portion of bytes). 
     * The portion of bytes is identified by an index and a length (in bytes).
     * Warning: the <i>value</i> is considered as a TLVs structure
     *
     * @param value array of bytes containing the TLVs structure
     * @param ofs   index start address in the *bytes*
     * @param len   number of bytes of the TLVs structure starting at <i>ofs</i>. If *len* equals -1 then the
     *              rest of the bytes from <i>ofs</i> to the end is taken.
     * @return the TLV itself
     */
    public Tlv setValue(Bytes value, int ofs, int len) {
        // The new children are parsed before the old ones are cleared, so a parse failure leaves
        // the current children unchanged. The value -1 for len means up to the end of value.
        ArrayList aL = internalCreateTlvs(value, ofs, len, this);
        clearValue();
        _children = aL;
        return this;
    }

    public Tlv setValue(Bytes value, int ofs, int len, boolean strict) {
        ArrayList aL = internalCreateTlvs(value, ofs, len, this, strict);
        clearValue();
        _children = aL;
        return this;
    }

    /**
     * Copying the TLV value into an array of bytes (starting at a particular index *index*)
     *
     * @param tlv   Bytes set containing the TLV value
     * @param ofs   index corresponding to the first byte of the TLV value
     * @return the next address in *bytes* corresponding to the end of the TLV value + 1
     */
    public int valueIntoBytes(Bytes tlv, int ofs) {
        // The range for the whole value is checked before any child is written.
        tlv.assertRange(ofs, getValueSize());
        int i = ofs;
        for (int j = 0; j < _children.size(); j++)
            i = ((Tlv)_children.get(j)).intoBytes(tlv, i);

        return i;
    }

    /**
     * Copying the TLV value into an array of bytes (starting at a particular index *index*) with a maximum size
     * of the length field.
     *
     * @param tlv               set of bytes containing the TLV value
     * @param ofs               index corresponding to the first byte of the TLV value
     * @param minLengthSize     size of the minimum encoding of the length
     * @param maxLengthSize     size of the maximum encoding of the length
     *
     * @return the next address in *bytes* corresponding to the end of the TLV value + 1
     */
    public int valueIntoBytes(Bytes tlv, int ofs, int minLengthSize, int maxLengthSize) {
        tlv.assertRange(ofs, getValueSize(minLengthSize, maxLengthSize));
        int i = ofs;
        for (int j = 0; j < _children.size(); j++)
            i = ((Tlv)_children.get(j)).intoBytes(tlv, i, minLengthSize, maxLengthSize);

        return i;
    }



}
