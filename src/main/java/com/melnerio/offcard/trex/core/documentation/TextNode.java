/*
 * Builds and normalizes a tree of formatted documentation text: a root with a null type holds
 * text, spaces, style nodes such as BOLD or CODE, and structures such as hyperlinks, paragraphs,
 * lists and tables. Package code creates nodes and attaches them with add(), which collapses
 * redundant spaces, drops empty children and gives a hyperlink its first text. optimize() then
 * rewrites the tree in a fixed sequence of passes. These passes lift structures out of places
 * where they cannot stay, regroup loose content into list items, table row elements and
 * paragraphs, push styles inside structures and prune empty nodes. add() and optimize() change
 * child lists, so they must run before seal(), which makes every list unmodifiable for readers
 * using the type queries, getDirectText(), findChildNode() and iteration.
 */
package com.melnerio.offcard.trex.core.documentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * A tree of text nodes.
 */
final public class TextNode implements Iterable<TextNode> {
    /**
     * Type of this node; null marks the root, which counts as a container and prints as "<root>".
     */
    private TextNodeType nodeType;
    /**
     * Text of a TEXT node, trimmed at construction; for a HYPERLINK it is filled by add() from the
     * first TEXT child and printed before the children by toString(); otherwise null.
     */
    private String directText;
    /**
     * Ordered children; non-null only for the root and tag types, so code must check isContainer()
     * or null before touching it; seal() replaces it with an unmodifiable list.
     */
    private List<TextNode> childNodes;

    // -----------------------------------------------------------------------------------------------------------------
    // * /!\ Don't forget to modify TextNode.optimize() and all underlying methods on new feature. /!\
	// -----------------------------------------------------------------------------------------------------------------

    TextNode(TextNodeType nodeType) {
        // TEXT nodes need their string, so they can only come from the String constructor.
        if (nodeType == TextNodeType.TEXT) {
            throw new IllegalArgumentException();
        }
        this.nodeType = nodeType;
        // Only the root and tag types get a child list; every other type stays a leaf with a null
        // list, which iterator() rejects.
        if ((nodeType == null) || nodeType.isTag()) {
            this.childNodes = new ArrayList<>();
        }
    }

    TextNode(String directText) {
        this.nodeType = TextNodeType.TEXT;
        // Surrounding whitespace is trimmed except for a lone " ", which is kept as is; a null
        // string throws NullPointerException from equals(). Example: "  foo " becomes "foo".
        this.directText = directText.equals(" ") ? directText : directText.trim();
    }

    public TextNodeType getType() {
        return this.nodeType;
    }

    /**
     * The root and plain tag types yield "" rather than null; a hyperlink yields null until add()
     * has given it text.
     */
    public String getDirectText() {
        if (this.nodeType != null) {
            switch (this.nodeType) {
                case TEXT:
                case HYPERLINK:
                    return this.directText;
                case SPACE:
                    return " ";
            }
        }
        return "";
    }

    public boolean isRoot() {
        return this.nodeType == null;
    }

    public boolean isText() {
        return this.nodeType == TextNodeType.TEXT;
    }

    public boolean isSpace() {
        return this.nodeType == TextNodeType.SPACE;
    }

    public boolean isBold() {
        return this.nodeType == TextNodeType.BOLD;
    }

    public boolean isItalic() {
        return this.nodeType == TextNodeType.ITALIC;
    }

    public boolean isUnderlined() {
        return this.nodeType == TextNodeType.UNDERLINED;
    }

    public boolean isCode() {
        return this.nodeType == TextNodeType.CODE;
    }

    public boolean isHyperlink() {
        return this.nodeType == TextNodeType.HYPERLINK;
    }

    public boolean isParagraph() {
        return this.nodeType == TextNodeType.PARAGRAPH;
    }

    public boolean isList() {
        return this.nodeType == TextNodeType.LIST;
    }

    public boolean isNumberedListItem() {
        return this.nodeType == TextNodeType.NUMBERED_LIST_ITEM;
    }

    public boolean isUnnumberedListItem() {
        return this.nodeType == TextNodeType.UNNUMBERED_LIST_ITEM;
    }

