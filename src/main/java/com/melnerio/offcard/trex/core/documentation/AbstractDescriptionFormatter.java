package com.melnerio.offcard.trex.core.documentation;

import java.util.ArrayDeque;
import java.util.NoSuchElementException;

/**
 * Helper class that constructs an intermediate document tree structure from textual documentation.
 * Via call to {@link #toTreeNode(String)} a {@link #format(TextNode, DescriptionType)}
 * can directly be invoked.
 *
 * @param <I> implementation-specific output format type
 * @param <D> documentation subject type
 */
public abstract class AbstractDescriptionFormatter<D, I>
                implements DescriptionFormatter<D, I> {
    /**
     * Creates a new description formatter.
     */
    protected AbstractDescriptionFormatter() { }

    /**
     * A null description yields null without reaching the abstract format; an empty one still
     * produces a tree.
     */
    @Override
    public final I format(String description, DescriptionType type)
                throws FormattingException {
        I result = null;
        if (description != null) {
            result = format(toTreeNode(description), type);
        }
        return result;
    }

    /**
     * Implementation-specific formatting of the tree structure given by the textual documentation
     * into a specific format as declared by {@code I}.
     *
     * @param root root node of the tree
     * @param type description type
     * @return formatted implementation-specific result
     * @throws FormattingException if any formatting issue
     */
    protected abstract I format(TextNode root, DescriptionType type)
                throws FormattingException;

    /**
     * Transforms the documentation text string into a textual tree node structure.
     * Tags are opened by {@code {@x} with a tag letter {@code x} and closed by {@code @}}:
     * b = bold, c = code, e = table row element, h = hyperlink, i = italic, l = list,
     * n = numbered list item, o = unnumbered list item, p = paragraph, r = table row,
     * t = table, u = underlined.
     *
     * @param description description string to be traversed, must not be {@code null}
     * @return documentation TreeNode
     */
    public static TextNode toTreeNode(String description) {
        // A null description throws NullPointerException at the first length check.
        return TreeBuilder.buildTree(description);
    }

    /**
     * Builds a textual tree out of the given description string.
     */
    static final class TreeBuilder {
        /** marker type for the end of a tag */
        private static final TextNodeType TAG_END = TextNodeType.TEXT;

        /**
         * offset always points at the next unread character, and each next() advances it by at
         * least one.
         */
        private String content;
        private int offset;
        /**
         * Holds the parents of all open tags; current is the innermost node being filled.
         */
        private ArrayDeque<TextNode> nodeStack;
        private TextNode current;

        /**
         * Creates a new tree builder instance with the given documentation text as content.
         */
        TreeBuilder(String content) {
            this.content = content;
            this.offset = 0;
            this.nodeStack = new ArrayDeque<TextNode>();
            // The root has no type.
            this.current = new TextNode((TextNodeType)null);
        }

        /**
         * Baut aus der Beschreibung einen optimierten, versiegelten Baum auf.
         *
         * @param description zu verarbeitende Beschreibung
         * @return Wurzelknoten des Baums
         */
        static TextNode buildTree(String description) {
            TreeBuilder builder = new TreeBuilder(description);
            while (builder.hasNext()) {
                builder.next();
            }
            // Tags still open at the end are closed implicitly, innermost first, so "{@b x" ends
            // as bold x under the root.
            while (!builder.nodeStack.isEmpty()) {
                builder.current = builder.nodeStack.pop().add(builder.current);
            }
            // optimize final root and reference for result
            builder.current.optimize();
            builder.current.seal();
            return builder.current;
        }

        /**
         * Liefert, ob die Zeichenkette ein weiteres Token enthält.
         *
         * @return {@code true}, falls die Zeichenkette ein weiteres Token enthält
         */
        private boolean hasNext() {
            return this.offset < this.content.length();
        }

        /**
         * Verarbeitet das nächste vollständige Token in der Beschreibung.
         *
         * @throws NoSuchElementException falls die Zeichenkette erschöpft
         * ist und kein Token mehr enthält
         */
        private void next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            char c = this.content.charAt(this.offset);
            // A run of blanks of any length becomes one SPACE node, so "a \t\n b" yields a, SPACE,
            // b.
            if (isBlank(c)) {
                while (++this.offset < this.content.length() &&
                                isBlank(this.content.charAt(this.offset))) {
                    // noop
                }
                this.current.add(new TextNode(TextNodeType.SPACE));
                return;
            }

            TextNodeType type;
            if ((type = getControl(this.offset)) != null) {
                // The identity test against TAG_END works because getControl never returns TEXT
                // for an opening tag.
                if (type == TAG_END) {
                    // An "@}" with no open tag is consumed and dropped, and produces no node.
                    this.offset += 2;
                    // end of tag, attach the current node to its parent
                    if (!this.nodeStack.isEmpty()) {
                        this.current = this.nodeStack.pop().add(this.current);
                    }
                } else {
                    // Skips "{@" plus the tag letter: "{@bbold@}" gives a BOLD node with the text
                    // "bold", and a blank after the letter becomes a SPACE inside the tag.
                    this.offset += 3; // skip directly to content
                    this.nodeStack.push(this.current);
                    this.current = new TextNode(type);
                }
                return;
            }

            int start = this.offset;
            // A word ends at a blank, at a tag marker, or by the hyphen rule below: "non-trivial"
            // yields "non-" and "trivial" with no SPACE between them.
            while (++this.offset < this.content.length() &&
                            !isBlank(this.content.charAt(this.offset)) &&
                            getControl(this.offset) == null &&
                            // split a word after a hyphen that is followed by a letter
                            (this.offset == 0 ||
                            this.content.charAt(this.offset - 1) != '-' ||
                            !Character.isLetter(this.content.charAt(this.offset)))) {
                // noop
            }

            this.current.add(new TextNode(this.content.substring(start, this.offset)));
        }

        /**
         * Liefert, ob das angegebene Zeichen als <i>Blank</i> aufzufassen ist;
         * dazu zählen auch Steuerzeichen und nicht definierte Zeichen.
         *
         * @param c zu prüfendes Zeichen
         *
         * @return {@code true}, falls das angegebene Zeichen als <i>Blank</i> aufzufassen
         * ist
         */
        private static boolean isBlank(char c) {
            // Undefined and control characters count as blanks, so a NUL or a tab merges into the
            // surrounding SPACE node.
            return !Character.isDefined(c) || Character.isISOControl(c) ||
                   Character.isWhitespace(c) || Character.isSpaceChar(c);
        }

        /**
         * Liefert für das angegebene Offset, ob an dieser Stelle ein Tag-Anfang
         * oder Tag-Ende anzutreffen ist, falls ja, liefert die Methode
         * ein entsprechendes internes Token.
         *
         * @param foffset gewünschtes Offset innerhalb der enthaltenen Zeichenkette
         *
         * @return Steuerzeichen-Token, falls an dieser Stelle angetroffen,
         * andernfalls {@code null}
         */
        private TextNodeType getControl(int foffset) {
            // fast path, no reg exps
            if (this.content.charAt(foffset) == '@' && foffset + 1 < this.content.length() &&
                this.content.charAt(foffset + 1) == '}') {
                // end of tag
                return TAG_END;
            } else if (this.content.charAt(foffset) == '{' && foffset + 2 < this.content.length() &&
                        this.content.charAt(foffset + 1) == '@') {
                // map the tag letter to its node type
                switch (this.content.charAt(foffset + 2)) {
                    case 'b': return TextNodeType.BOLD;
                    case 'c': return TextNodeType.CODE;
                    case 'e': return TextNodeType.TABLE_ROW_ELEMENT;
                    case 'h': return TextNodeType.HYPERLINK;
                    case 'i': return TextNodeType.ITALIC;
                    case 'l': return TextNodeType.LIST;
                    case 'n': return TextNodeType.NUMBERED_LIST_ITEM;
                    case 'o': return TextNodeType.UNNUMBERED_LIST_ITEM;
                    case 'p': return TextNodeType.PARAGRAPH;
                    case 'r': return TextNodeType.TABLE_ROW;
                    case 't': return TextNodeType.TABLE;
                    case 'u': return TextNodeType.UNDERLINED;
                    // An unknown letter after "{@" does not start a tag, so "{@z" is read as
                    // ordinary word text.
                    default: return null;
                }
            }
            return null;
        }
    }
}
