package com.melnerio.offcard.util;

/**
 * Iterator for a subtree of TLV recursive structures
 */
public class TlvIterator {

    /**
     * The associated TLV. It is the root of every traversal, and bubbling up in the deep searches
     * stops here, so its own siblings and parent are never reached.
     */
    private Tlv _start;
    /**
     * This is either the start or a TLV below it. While it is the start itself, the iterator
     * counts as associated.
     */
    private Tlv _cursor;

    TlvIterator(Tlv start) {
        _start = start;
        _cursor = start;
    }

    /**
     * Only successful moves go through here, so every method that returns null leaves the cursor
     * where it was.
     */
    private Tlv assignCursor(Tlv newCurrent) {
        _cursor = newCurrent;
        return _cursor;
    }

    /**
     * Pre-order depth-first search over the start's children. A matching child wins over matches
     * inside it, and an earlier child's whole subtree is searched before the next child.
     */
    Tlv findFirst(Tag tag, boolean deep) {
        for (int i = 0; i < _start.getNumberOfChildren(false); i++) {
            Tlv child = _start.getChild(i);
            if (tag.equals(child.getTag())) {
                return assignCursor(child);
            }
            if (deep) {
                // inspect the descendants of the child
                TlvIterator deepIter = child.iterator();
                Tlv found = deepIter.findFirst(tag, true);
                if (found != null) {
                    return assignCursor(found);
                }
            }
        }
        return null;
    }

    /**
     * Same search order as the tag variant, but matches whole TLVs through Tlv.equals.
     */
    Tlv findFirst(Tlv tlv, boolean deep) {
        for (int i = 0; i < _start.getNumberOfChildren(false); i++) {
            Tlv child = _start.getChild(i);
            if (tlv.equals(child)) {
                return assignCursor(child);
            }
            if (deep) {
                // inspect the descendants of the child
                TlvIterator deepIter = child.iterator();
                Tlv found = deepIter.findFirst(tlv, true);
                if (found != null) {
                    return assignCursor(found);
                }
            }
        }
        return null;
    }

    /**
     * search and return TLV with specified tag. The search behaviour is described with getNext(..)
     *
     * @param tag tag to be searched for
     * @param deep flag whether children and descendants shall be searched deeply
     * @return TLV, null in case no matching TLV has been found
     */
    public Tlv findNext(String tag, boolean deep) {
        return findNext(new Tag(tag), deep);
    }

    /**
     * search and return TLV with specified tag. The search behaviour is described with getNext(..)
     *
     * @param tag tag type to be searched for
     * @param deep flag whether children and descendants shall be searched deeply
     * @return TLV, null in case no matching TLV has been found
     */
    public Tlv findNext(Tag tag, boolean deep) {
        // From the associated TLV the search covers only its children, or its whole subtree when
        // deep.
        if (isAssociated()) {
            return findFirst(tag, deep);
        } else {
            Tlv current = _cursor;
            if (deep) {
                // A deep search first looks inside the current TLV, then in each later sibling and
                // its subtree. It then moves up one level and repeats with the parent's later
                // siblings, until it reaches the start.
                TlvIterator iter = current.iterator();
                Tlv found = iter.findFirst(tag, true);
                if (found != null) {
                    return assignCursor(found);
                } else {
                    do {
                        for (int i = current.getIndex() + 1; i < current.getParent().getNumberOfChildren(false); i++) {
                            Tlv sibling = current.getParent().getChild(i);
                            if (tag.equals(sibling.getTag())) {
                                return assignCursor(sibling);
                            }
                            iter = sibling.iterator();
                            found = iter.findFirst(tag, true);
                            if (found != null) {
                                return assignCursor(found);
                            }
                        }
                        current = current.getParent();
                    } while (current != _start);
                }
            } else {
                // A shallow search only looks at later siblings of the current TLV, not at its
                // children or at the parent's siblings.
                for (int i = current.getIndex() + 1; i < current.getParent().getNumberOfChildren(false); i++) {
                    Tlv sibling = current.getParent().getChild(i);
                    if (tag.equals(sibling.getTag())) {
                        return assignCursor(sibling);
                    }
                }
            }
        }
        return null;
    }

    /**
     * search and return TLV. The search behaviour is described with getNext(..)
     *
     * @param tlv       TLV to search for
     * @param deep flag whether children and descendants shall be searched deeply
     * @return TLV, null in case no matching TLV has been found
     */
    public Tlv findNext(Tlv tlv, boolean deep) {
        if (isAssociated()) {
            return findFirst(tlv, deep);
        } else {
            Tlv current = _cursor;
            if (deep) {
                TlvIterator iter = current.iterator();
                Tlv found = iter.findFirst(tlv, true);
                if (found != null) {
                    return assignCursor(found);
                } else {
                    do {
                        for (int i = current.getIndex() + 1; i < current.getParent().getNumberOfChildren(false); i++) {
                            Tlv sibling = current.getParent().getChild(i);
                            if (tlv.equals(sibling)) {
                                return assignCursor(sibling);
                            }
                            iter = sibling.iterator();
                            found = iter.findFirst(tlv, true);
                            if (found != null) {
                                return assignCursor(found);
                            }
                        }
                        current = current.getParent();
                    } while (current != _start);
                }
            } else {
                for (int i = current.getIndex() + 1; i < current.getParent().getNumberOfChildren(false); i++) {
                    Tlv sibling = current.getParent().getChild(i);
                    if (tlv.equals(sibling)) {
                        return assignCursor(sibling);
                    }
                }
            }
        }
        return null;
    }