    public boolean isTable() {
        return this.nodeType == TextNodeType.TABLE;
    }

    public boolean isTableRow() {
        return this.nodeType == TextNodeType.TABLE_ROW;
    }

    public boolean isTableRowElement() {
        return this.nodeType == TextNodeType.TABLE_ROW_ELEMENT;
    }

    public boolean isPrintable() {
        return (this.nodeType != null) ? this.nodeType.isPrintable() : false;
    }

    public boolean isContainer() {
        return (this.nodeType != null) ? this.nodeType.isTag() : true;
    }

    public boolean isStyle() {
        return (this.nodeType != null) ? this.nodeType.isStyle() : false;
    }

    public boolean isStructural() {
        return (this.nodeType != null) ? this.nodeType.isStructural() : false;
    }

    /**
     * Empty means a container with no children and no direct text; TEXT nodes and leaves never
     * count as empty, and neither does a hyperlink that holds only its text. The && order reads
     * childNodes only after isContainer() has guaranteed that it exists.
     */
    private boolean isEmpty() {
        return (this.directText == null) && isContainer() && this.childNodes.isEmpty();
    }

    /**
     * Reports whether any container descendant, at any depth, has one of the given types; this
     * node's own type is not tested, and non-container children are neither matched nor searched.
     */
    private boolean containsStructure(TextNodeType... types) {
        boolean result = false;
        List<TextNodeType> toLookFor = Arrays.asList(types);
        if (isContainer()) {
            for (TextNode child : this.childNodes) {
                result |= child.isContainer() && (toLookFor.contains(child.nodeType) || child.containsStructure(types));
            }
        }
        return result;
    }