    /**
     * get first child.
     *
     * @return null when there are no children
     */
    public Tlv getChild() {
        // This moves the cursor down even from the associated TLV, after which the iterator is no
        // longer associated.
        if (_cursor.hasChildren()) {
            return assignCursor(_cursor.getChild(0));
        }
        return null;
    }

    /**
     * get current TLV the iterator is pointing at (might be associated TLV)
     *
     * @return current TLV
     */
    public Tlv getCurrent() {
        return _cursor;
    }

    /**
     * get position within siblings (i.e. index) of current TLV within its parent
     *
     * @return TLV index, -1 in case cursor points to associated TLV
     */
    public int getIndex() {
        // The start counts as having no position, whatever its index in a wider tree.
        if (isAssociated()) {
            return -1;
        } else {
            return _cursor.getIndex();
        }
    }

    /**
     * get the next in order TLV of the tree. The rule is to search either the next sibling (in case of shallow search)
     * or the next sibling of the parent (and respectively the next sibling of the grandparent's parent), and so on.
     *
     * @param deep flag whether to do deep search, i.e. if children and descendants shall be searched
     * @return next sibling, the first child of the associated TLV or 'null' if no further TLV exists
     */
    public Tlv getNext(boolean deep) {
        if (isAssociated()) {
            if (_start.hasChildren()) {
                return assignCursor(_start.getChild(0));
            } else {
                return null;
            }
        } else {
            Tlv current = _cursor;
            if (deep) {
                // A fresh iterator on the current TLV is associated, so its shallow getNext
                // returns the current TLV's first child. This makes deep traversal pre-order.
                TlvIterator iter = current.iterator();
                Tlv next = iter.getNext(false);
                if (next != null) {
                    return assignCursor(next);
                }
                // Without children, take the next sibling, or climb and take the parent's next
                // sibling, until the climb reaches the start.
                do {
                    int index = current.getIndex();
                    if (index + 1 < current.getParent().getNumberOfChildren(false)) {
                        return assignCursor(current.getParent().getChild(index + 1));
                    }
                    current = current.getParent();
                } while (current != _start);
            } else {
                int index = current.getIndex();
                if (index + 1 < current.getParent().getNumberOfChildren(false)) {
                    return assignCursor(current.getParent().getChild(index + 1));
                }
            }
        }
        return null;
    }

    /**
     * get the next sibling of current TLV
     *
     * @return next sibling, <code>null</code> if there is no more sibling
     */
    public Tlv getNextSibling() {
        if (isAssociated()) {
            return null;
        }
        int index = _cursor.getIndex();
        if (index + 1 < _cursor.getParent().getNumberOfChildren(false)) {
            return assignCursor(_cursor.getParent().getChild(index + 1));
        }
        return null;
    }

    /**
     * get the parent.
     *
     * @return parent, will furthermore set cursor to parent
     */
    public Tlv getParent() {
        // From a direct child of the start this moves the cursor back to the start, which makes
        // the iterator associated again.
        if (isAssociated()) {
            return null;
        }
        return assignCursor(_cursor.getParent());
    }

    /**
     * get the previous sibling of current TLV
     *
     * @return previous sibling, <code>null</code> if there is no sibling
     */
    public Tlv getPreviousSibling() {
        if (isAssociated()) {
            return null;
        }
        int index = _cursor.getIndex();
        if (index - 1 >= 0) {
            return assignCursor(_cursor.getParent().getChild(index - 1));
        }
        return null;
    }

    /**
     * checks whether TLV has children
     *
     * @return boolean
     */
    public boolean hasChild() {
        if (_cursor.hasChildren()) {
            return true;
        }
        return false;
    }