    /**
     * Checks this node's direct children first, then descends into each child in order, so with
     * children [BOLD[TABLE], TABLE] a search for TABLE returns the second one. At least one type
     * is required, because EnumSet.copyOf throws IllegalArgumentException on an empty collection.
     * The result is null when nothing matches or when this node is a leaf.
     */
    public TextNode findChildNode(TextNodeType... types) {
        TextNode result = null;
        EnumSet<TextNodeType> toLookFor = EnumSet.copyOf(Arrays.asList(types));
        if (isContainer()) {
            for (TextNode child : this.childNodes) {
                if (toLookFor.contains(child.nodeType)) {
                    return child;
                }
            }
            for (TextNode child : this.childNodes) {
                if ((result = child.findChildNode(types)) != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Return an {@link Iterator} on all its children {@link TextNode}.
     */
    public Iterator<TextNode> iterator() {
        // Leaves have no list, so they throw here instead of returning an empty iterator; after
        // seal() the iterator cannot remove.
        if (this.childNodes != null) {
            return this.childNodes.iterator();
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Return an approximative plain text representation of the text tree.
     */
    public String toString() {
        if (this.nodeType != null) {
            switch (this.nodeType) {
                case TEXT:
                    return this.directText;
                case SPACE:
                    return " ";
            }
        }
        // Example: BOLD with child text "a" prints "BOLD[a]"; a hyperlink with text "x" and child
        // "y" prints "HYPERLINK[x y]".
        StringBuilder result = new StringBuilder((this.nodeType != null) ? this.nodeType.name() : "<root>").append('[');
        if (isHyperlink()) {
            result.append(this.directText).append(' ');
        }
        for (TextNode child : this) {
            result.append(child.toString());
        }
        return result.append(']').toString();
    }

    /**
     * Appends a child under this node's normalization rules and returns this for chaining; this
     * node must be a container, since its list is read at once. last is taken before any change
     * and indexes the current final child.
     */
    TextNode add(TextNode child) {
        int last = this.childNodes.size() - 1;
        if (child == this) {
            throw new IllegalArgumentException();
        }
        // A container child loses its own trailing SPACE, so runs never end in whitespace; this
        // changes the child before it is attached.
        if (child.childNodes != null) {
            int childLast = child.childNodes.size() - 1;
            if ((childLast >= 0) && child.childNodes.get(childLast).isSpace()) {
                child.childNodes.remove(childLast);
            }
        }
        // A SPACE is kept only after a sibling that is neither a space nor structural. A leading
        // space, a second consecutive space, or a space right after a structure is dropped.
        if ((!child.isSpace()) ||
                ((this.childNodes.size() > 0) && !this.childNodes.get(last).isSpace() && !this.childNodes.get(last).isStructural())) {
            // A hyperlink takes its first TEXT child as its own direct text instead of storing it;
            // later text children are appended normally.
            if (isHyperlink() && (this.directText == null) && child.isText()) {
                this.directText = child.directText;
            } else if (child.isEmpty() && !child.nodeType.mayBeEmpty()) {
                /* do nothing */
            } else {
                // No structure directly follows a space: a trailing SPACE is removed before a
                // structural child goes in.
                if (child.isStructural() && (last >= 0) && this.childNodes.get(last).isSpace()) {
                    this.childNodes.remove(last);
                }
                this.childNodes.add(child);
            }
        }
        return this;
    }

    /**
     * The passes run in a fixed order. Same-style nesting is removed first, so the later passes
     * see each style only once on a path. The consistency passes then move structures and regroup
     * content, and styles are pushed into structures afterward. Empty-node removal comes last, so
     * that wrappers emptied by the earlier passes are dropped.
     */
    void optimize() {
        fixStyleInSameStyle();
        ensureHyperlinkConsistency();
        ensureListConsistency();
        ensureTableConsistency();
        ensureParagraphConsistency();
        moveStyleIntoStructures();
        removeEmptyNodes();
    }

    /**
     * Frees spare capacity and swaps each container's list for an unmodifiable view, recursively;
     * any later attempt by add() or optimize() to change a list throws
     * UnsupportedOperationException. The cast needs the list to still be an ArrayList, so a node
     * can be sealed only once.
     */
    void seal() {
        if (isContainer()) {
            ((ArrayList<TextNode>) this.childNodes).trimToSize();
            this.childNodes = Collections.unmodifiableList(this.childNodes);
            for (TextNode child : this) {
                child.seal();
            }
        }
    }

    /**
     * For every style node, removes same-style nodes nested anywhere beneath it, then recurses.
     * Example: BOLD[a ITALIC[BOLD[b]]] becomes BOLD[a ITALIC[b]]. Iterating this list is fine
     * because unwrapStyle only edits the child's own subtree.
     */
    private void fixStyleInSameStyle() {
        if (isContainer()) {
            for (TextNode child : this.childNodes) {
                if (child.isStyle()) {
                    child.unwrapStyle(child.nodeType);
                }
                child.fixStyleInSameStyle();
            }
        }
    }

    /**
     * Replaces each descendant of the given style with its children, spliced at the same position,
     * and keeps searching inside every other descendant.
     */
    private void unwrapStyle(TextNodeType style) {
        if (isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                if (this.childNodes.get(i).nodeType == style) {
                    // The removed node's children go into its place in their order; a node without
                    // children simply disappears.
                    TextNode unwrapped = this.childNodes.remove(i);
                    this.childNodes.addAll(i--, unwrapped.childNodes);
                    // re-examine the unwrapped children at the same position
                    continue;
                }
                this.childNodes.get(i).unwrapStyle(style);
            }
        }
    }

    /**
     * Splits each style child that has a structure below it, so that the style ends up inside the
     * structures instead of around them. Example: BOLD[a PARAGRAPH[b] c] becomes BOLD[a],
     * PARAGRAPH[BOLD[b]], BOLD[c] at the same position.
     */
    private void moveStyleIntoStructures() {
        if (isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                TextNode moved = this.childNodes.get(i);
                if (moved.isStyle() && moved.containsStructure(
                        TextNodeType.HYPERLINK, TextNodeType.PARAGRAPH,
                        TextNodeType.LIST, TextNodeType.NUMBERED_LIST_ITEM, TextNodeType.UNNUMBERED_LIST_ITEM,
                        TextNodeType.TABLE, TextNodeType.TABLE_ROW, TextNodeType.TABLE_ROW_ELEMENT)) {
                    ArrayList<TextNode> list = new ArrayList<TextNode>();
                    TextNode styled = new TextNode(moved.nodeType);
                    this.childNodes.remove(i);
                    // Splitting works from the inside out: nested styles are split first, so the
                    // loop below sees their pieces.
                    moved.moveStyleIntoStructures();
                    // Leaf children collect in a fresh node of the same style through add(), so
                    // its space rules apply; each container child closes the current run.
                    for (TextNode child : moved) {
                        if (child.isContainer()) {
                            if (!styled.isEmpty()) {
                                list.add(styled);
                                styled = new TextNode(moved.nodeType);
                            }
                            if (child.isStyle()) {
                                list.add(child);
                            } else if (child.isHyperlink()) {
                                list.add(child.moveStyleIntoHyperlink(moved.nodeType));
                            } else if (child.isParagraph()) {
                                list.add(child.moveStyleIntoParagraph(moved.nodeType));
                            } else if (child.isList()) {
                                list.add(child.moveStyleIntoList(moved.nodeType));
                            } else if (child.isTable()) {
                                list.add(child.moveStyleIntoTable(moved.nodeType));
                            } else {
                                assert false : "unexpected child node type: " + child.nodeType;
                            }
                        } else {
                            styled.add(child);
                        }
                    }
                    if (!styled.isEmpty()) {
                        list.add(styled);
                    }
                    // The pieces take the place of the style, and i-- makes the next iteration
                    // re-check from the first piece.
                    this.childNodes.addAll(i--, list);
                }
            }
        }
    }

    /**
     * Wraps all current children in one new style node and re-attaches it through add(). The list
     * object itself moves into the wrapper rather than being copied, and the link's direct text
     * stays outside the style. A hyperlink without children is returned unchanged.
     */
    private TextNode moveStyleIntoHyperlink(TextNodeType style) {
        assert isHyperlink() : "node type must be HYPERLINK instead of " + this.nodeType;
        if (this.childNodes.size() > 0) {
            TextNode styled = new TextNode(style);
            styled.childNodes = this.childNodes;
            this.childNodes = new ArrayList<TextNode>();
            add(styled);
        }
        return this;
    }

    /**
     * Same approach for a paragraph; with no children, no empty style wrapper is created.
     */
    private TextNode moveStyleIntoParagraph(TextNodeType style) {
        assert isParagraph() : "node type must be PARAGRAPH instead of " + this.nodeType;
        if (this.childNodes.size() > 0) {
            TextNode styled = new TextNode(style);
            styled.childNodes = this.childNodes;
            this.childNodes = new ArrayList<TextNode>();
            add(styled);
        }
        return this;
    }

    /**
     * Wraps the content of each item separately, so the list and item nodes stay unstyled; items
     * without a list or without children are skipped.
     */
    private TextNode moveStyleIntoList(TextNodeType style) {
        assert isList() : "node type must be LIST instead of " + this.nodeType;
        for (TextNode item : this) {
            if ((item.childNodes != null) && (item.childNodes.size() > 0)) {
                TextNode styled = new TextNode(style);
                styled.childNodes = item.childNodes;
                item.childNodes = new ArrayList<TextNode>();
                item.add(styled);
            }
        }
        return this;
    }

    /**
     * Wraps the content of every row element of every row; rows and elements without children are
     * left as they are.
     */
    private TextNode moveStyleIntoTable(TextNodeType style) {
        assert isTable() : "node type must be TABLE instead of " + this.nodeType;
        for (TextNode row : this) {
            if (row.childNodes != null) {
                for (TextNode element : row) {
                    if ((element.childNodes != null) && (element.childNodes.size() > 0)) {
                        TextNode styled = new TextNode(style);
                        styled.childNodes = element.childNodes;
                        element.childNodes = new ArrayList<TextNode>();
                        element.add(styled);
                    }
                }
            }
        }
        return this;
    }

    /**
     * Moves every structure found inside a hyperlink out so that it follows the link as a sibling,
     * keeping only inline content in the link. Non-hyperlink children are searched recursively;
     * extracted nodes land after i, so later iterations of this loop visit them.
     */
    private void ensureHyperlinkConsistency() {
        if (isContainer()) {
            for (int i = 0, j; i < this.childNodes.size(); i++) {
                TextNode child = this.childNodes.get(i);
                if (child.isHyperlink()) {
                    // j tracks the last inserted sibling, so successive extractions keep their
                    // order.
                    j = i;
                    while (child.containsStructure(
                            TextNodeType.HYPERLINK, TextNodeType.PARAGRAPH,
                            TextNodeType.LIST, TextNodeType.NUMBERED_LIST_ITEM, TextNodeType.UNNUMBERED_LIST_ITEM,
                            TextNodeType.TABLE, TextNodeType.TABLE_ROW, TextNodeType.TABLE_ROW_ELEMENT)) {
                        TextNode structure = child.extractFirstStructure(
                                TextNodeType.HYPERLINK, TextNodeType.PARAGRAPH,
                                TextNodeType.LIST, TextNodeType.NUMBERED_LIST_ITEM, TextNodeType.UNNUMBERED_LIST_ITEM,
                                TextNodeType.TABLE, TextNodeType.TABLE_ROW, TextNodeType.TABLE_ROW_ELEMENT);
                        // A hyperlink pulled out of another gets a SPACE before it, inserted
                        // straight into the list so add()'s space rules do not remove it.
                        if (structure.isHyperlink()) {
                            this.childNodes.add(++j, new TextNode(TextNodeType.SPACE));
                            this.childNodes.add(++j, structure);
                        } else {
                            this.childNodes.add(++j, structure);
                        }
                    }
                } else {
                    child.ensureHyperlinkConsistency();
                }
            }
        }
    }

    /**
     * Gives each list a uniform shape. A loose item is wrapped in its own LIST, children become
     * items of one kind, lists directly inside a list are merged into it, and tables, rows and row
     * elements in items move out after the list. Lists inside an item's content stay nested and
     * are handled by the recursion at the end.
     */
    private void ensureListConsistency() {
        if (isContainer()) {
            for (int i = 0, j; i < this.childNodes.size(); i++) {
                TextNode child = this.childNodes.get(i);
                if (child.isNumberedListItem() || child.isUnnumberedListItem()) {
                    TextNode list = new TextNode(TextNodeType.LIST);
                    list.add(child);
                    // The wrapper replaces the item in place and is then handled as a list by the
                    // next test.
                    this.childNodes.set(i, child = list);
                }
                if (child.isList()) {
                    // The first item decides the kind for the whole list, and a list without items
                    // becomes unnumbered. Example: LIST[x, NUMBERED[a], UNNUMBERED[b]] becomes
                    // LIST[NUMBERED[x], NUMBERED[a], NUMBERED[b]].
                    TextNodeType kind = null;
                    for (TextNode item : child) {
                        if ((kind == null) && (item.isNumberedListItem() || item.isUnnumberedListItem())) {
                            kind = item.nodeType;
                        }
                    }
                    if (kind == null) {
                        kind = TextNodeType.UNNUMBERED_LIST_ITEM;
                    }
                    TextNode itemized = new TextNode(kind);
                    // Loose content is removed and gathered into a new item, with remove(j--)
                    // re-checking the same index. Inserting that item at j++ before the next item
                    // or list keeps j on the current node.
                    for (j = 0; j < child.childNodes.size(); j++) {
                        TextNode item = child.childNodes.get(j);
                        if (item.isNumberedListItem() || item.isUnnumberedListItem()) {
                            if (!itemized.isEmpty()) {
                                child.childNodes.add(j++, itemized);
                                itemized = new TextNode(kind);
                            }
                            item.nodeType = kind;
                        } else if (item.isList()) {
                            if (!itemized.isEmpty()) {
                                child.childNodes.add(j++, itemized);
                                itemized = new TextNode(kind);
                            }
                            // A nested list is replaced by its children, inserted back to front at
                            // j so they keep their order. j-- then makes the loop retype and group
                            // them like direct children.
                            child.childNodes.remove(j);
                            for (int k = item.childNodes.size() - 1; k >= 0; k--) {
                                child.childNodes.add(j, item.childNodes.get(k));
                            }
                            j--;
                        } else {
                            itemized.add(item);
                            child.childNodes.remove(j--);
                        }
                    }
                    if (!itemized.isEmpty()) {
                        child.childNodes.add(itemized);
                    }
                    // Structures at an item's top level or under its styles are moved, with their
                    // styles, to follow the list in this node's list, where the outer loop visits
                    // them later.
                    j = i;
                    for (TextNode item : child) {
                        TextNode structure;
                        while ((structure = item.extractFirstStructure(TextNodeType.TABLE, TextNodeType.TABLE_ROW, TextNodeType.TABLE_ROW_ELEMENT)) != null) {
                            this.childNodes.add(++j, structure);
                        }
                    }
                    for (TextNode item : child) {
                        item.ensureListConsistency();
                    }
                } else {
                    child.ensureListConsistency();
                }
            }
        }
    }

    /**
     * Normalizes each table to TABLE, TABLE_ROW, TABLE_ROW_ELEMENT. It wraps loose rows and row
     * elements, merges nested tables and gathers loose content into elements and rows. It also
     * moves lists and tables out after the table, turns nested rows and elements into siblings and
     * pads short rows. Example: a lone TABLE_ROW_ELEMENT becomes
     * TABLE[TABLE_ROW[TABLE_ROW_ELEMENT]] through the two wrapping steps.
     */
    private void ensureTableConsistency() {
        if (isContainer()) {
            for (int i = 0, j, k, l; i < this.childNodes.size(); i++) {
                TextNode child = this.childNodes.get(i);
                if (child.isTableRowElement()) {
                    TextNode row = new TextNode(TextNodeType.TABLE_ROW);
                    row.add(child);
                    this.childNodes.set(i, child = row);
                }
                if (child.isTableRow()) {
                    TextNode table = new TextNode(TextNodeType.TABLE);
                    table.add(child);
                    this.childNodes.set(i, child = table);
                }
                if (child.isTable()) {
                    // Pending holders: non-element content fills elementized, elements fill
                    // rowized, and both are flushed before the next real row, before a merged
                    // table and at the end. Example: TABLE[a, TABLE_ROW[...]] becomes
                    // TABLE[TABLE_ROW[TABLE_ROW_ELEMENT[a]], TABLE_ROW[...]].
                    TextNode rowized = new TextNode(TextNodeType.TABLE_ROW);
                    TextNode elementized = new TextNode(TextNodeType.TABLE_ROW_ELEMENT);
                    for (j = 0; j < child.childNodes.size(); j++) {
                        TextNode row = child.childNodes.get(j);
                        if (row.isTable()) {
                            if (!elementized.isEmpty()) {
                                rowized.add(elementized);
                                elementized = new TextNode(TextNodeType.TABLE_ROW_ELEMENT);
                            }
                            if (!rowized.isEmpty()) {
                                child.childNodes.add(j++, rowized);
                                rowized = new TextNode(TextNodeType.TABLE_ROW);
                            }
                            // A nested table's children are spliced back to front at j so they
                            // keep their order, and j-- re-examines the first of them.
                            child.childNodes.remove(j);
                            for (k = row.childNodes.size() - 1; k >= 0; k--) {
                                child.childNodes.add(j, row.childNodes.get(k));
                            }
                            j--;
                        } else if (row.nodeType != TextNodeType.TABLE_ROW) {
                            if (row.isTableRowElement()) {
                                if (!elementized.isEmpty()) {
                                    rowized.add(elementized);
                                    elementized = new TextNode(TextNodeType.TABLE_ROW_ELEMENT);
                                }
                                rowized.add(row);
                            } else {
                                elementized.add(row);
                            }
                            child.childNodes.remove(j--);
                        } else {
                            if (!elementized.isEmpty()) {
                                rowized.add(elementized);
                                elementized = new TextNode(TextNodeType.TABLE_ROW_ELEMENT);
                            }
                            if (!rowized.isEmpty()) {
                                child.childNodes.add(j++, rowized);
                                rowized = new TextNode(TextNodeType.TABLE_ROW);
                            }
                        }
                    }
                    if (!elementized.isEmpty()) {
                        rowized.add(elementized);
                    }
                    if (!rowized.isEmpty()) {
                        child.childNodes.add(rowized);
                    }
                    // Lists and tables found at a row's top level or under its styles, then those
                    // in each element, move out to follow the table; the outer loop processes them
                    // later.
                    j = i;
                    for (TextNode row : child) {
                        TextNode structure;
                        while ((structure = row.extractFirstStructure(TextNodeType.LIST, TextNodeType.NUMBERED_LIST_ITEM, TextNodeType.UNNUMBERED_LIST_ITEM, TextNodeType.TABLE)) != null) {
                            this.childNodes.add(++j, structure);
                        }
                        for (TextNode element : row) {
                            while ((structure = element.extractFirstStructure(TextNodeType.LIST, TextNodeType.NUMBERED_LIST_ITEM, TextNodeType.UNNUMBERED_LIST_ITEM, TextNodeType.TABLE)) != null) {
                                this.childNodes.add(++j, structure);
                            }
                        }
                    }
                    // Rows nested in a row are pulled out to follow it, and elements nested in an
                    // element follow it in the same row; insertions come after the current index,
                    // so these loops also check the new nodes.
                    for (j = 0; j < child.childNodes.size(); j++) {
                        l = j;
                        TextNode row = child.childNodes.get(j);
                        while (row.containsStructure(TextNodeType.TABLE_ROW)) {
                            child.childNodes.add(++l, row.extractFirstStructure(TextNodeType.TABLE_ROW));
                        }
                        for (k = 0; k < row.childNodes.size(); k++) {
                            l = k;
                            TextNode element = row.childNodes.get(k);
                            while (element.containsStructure(TextNodeType.TABLE_ROW_ELEMENT)) {
                                row.childNodes.add(++l, element.extractFirstStructure(TextNodeType.TABLE_ROW_ELEMENT));
                            }
                        }
                    }
                    // Each element's content is normalized recursively once the row structure is
                    // settled.
                    for (TextNode row : child) {
                        for (TextNode element : row) {
                            element.ensureTableConsistency();
                        }
                    }
                    // Pads every row with empty elements up to the widest row's count, bypassing
                    // add(), which drops an empty child unless its type allows emptiness. Example:
                    // rows of 3 and 1 elements leave the second with 2 added elements.
                    int max = 0;
                    for (TextNode row : child) {
                        max = Math.max(max, row.childNodes.size());
                    }
                    for (TextNode row : child) {
                        while (row.childNodes.size() < max) {
                            row.childNodes.add(new TextNode(TextNodeType.TABLE_ROW_ELEMENT));
                        }
                    }
                } else {
                    child.ensureTableConsistency();
                }
            }
        }
    }

    /**
     * Splits each paragraph so that it holds only printable and style content; any other child
     * becomes a sibling, and the content around it forms separate paragraphs in the original's
     * place. Example, for printable a and b and a LIST that is neither printable nor a style:
     * PARAGRAPH[a LIST b] becomes PARAGRAPH[a], LIST, PARAGRAPH[b]. If this node had paragraphs,
     * its loose printable and style children are then gathered into paragraphs as well.
     */
    private void ensureParagraphConsistency() {
        boolean hasParagraphs = false;
        if (isContainer()) {
            for (int i = 0, j; i < this.childNodes.size(); i++) {
                TextNode child = this.childNodes.get(i);
                if (child.isParagraph()) {
                    hasParagraphs = true;
                    // Styles are pushed into nested structures first, so a structure under a style
                    // becomes a direct child that the loop below can move out.
                    child.moveStyleIntoStructures();
                    j = i;
                    TextNode paragraphized = new TextNode(TextNodeType.PARAGRAPH);
                    this.childNodes.remove(i);
                    // Children are taken from the front until the old paragraph is empty; j is
                    // where the next piece goes, starting at the paragraph's old index.
                    while (child.childNodes.size() > 0) {
                        TextNode item = child.childNodes.get(0);
                        if (item.isPrintable() || item.isStyle()) {
                            paragraphized.add(item);
                        } else {
                            if (!paragraphized.isEmpty()) {
                                this.childNodes.add(j++, paragraphized);
                                paragraphized = new TextNode(TextNodeType.PARAGRAPH);
                            }
                            this.childNodes.add(j++, item);
                        }
                        child.childNodes.remove(0);
                    }
                    if (!paragraphized.isEmpty()) {
                        this.childNodes.add(j++, paragraphized);
                    }
                    // The node now at i is the first piece; a paragraph that still has a structure
                    // deeper inside is split again through i--, and a non-paragraph piece is
                    // processed recursively.
                    if ((child = this.childNodes.get(i)).isParagraph()) {
                        if (child.containsStructure(
                                TextNodeType.PARAGRAPH,
                                TextNodeType.LIST, TextNodeType.NUMBERED_LIST_ITEM, TextNodeType.UNNUMBERED_LIST_ITEM,
                                TextNodeType.TABLE, TextNodeType.TABLE_ROW, TextNodeType.TABLE_ROW_ELEMENT)) {
                            i--;
                        }
                    } else {
                        child.ensureParagraphConsistency();
                    }
                } else {
                    child.ensureParagraphConsistency();
                }
            }
        }
        // Only runs when a paragraph child was seen: each run of printable or style siblings is
        // removed and re-inserted as one paragraph before the next other node, and i++ steps over
        // it.
        TextNode paragraphized = new TextNode(TextNodeType.PARAGRAPH);
        if (hasParagraphs) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                TextNode child = this.childNodes.get(i);
                if (child.isPrintable() || child.isStyle()) {
                    paragraphized.add(child);
                    this.childNodes.remove(i--);
                } else if (!paragraphized.isEmpty()) {
                    this.childNodes.add(i++, paragraphized);
                    paragraphized = new TextNode(TextNodeType.PARAGRAPH);
                }
            }
        }
        // A run reaching the end of the list is flushed here; if no paragraph was seen, the
        // pending node stays empty and nothing is added.
        if (!paragraphized.isEmpty()) {
            this.childNodes.add(paragraphized);
        }
    }

    /**
     * Starts the search with no enclosing styles.
     */
    private TextNode extractFirstStructure(TextNodeType... types) {
        return extractFirstStructure(EnumSet.noneOf(TextNodeType.class), types);
    }

    /**
     * Searches children in order for the first node of a given type, descending only through BOLD,
     * ITALIC, UNDERLINED and CODE nodes; other containers are matched only if listed and are never
     * searched. The match is removed from its parent and returned inside new style nodes for the
     * styles on its path; null means no match. Example: from BOLD[ITALIC[TABLE]] the TABLE leaves
     * an empty ITALIC behind and comes back wrapped in new BOLD and ITALIC nodes.
     */
    private TextNode extractFirstStructure(EnumSet<TextNodeType> styles, TextNodeType... types) {
        TextNode result = null;
        List<TextNodeType> toLookFor = Arrays.asList(types);
        if (isContainer()) {
            for (TextNode child : this.childNodes) {
                switch (child.nodeType) {
                    case TEXT:
                    case SPACE:
                        break;
                    case BOLD:
                    case ITALIC:
                    case UNDERLINED:
                    case CODE:
                        // styles holds the styles on the path to the current child; each is added
                        // on entry and removed on return, and the EnumSet keeps each style only
                        // once.
                        styles.add(child.nodeType);
                        if (result == null) {
                            result = child.extractFirstStructure(styles, types);
                        }
                        styles.remove(child.nodeType);
                        break;
                    default:
                        if (toLookFor.contains(child.nodeType) && (result == null)) {
                            result = child;
                            // Removing inside the for-each is followed by an immediate return, so
                            // the iteration never resumes on the changed list.
                            this.childNodes.remove(child);
                            // EnumSet iterates in the enum's declaration order and each style
                            // wraps the previous result, so the style declared last ends up
                            // outermost.
                            for (TextNodeType style : styles) {
                                TextNode styled = new TextNode(style);
                                styled.add(result);
                                result = styled;
                            }
                        }
                }
                if (result != null) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Works bottom-up: children are cleaned before the emptiness test, so a node emptied by losing
     * its children is removed too, while types that allow emptiness stay. i-- re-checks the index
     * the next node has moved into.
     */
    private void removeEmptyNodes() {
        if (isContainer()) {
            for (int i = 0; i < this.childNodes.size(); i++) {
                TextNode child = this.childNodes.get(i);
                child.removeEmptyNodes();
                if (child.isEmpty() && !child.nodeType.mayBeEmpty()) {
                    this.childNodes.remove(i--);
                }
            }
        }
    }
}