    /**
     * has next traversal point. This is either child of associated TLV or its sibling, bubbling up when all siblings are processed
     *
     * @param deep flag whether to do deep traversal, i.e. if all children and also children's children (and so on) are being searched
     * @return boolean
     */
    public boolean hasNext(boolean deep) {
        if (isAssociated()) {
            if (_start.hasChildren()) {
                return true;
            } else {
                return false;
            }
        } else {
            Tlv current = _cursor;
            if (deep) {
                // This must mirror getNext(true): it is true exactly when getNext would return a
                // TLV.
                if (current.hasChildren()) {
                    return true;
                }
                do {
                    int index = current.getIndex();
                    if (index + 1 < current.getParent().getNumberOfChildren(false)) {
                        return true;
                    }
                    current = current.getParent();
                } while (current != _start);
            } else {
                int index = current.getIndex();
                if (index + 1 < current.getParent().getNumberOfChildren(false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * checks whether TLV has a sibling to be visited next
     *
     * @return boolean
     */
    public boolean hasNextSibling() {
        if (isAssociated()) {
            return false;
        }
        int index = _cursor.getIndex();
        if (index + 1 < _cursor.getParent().getNumberOfChildren(false)) {
            return true;
        }
        return false;
    }

    /**
     * checks whether TLV has a parent
     *
     * @return boolean
     */
    public boolean hasParent() {
        // Every non-associated cursor lies below the start, so getParent always has a TLV to move
        // to.
        if (isAssociated()) {
            return false;
        }
        return true;
    }

    /**
     * checks whether TLV has a previous sibling
     *
     * @return boolean
     */
    public boolean hasPreviousSibling() {
        if (isAssociated()) {
            return false;
        }
        if (_cursor.getIndex() - 1 >= 0) {
            return true;
        }
        return false;
    }

    /**
     * insert TLV after current TLV
     *
     * @param tlv the TLV to be inserted
     * @return iterator
     */
    public TlvIterator insertAfter(Tlv tlv) {
        if (isAssociated()) {
            throw new IllegalStateException("cannot insert sibling behind associated TLV");
        }
        // The cursor stays on the same TLV, and the new one becomes its next sibling.
        int idx = _cursor.getIndex() + 1;
        _cursor.getParent().insertChild(idx, tlv);
        return this;
    }

    /**
     * insert multiple TLV's after current TLV, keeping the order
     *
     * @param tlvs the TLVs to be inserted
     * @return iterator
     */
    public TlvIterator insertAfter(Tlv[] tlvs) {
        if (tlvs == null) {
            return this;
        }
        // Each insert goes directly behind the cursor, so inserting in reverse keeps the array
        // order. With the cursor at index 2 and [A, B], B goes to 3, then A goes to 3, leaving A
        // at 3 and B at 4.
        for (int i = tlvs.length - 1; i >= 0; i--) {
            insertAfter(tlvs[i]);
        }
        return this;
    }

    /**
     * insert TLV before current TLV
     *
     * @param tlv the TLV to be inserted
     * @return iterator
     */
    public TlvIterator insertBefore(Tlv tlv) {
        if (isAssociated()) {
            throw new IllegalStateException("cannot insert sibling before associated TLV");
        }
        int idx = _cursor.getIndex();
        _cursor.getParent().insertChild(idx, tlv);
        return this;
    }

    /**
     * insert multiple TLV's before current TLV, keeping the order
     *
     * @param tlvs the TLVs to be inserted
     * @return iterator
     */
    public TlvIterator insertBefore(Tlv[] tlvs) {
        if (tlvs == null) {
            return this;
        }
        // Each insert goes at the cursor's index at that moment, right in front of it, so forward
        // order keeps the array order.
        for (int i = 0; i < tlvs.length; i++) {
            insertBefore(tlvs[i]);
        }
        return this;
    }

    /**
     * returns true if *this* is pointing to associated TLV and thus has no predecessor, sibling or parent
     *
     * @return true if current traversal node is associated TLV, false otherwise
     */
    public boolean isAssociated() {
        // This is a reference comparison, so an equal but distinct TLV does not count as the
        // start.
        if (_start == _cursor) {
            return true;
        }
        return false;
    }

    /**
     * remove current TLV from tree
     *
     * @return TLV that has been removed
     * @throws IllegalStateException in case an attempt is made to remove associated TLV
     */
    public Tlv remove() {
        if (isAssociated()) {
            throw new IllegalStateException("associated TLV can not be removed");
        }
        int index = _cursor.getIndex();
        Tlv parent = _cursor.getParent();
        Tlv removedTlv = parent.removeChild(index);
        // set new cursor position
        if (index > 0) {
            assignCursor(parent.getChild(index - 1));
        } else {
            assignCursor(parent);
        }
        return removedTlv;
    }

    /**
     * replace current TLV with another TLV in tree
     *
     * @param tlv    The TLV to replace current TLV
     * @return TLV that has been removed (replaced)
     */
    public Tlv replace(Tlv tlv) {
        // A null replacement removes the current TLV instead, with remove's cursor move and its
        // exception for the associated TLV.
        if (tlv == null) {
            return remove();
        }
        if (isAssociated()) {
            throw new IllegalStateException("associated TLV can not be replaced");
        }
        int index = _cursor.getIndex();
        Tlv parent = _cursor.getParent();
        Tlv removedTlv = parent.replaceChild(index, tlv);
        // The cursor follows the new TLV, so traversal goes on from it.
        assignCursor(tlv);
        return removedTlv;
    }
}
