/*
 * Renders a test description as wrapped plain text at a fixed column width, which is at least 32
 * and 80 by default. The public format call fills a fresh Context with the ID, SHORT-ID and NAME
 * header lines, then each text section in OUTPUT_ORDER, then the parameter, requirement, reference
 * and author blocks, and returns the accumulated text. Each TextNode section is first flattened
 * into a tagged string and parsed back, then walked node by node. Words go through addText, which
 * wraps, indents and splits overlong words with ellipses, while paragraphs, lists and tables start
 * new lines. Tables get column widths chosen from per-cell minimum and maximum widths, and each
 * cell is rendered in its own nested Context. The context field is the state the two format
 * methods share; both are synchronized, and the TextNode overload reuses a running context or
 * creates a temporary one.
 */
package com.melnerio.offcard.trex.core.documentation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public final class PlainTextFormatter extends AbstractDescriptionFormatter<String, String> {

    /**
     * Labels for each description type. The ID, SHORT-ID and NAME labels are padded to ten columns
     * so their values line up, while the section labels end in a colon and their content starts on
     * the next line.
     */
    private static final Map<DescriptionType, String> PREFIXES;
    static {
        final HashMap<DescriptionType, String> tmp = new HashMap<DescriptionType, String>();
        tmp.put(DescriptionType.ID, "ID:       ");
        tmp.put(DescriptionType.SHORT_ID, "SHORT-ID: ");
        tmp.put(DescriptionType.NAME, "NAME:     ");
        tmp.put(DescriptionType.TEST_CASE, "TEST CASE DESCRIPTION:");
        tmp.put(DescriptionType.TEST_SCENARIO, "TEST SCENARIO DESCRIPTION:");
        tmp.put(DescriptionType.TEST_PREPARATION, "TEST PREPARATION DESCRIPTION:");
        tmp.put(DescriptionType.PREPROCESSING, "PREPROCESSING:");
        tmp.put(DescriptionType.PREPROCESSING_PER_CHILD, "PREPROCESSING PER CHILD:");
        tmp.put(DescriptionType.FOCUS, "TEST FOCUS:");
        tmp.put(DescriptionType.VERIFICATION, "VERIFICATION:");
        tmp.put(DescriptionType.POSTPROCESSING_PER_CHILD, "POSTPROCESSING PER CHILD:");
        tmp.put(DescriptionType.POSTPROCESSING, "POSTPROCESSING:");
        PREFIXES = Collections.unmodifiableMap(tmp);
    }

    /**
     * Order of the text sections that follow the three header lines; the header types are added
     * separately before this list is walked.
     */
    private static final DescriptionType[] OUTPUT_ORDER = new DescriptionType[] {
            DescriptionType.TEST_CASE,
            DescriptionType.TEST_SCENARIO,
            DescriptionType.TEST_PREPARATION,
            DescriptionType.PREPROCESSING,
            DescriptionType.PREPROCESSING_PER_CHILD,
            DescriptionType.FOCUS,
            DescriptionType.VERIFICATION,
            DescriptionType.POSTPROCESSING_PER_CHILD,
            DescriptionType.POSTPROCESSING
    };

    /**
     * Column width for the whole output; the constructor guarantees it is at least 32.
     */
    private final int textWidth;
    /**
     * Non-null only while a format call is running, so that a nested call to the TextNode overload
     * appends into the same buffer instead of starting its own.
     */
    private Context context;

    /**
     * Create a plain text formatter using 80 columns as default text width.
     */
    public PlainTextFormatter() {
        this(80);
    }

    /**
     * Create a plain text formatter using the given number of columns as text width.
     * @param cols number of columns per line
     * @throws IllegalArgumentException if the given text width is less than 32 columns
     */
    public PlainTextFormatter(final int cols) {
        if (cols < 32) {
            throw new IllegalArgumentException("" + cols + " is less than the minimum of 32 columns per row");
        }
        this.textWidth = cols;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized String format(final TestDescription description) throws FormattingException {
        // The method is synchronized because the context field is per instance; two concurrent
        // calls would otherwise write into each other's buffer.
        try {
            // A fresh context per call, so no text from an earlier call carries over.
            this.context = new Context(textWidth);
            // Header values come first. Null or empty values are skipped by addDescription, so a
            // missing ID produces no line at all.
            context.addDescription(description.getDescription(DescriptionType.ID), DescriptionType.ID);
            context.addDescription(description.getDescription(DescriptionType.SHORT_ID), DescriptionType.SHORT_ID);
            context.addDescription(description.getDescription(DescriptionType.NAME), DescriptionType.NAME);
            for (final DescriptionType type : OUTPUT_ORDER) {
                context.addDescription(description.getDescription(type), type);
            }
            // The trailing blocks follow in a fixed order, and each one is skipped when its array
            // is null or empty.
            context.addParameters(description.getParameters());
            context.addCoveredRequirements(description.getCoveredRequirements());
            context.addReferences(description.getReferences());
            context.addAuthors(description.getAuthors());
            return context.getText();
        } finally {
            // The context is cleared even when formatting fails, so a later TextNode-only call
            // does not append to a stale buffer.
            this.context = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected synchronized String format(final TextNode description, final DescriptionType type)
            throws FormattingException {

        // Stays null unless this call created the context; only in that case is the context
        // cleared afterwards.
        Context tmpContext = null;
        final String s;
        try {
            // With no format(TestDescription) call running, a temporary context is used and the
            // result is just this one section.
            if (this.context == null) {
                tmpContext = this.context = new Context(textWidth);
            }
            // Offset where this section's text begins, so the returned string holds only what this
            // call appended, not the earlier sections of a shared context.
            final int start = context.formatted.length();
            // The accepted types are exactly the twelve keys of PREFIXES, so the prefix lookup in
            // addDescription cannot return null on this path.
            switch (type) {
            case NAME:
            case ID:
            case TEST_CASE:
            case TEST_SCENARIO:
            case PREPROCESSING:
            case PREPROCESSING_PER_CHILD:
            case FOCUS:
            case VERIFICATION:
            case POSTPROCESSING_PER_CHILD:
            case POSTPROCESSING:
            case SHORT_ID:
            case TEST_PREPARATION:
                context.addDescription(description, type);
                s = context.formatted.substring(start);
                break;
            default:
                throw new FormattingException("unknown description type: " + type);
            }
        } finally {
            // A context owned by an outer format(TestDescription) call is left in place.
            if (tmpContext != null) {
                this.context = null;
            }
        }
        return s;
    }

    /**
     * Rendering state for one output buffer: the text written so far, the current column, the
     * indentation level, a pending space and the list numbering. Nested instances are created for
     * table cells, each with that cell's column width.
     */
    final class Context {

        /**
         * Floor for every context width and every table column width, and the smallest value
         * minWidth and maxWidth return.
         */
        private static final int MIN_CONTEXT_WIDTH = 4;

        private static final String NEWLINE = "\n";
        private static final String BLANK = " ";
        /**
         * One indentation level is two blanks, so level n indents 2n columns.
         */
        private static final String INDENT = BLANK + BLANK;
        private static final String BULLET = "*";
        private static final String ELLIPSIS = "...";
        private static final char TABLE_H_FRAME = '-';
        private static final char TABLE_V_FRAME = '|';
        private static final String EM_DASH = "-";

        /**
         * Line width this context wraps at, never below MIN_CONTEXT_WIDTH.
         */
        private final int contextWidth;
        /**
         * Package visible so the TextNode format overload can cut out the text a section added.
         */
        final StringBuilder formatted;
        /**
         * Column reached on the current line, counting indentation and a pending space not yet
         * written. It is set to contextWidth + 1 after a block so that the next word wraps.
         */
        private int currentLineLength;
        /**
         * Number of INDENT units written after each wrap; it rises by one inside each list item.
         */
        private int currentIndentLevel;
        /**
         * Set by space nodes. addText then writes a single blank before the next word, unless that
         * word wraps to a new line.
         */
        private boolean previousWasSpace;
        /**
         * Holds the numbering of enclosing lists so that a nested list can restart at 1.
         */
        private ArrayDeque<Integer> listItemStack;
        /**
         * Count of numbered items emitted so far in the current list.
         */
        private int currentListItemIndex;

        Context(final int textWidth) {
            this.contextWidth = (textWidth < MIN_CONTEXT_WIDTH) ? MIN_CONTEXT_WIDTH : textWidth;
            this.formatted = new StringBuilder(1024);
            this.listItemStack = new ArrayDeque<Integer>();
        }

        String getText() {
            return formatted.toString();
        }

        /**
         * Splits the buffer into lines. StringTokenizer skips empty tokens, so blank lines are
         * dropped and every returned line is non-empty.
         */
        private String[] getLines() {
            final StringTokenizer linizer = new StringTokenizer(getText(), NEWLINE);
            final ArrayList<String> lines = new ArrayList<String>();
            while (linizer.hasMoreTokens()) {
                lines.add(linizer.nextToken());
            }
            return lines.toArray(new String[lines.size()]);
        }

        /**
         * Entry point for string-valued sections; null or empty strings add nothing.
         */
        void addDescription(final String description, final DescriptionType type) throws FormattingException {
            if ((description != null) && (description.length() > 0)) {
                switch (type) {
                case NAME:
                case ID:
                case SHORT_ID:
                    // Header lines are separated by newlines, but the buffer never starts with
                    // one.
                    if (formatted.length() > 0) {
                        formatted.append(NEWLINE);
                    }
                    // The value goes on the same line as its padded label, e.g. "ID:       "
                    // followed by the id, and is not wrapped.
                    formatted.append(PREFIXES.get(type)).append(description);
                    break;
                case TEST_CASE:
                case TEST_SCENARIO:
                case PREPROCESSING:
                case PREPROCESSING_PER_CHILD:
                case FOCUS:
                case VERIFICATION:
                case POSTPROCESSING_PER_CHILD:
                case POSTPROCESSING:
                case TEST_PREPARATION:
                    // Section text is handed to the String overload of format from the superclass.
                    // Its return value is discarded, so only what that call appends to this shared
                    // context reaches the output.
                    PlainTextFormatter.this.format(description, type);
                    break;
                default:
                    throw new FormattingException("unknown description type: " + type);
                }
            }
        }

        /**
         * Starts a section with its label on its own line, then renders the content from column 0
         * with indentation reset, so state left by the previous section does not carry over.
         */
        void addDescription(final TextNode description, final DescriptionType type) {
            if (formatted.length() > 0) {
                formatted.append(NEWLINE);
            }
            formatted.append(PREFIXES.get(type)).append(NEWLINE);
            this.currentIndentLevel = 0;
            this.currentLineLength = 0;
            addReducedDescription(description);
        }

        /**
         * Serializes the tree to tagged markup and parses it back before rendering. This drops
         * style nodes down to their content and replaces unlisted container types with their
         * children.
         */
        private void addReducedDescription(final TextNode description) {
            addDescription(AbstractDescriptionFormatter.toTreeNode(
                    addReducedDescription(new StringBuilder(), description).toString()));
        }

        /**
         * Appends the tagged form of each child of description to buffer and returns the buffer.
         * Structure is kept as "{@" plus a one-letter tag and a closing "@}", while text and
         * spaces are copied as they are.
         */
        private StringBuilder addReducedDescription(StringBuilder buffer, final TextNode description) {
            String text;
            for (final TextNode node : description) {
                switch (node.getType()) {
                case TEXT:
                    text = node.getDirectText();
                    if ((text != null) && (text.length() > 0)) {
                        buffer.append(text);
                    }
                    break;
                case SPACE:
                    buffer.append(BLANK);
                    break;
                case BOLD:
                case ITALIC:
                case UNDERLINED:
                case CODE:
                    buffer = addReducedDescription(buffer, node);
                    break;
                // A hyperlink keeps its direct text right after the tag, followed by a blank and
                // its child content when it has children.
                case HYPERLINK:
                    buffer.append("{@h");
                    text = node.getDirectText();
                    if ((text != null) && (text.length() > 0)) {
                        buffer.append(text);
                    }
                    if (node.iterator().hasNext()) {
                        buffer.append(BLANK);
                        buffer = addReducedDescription(buffer, node);
                    }
                    buffer.append("@}");
                    break;
                case PARAGRAPH:
                    buffer.append("{@p");
                    buffer = addReducedDescription(buffer, node);
                    buffer.append("@}");
                    break;
                case LIST:
                    buffer.append("{@l");
                    buffer = addReducedDescription(buffer, node);
                    buffer.append("@}");
                    break;
                case NUMBERED_LIST_ITEM:
                    buffer.append("{@n");
                    buffer = addReducedDescription(buffer, node);
                    buffer.append("@}");
                    break;
                case UNNUMBERED_LIST_ITEM:
                    buffer.append("{@o");
                    buffer = addReducedDescription(buffer, node);
                    buffer.append("@}");
                    break;
                case TABLE:
                    buffer.append("{@t");
                    buffer = addReducedDescription(buffer, node);
                    buffer.append("@}");
                    break;
                case TABLE_ROW:
                    buffer.append("{@r");
                    buffer = addReducedDescription(buffer, node);
                    buffer.append("@}");
                    break;
                case TABLE_ROW_ELEMENT:
                    buffer.append("{@e");
                    buffer = addReducedDescription(buffer, node);
                    buffer.append("@}");
                    break;
                // Unlisted node types contribute only their children, without any tag.
                default:
                    buffer = addReducedDescription(buffer, node);
                }
            }
            return buffer;
        }

        /**
         * Renders the children of description into the buffer and returns this, so a nested cell
         * context can be chained into getLines. Inline content goes through addText. Block nodes
         * start on a fresh line and leave the line marked full, so the text after them wraps.
         */
        Context addDescription(final TextNode description) {
            String text;
            for (final TextNode node : description) {
                switch (node.getType()) {
                case TEXT:
                    text = node.getDirectText();
                    if ((text != null) && (text.length() > 0)) {
                        // A text node holding a single blank is treated like a space node.
                        if (BLANK.equals(text)) {
                            // The blank is counted now but written only by addText, and only when
                            // the next word stays on this line.
                            currentLineLength++;
                            previousWasSpace = true;
                        } else {
                            addText(text);
                        }
                    }
                    break;
                case SPACE:
                    currentLineLength++;
                    previousWasSpace = true;
                    break;
                case BOLD:
                case ITALIC:
                case UNDERLINED:
                case CODE:
                    addDescription(node);
                    break;
                // With child content, the content is rendered and the direct text follows in
                // parentheses after a blank; without children, the direct text alone is rendered.
                case HYPERLINK:
                    text = node.getDirectText();
                    if (node.iterator().hasNext()) {
                        addDescription(node);
                        if ((text != null) && (text.length() > 0)) {
                            currentLineLength++;
                            previousWasSpace = true;
                            addText('(' + text + ')');
                        }
                    } else {
                        if ((text != null) && (text.length() > 0)) {
                            addText(text);
                        }
                    }
                    break;
                case PARAGRAPH:
                case LIST:
                case NUMBERED_LIST_ITEM:
                case UNNUMBERED_LIST_ITEM:
                case TABLE:
                    // If anything beyond the indentation is already on the current line, the block
                    // starts on a new line indented to the current level.
                    if (currentLineLength > (currentIndentLevel * INDENT.length())) {
                        formatted.append(NEWLINE);
                        for (int i = 0; i < currentIndentLevel; i++) {
                            formatted.append(INDENT);
                        }
                        currentLineLength = currentIndentLevel * INDENT.length();
                    }
                    switch (node.getType()) {
                    case PARAGRAPH:
                        addDescription(node);
                        break;
                    case LIST:
                        // Saving and restoring the counter lets an outer list keep counting 1, 2,
                        // 3 across a nested list that counts from 1 on its own.
                        listItemStack.push(Integer.valueOf(currentListItemIndex));
                        currentListItemIndex = 0;
                        addDescription(node);
                        currentListItemIndex = listItemStack.pop().intValue();
                        break;
                    case NUMBERED_LIST_ITEM:
                        // The number is written before the indent rises. For example, "2. " sits
                        // at the current level, and wrapped lines of the item start one level, or
                        // two columns, deeper.
                        addText(Integer.toString(++currentListItemIndex) + ". ");
                        currentIndentLevel++;
                        addDescription(node);
                        currentIndentLevel--;
                        break;
                    case UNNUMBERED_LIST_ITEM:
                        addText(BULLET + BLANK);
                        currentIndentLevel++;
                        addDescription(node);
                        currentIndentLevel--;
                        break;
                    case TABLE:
                        addTable(node);
                        break;
                    default:
                        throw new IllegalStateException("implementation corrupt, please fix");
                    }
                    // Every block leaves the line full: contextWidth + 1 makes the next addText
                    // wrap and makes the next block check insert a newline.
                    currentLineLength = contextWidth + 1;
                    break;
                default:
                    // Other node types are transparent and render their children.
                    addDescription(node);
                }
            }
            return this;
        }

        /**
         * Appends one word at the current position and wraps when it would pass contextWidth.
         * There are three cases: the word fits on a fresh indented line; it fits within two lines
         * once split with ellipses; or it is cut into ellipsis-marked chunks of one line each. The
         * pending space is always cleared.
         */
        private void addText(final String text) {
            if ((currentLineLength + text.length()) > contextWidth) {
                if (((currentIndentLevel * INDENT.length()) + text.length()) <= contextWidth) {
                    // Wrapping drops the pending space, so the word starts right after the
                    // indentation.
                    formatted.append(NEWLINE);
                    for (int i = 0; i < currentIndentLevel; i++) {
                        formatted.append(INDENT);
                    }
                    formatted.append(text);
                    currentLineLength = (currentIndentLevel * INDENT.length()) + text.length();
                } else if (((currentLineLength + text.length() + (2 * ELLIPSIS.length()) + (currentIndentLevel * INDENT
                        .length())) <= (2 * contextWidth))) {
                    // Example with width 80, no indent, column 10 and an 85-character word: 10 +
                    // 85 + 6 <= 160, so split is 67. The 67 characters plus "..." end exactly at
                    // column 80, and "..." plus the last 18 characters wraps. Because the word is
                    // longer than a full indented line, this branch's condition keeps split at 4
                    // or more.
                    final int split = contextWidth - currentLineLength - ELLIPSIS.length();
                    addText(text.substring(0, split) + ELLIPSIS);
                    addText(ELLIPSIS + text.substring(split));
                } else {
                    // The first piece has at most 8 characters. Each later piece is chunksize
                    // characters framed by two ellipses, which fills a fresh indented line exactly
                    // unless chunksize was raised to its floor of 1. Example: width 80 with no
                    // indent gives chunksize 74, so a middle line is 3 + 74 + 3 = 80 characters.
                    final int firstsplit = Math.min(
                            Math.min(8, contextWidth - ELLIPSIS.length() - (currentIndentLevel * INDENT.length())),
                            text.length());
                    final int chunksize = Math.max(1, contextWidth - 2 * ELLIPSIS.length() - (currentIndentLevel
                            * INDENT.length()));
                    addText(text.substring(0, firstsplit) + ELLIPSIS);
                    String nexttext = text.substring(firstsplit);
                    while (nexttext.length() > chunksize) {
                        addText(ELLIPSIS + nexttext.substring(0, chunksize) + ELLIPSIS);
                        nexttext = nexttext.substring(chunksize);
                    }
                    addText(ELLIPSIS + nexttext);
                }
            } else {
                // The pending blank was already counted in currentLineLength when the space node
                // was seen.
                if (previousWasSpace) {
                    formatted.append(' ');
                }
                formatted.append(text);
                currentLineLength += text.length();
            }
            previousWasSpace = false;
        }

        /**
         * Lays out a table: counts rows and columns, measures each column's narrowest and widest
         * content, picks widths that fit contextWidth, and passes them to the drawing overload.
         * Each column costs its width plus one border, and the right edge adds one more, hence the
         * numColumns + 1 in every check.
         */
        private void addTable(final TextNode table) {
            if (!table.isTable()) {
                throw new IllegalStateException("illegal invoke: addTable(" + table.getType() + ')');
            }
            int numRows = 0;
            int numColumns = 0;
            for (final TextNode row : table) {
                if (row.getType() == TextNodeType.TABLE_ROW) {
                    int cells = 0;
                    for (final TextNode cell : row) {
                        if (cell.getType() == TextNodeType.TABLE_ROW_ELEMENT) {
                            cells++;
                        } else {
                            // Content in a row that is not a cell is rendered as normal text ahead
                            // of the table, by wrapping that single node in a typeless node. A
                            // space becomes a text node holding a blank.
                            addDescription(new TextNode((TextNodeType) null).add(cell.isSpace() ? new TextNode(BLANK) : cell));
                        }
                    }
                    numRows++;
                    // Rows with fewer cells are allowed; numColumns is the largest cell count
                    // found in any row.
                    numColumns = Math.max(numColumns, cells);
                } else {
                    addDescription(new TextNode((TextNodeType) null).add(row.isSpace() ? new TextNode(BLANK) : row));
                }
            }
            final int[] minColWidth = new int[numColumns];
            final int[] maxColWidth = new int[numColumns];
            for (final TextNode row : table) {
                int colIdx = 0;
                if (row.getType() == TextNodeType.TABLE_ROW) {
                    for (final TextNode cell : row) {
                        if (cell.getType() == TextNodeType.TABLE_ROW_ELEMENT) {
                            minColWidth[colIdx] = Math.max(minColWidth[colIdx], minWidth(cell));
                            maxColWidth[colIdx] = Math.max(maxColWidth[colIdx], maxWidth(cell));
                            colIdx++;
                        }
                    }
                }
            }
            // First choice: every column at its widest content width.
            if ((sumOf(maxColWidth) + numColumns + 1) <= contextWidth) {
                addTable(table, numRows, maxColWidth);
            } else if ((sumOf(minColWidth) + numColumns + 1) <= contextWidth) {
                // Otherwise, start from the narrowest widths and share the slack in proportion to
                // each column's spread. deltaSum is positive here because the widest widths did
                // not fit while the narrowest did. Example: width 40, min [4, 8, 6], max [10, 30,
                // 20]. The slack is 18 and the spreads are [6, 22, 14], summing to 42, so the
                // shares truncate to 2, 9 and 6, giving [6, 17, 12].
                int delta = contextWidth - (sumOf(minColWidth) + numColumns + 1);
                final int[] deltaWidth = new int[numColumns];
                int idx = 0;
                for (int i = 0; i < deltaWidth.length; i++) {
                    deltaWidth[i] = maxColWidth[i] - minColWidth[i];
                }
                final int deltaSum = sumOf(deltaWidth);
                for (int i = 0; i < deltaWidth.length; i++) {
                    minColWidth[i] += delta * deltaWidth[i] / deltaSum;
                }
                delta = contextWidth - (sumOf(minColWidth) + numColumns + 1);
                // Integer truncation leaves some columns unassigned. They are handed out one at a
                // time, round robin, to columns still below their widest width. In the example one
                // column is left over, so the first column becomes 7 and the total with borders is
                // 40.
                while (delta > 0) {
                    if ((maxColWidth[idx] - minColWidth[idx]) > 0) {
                        minColWidth[idx]++;
                        delta--;
                    }
                    idx = ((idx + 1) % deltaWidth.length);
                }
                addTable(table, numRows, minColWidth);
            } else {
                // Even the narrowest content widths do not fit, so every column starts at
                // MIN_CONTEXT_WIDTH and the slack is shared in the same way.
                final int[] absMinColWidth = new int[numColumns];
                for (int i = 0; i < absMinColWidth.length; i++) {
                    absMinColWidth[i] = MIN_CONTEXT_WIDTH;
                }
                // When four columns per cell plus borders already exceed contextWidth, the else
                // branch still draws at four columns per cell, so the table is wider than the
                // line.
                if ((sumOf(absMinColWidth) + numColumns + 1) <= contextWidth) {
                    int delta = contextWidth - (sumOf(absMinColWidth) + numColumns + 1);
                    final int[] deltaWidth = new int[numColumns];
                    int idx = 0;
                    for (int i = 0; i < deltaWidth.length; i++) {
                        deltaWidth[i] = maxColWidth[i] - absMinColWidth[i];
                    }
                    final int deltaSum = sumOf(deltaWidth);
                    for (int i = 0; i < deltaWidth.length; i++) {
                        absMinColWidth[i] += delta * deltaWidth[i] / deltaSum;
                    }
                    delta = contextWidth - (sumOf(absMinColWidth) + numColumns + 1);
                    while (delta > 0) {
                        if ((maxColWidth[idx] - absMinColWidth[idx]) > 0) {
                            absMinColWidth[idx]++;
                            delta--;
                        }
                        idx = ((idx + 1) % deltaWidth.length);
                    }
                    addTable(table, numRows, absMinColWidth);
                } else {
                    // TODO die Zellen müssen breiter gezeichnet werden als der Context
                    addTable(table, numRows, absMinColWidth);
                }
            }
        }

        /**
         * Draws the table. Each cell is rendered in its own Context of its column's width and
         * split into lines. colWidths is then overwritten with the longest line in each column, so
         * the frame is only as wide as the rendered text. Rows taller than one line pad their
         * shorter cells with blank lines.
         */
        private void addTable(final TextNode table, final int numRows, final int[] colWidths) {
            // Cells start as empty arrays, so the missing cells of short rows are drawn as blank
            // padding.
            String[][][] tableRowCellLines = new String[numRows][colWidths.length][0];
            int rowIdx = 0;
            for (final TextNode row : table) {
                if (row.getType() == TextNodeType.TABLE_ROW) {
                    int cellIdx = 0;
                    for (final TextNode cell : row) {
                        if (cell.getType() == TextNodeType.TABLE_ROW_ELEMENT) {
                            // A nested context raises any width below MIN_CONTEXT_WIDTH to that
                            // minimum.
                            tableRowCellLines[rowIdx][cellIdx] = new Context(colWidths[cellIdx]).addDescription(cell)
                                    .getLines();
                            cellIdx++;
                        }
                    }
                    rowIdx++;
                }
            }
            // The caller's array is reused and overwritten here.
            for (int i = 0; i < colWidths.length; i++) {
                colWidths[i] = 0;
            }
            for (final String[][] row : tableRowCellLines) {
                int column = 0;
                for (final String[] cell : row) {
                    for (final String line : cell) {
                        colWidths[column] = Math.max(colWidths[column], line.length());
                    }
                    column++;
                }
            }
            // No indentation follows this newline, because the table is placed by centering, not
            // by the list indentation.
            if (currentLineLength > (currentIndentLevel * INDENT.length())) {
                formatted.append(NEWLINE);
            }
            final int tableWidth = sumOf(colWidths) + colWidths.length + 1;
            // Centers the table in the line: width 80 and table width 41 give 19 leading blanks. A
            // table as wide as the line or wider gets no leading blanks.
            final int tableIndent = (tableWidth < contextWidth) ? ((contextWidth - tableWidth) / 2) : 0;
            for (int i = 0; i < tableIndent; i++) {
                formatted.append(BLANK);
            }
            for (int i = 0; i < tableWidth; i++) {
                formatted.append(TABLE_H_FRAME);
            }
            for (final String[][] row : tableRowCellLines) {
                // A row is as tall as its tallest cell.
                int numLines = 0;
                for (int i = 0; i < row.length; i++) {
                    numLines = Math.max(numLines, row[i].length);
                }
                for (int l = 0; l < numLines; l++) {
                    formatted.append(NEWLINE);
                    for (int i = 0; i < tableIndent; i++) {
                        formatted.append(BLANK);
                    }
                    formatted.append(TABLE_V_FRAME);
                    for (int c = 0; c < row.length; c++) {
                        if (l < row[c].length) {
                            formatted.append(row[c][l]);
                        }
                        // Pads each cell line, or a missing line, with blanks up to the column
                        // width so the vertical borders line up.
                        for (int i = colWidths[c] - ((l < row[c].length) ? row[c][l].length() : 0); i > 0; i--) {
                            formatted.append(BLANK);
                        }
                        formatted.append(TABLE_V_FRAME);
                    }
                }
                formatted.append(NEWLINE);
                for (int i = 0; i < tableIndent; i++) {
                    formatted.append(BLANK);
                }
                for (int i = 0; i < tableWidth; i++) {
                    formatted.append(TABLE_H_FRAME);
                }
            }
            // Marks the line full so the text after the table starts on a new line.
            currentLineLength = contextWidth + 1;
        }

        /**
         * Smallest useful column width for a cell: the longest single piece of printable text
         * anywhere inside it, but at least MIN_CONTEXT_WIDTH.
         */
        private int minWidth(final TextNode node) {
            int width = MIN_CONTEXT_WIDTH;
            for (final TextNode child : node) {
                if (child.isPrintable()) {
                    width = Math.max(width, child.getDirectText().length());
                }
                if (child.isContainer()) {
                    width = Math.max(width, minWidth(child));
                }
            }
            return width;
        }

        /**
         * Width the cell would need on one line. Printable texts, styled runs and hyperlinks add
         * up, with three extra columns per hyperlink, matching the blank and two parentheses that
         * addDescription writes. A structural child sits on its own lines, so only its widest line
         * counts. The result is at least MIN_CONTEXT_WIDTH.
         */
        private int maxWidth(final TextNode node) {
            int width = 0;
            for (final TextNode child : node) {
                if (child.isPrintable()) {
                    width += child.getDirectText().length();
                }
                if (child.isStyle()) {
                    width += maxWidth(child);
                } else if (child.isHyperlink()) {
                    width += 3 + maxWidth(child);
                } else if (child.isStructural()) {
                    width = Math.max(width, maxWidth(child));
                }
            }
            return Math.max(MIN_CONTEXT_WIDTH, width);
        }

        private int sumOf(final int[] values) {
            int result = 0;
            for (final int i : values) {
                result += i;
            }
            return result;
        }

        /**
         * Adds a PARAMETERS block as a bulleted list, with one item per parameter. Each item holds
         * the name, the type and, when present, " - " plus the description. The list is built as
         * tagged markup and rendered through the normal path.
         */
        void addParameters(final TestDescription.Parameter[] parameters) {
            if ((parameters != null) && (parameters.length > 0)) {
                final StringBuilder parms = new StringBuilder(1024);
                formatted.append(NEWLINE).append("PARAMETERS:");
                // The column is set past the label, so the list, being a block, starts on the next
                // line.
                this.currentLineLength = "PARAMETERS:".length();
                this.currentIndentLevel = 0;
                parms.append("{@l");
                for (final TestDescription.Parameter parameter : parameters) {
                    String description = parameter.getDescription().trim();
                    // A description that opens with a paragraph tag has that tag moved to the
                    // start of the item, so the name, type and description text are all emitted
                    // inside that one paragraph.
                    final String paragraph = (description.startsWith("{@p") ? "{@p" : "");
                    if (paragraph.length() > 0) {
                        description = description.substring("{@p".length()).trim();
                    }
                    parms.append("{@o").append(paragraph);
                    // Inherited parameters get an "[inherited]" marker before the name.
                    if (parameter.isInherited()) {
                        parms.append("{@i[inherited]@} ");
                    }
                    parms.append("{@c").append(parameter.getName()).append("@} ({@c").append(parameter.getType())
                            .append("@})");
                    if (parameter.hasDescription()) {
                        parms.append(BLANK).append(EM_DASH).append(BLANK).append(description);
                    }
                    parms.append("@}");
                }
                parms.append("@}");
                addReducedDescription(AbstractDescriptionFormatter.toTreeNode(parms.toString()));
            }
        }

        /**
         * Requirements are written directly, one "* " line each below the label, without wrapping
         * or any width check.
         */
        void addCoveredRequirements(final String[] requirements) {
            if ((requirements != null) && (requirements.length > 0)) {
                formatted.append(NEWLINE).append("COVERED REQUIREMENTS:");
                this.currentIndentLevel = 0;
                this.currentLineLength = 0;
                for (final String req : requirements) {
                    formatted.append(NEWLINE).append(BULLET).append(BLANK).append(req.trim());
                }
            }
        }

        /**
         * References become a bulleted list under the label; each one is trimmed, then rendered
         * and wrapped like description text.
         */
        void addReferences(final String[] references) {
            if ((references != null) && (references.length > 0)) {
                final StringBuilder refs = new StringBuilder(1024);
                formatted.append(NEWLINE).append("REFERENCES:");
                this.currentLineLength = "REFERENCES:".length();
                this.currentIndentLevel = 0;
                refs.append("{@l");
                for (final String ref : references) {
                    refs.append("{@o").append(ref.trim()).append("@}");
                }
                refs.append("@}");
                addReducedDescription(AbstractDescriptionFormatter.toTreeNode(refs.toString()));
            }
        }

        /**
         * Authors follow a label that is ten columns wide, like the header labels. When any of
         * several authors has an e-mail address or phone number, the authors form a bulleted list.
         * Otherwise their entries are joined with "; " on the label line.
         */
        void addAuthors(final TestDescription.Author[] authors) {
            if ((authors != null) && (authors.length > 0)) {
                final StringBuilder auths = new StringBuilder(1024);
                final boolean moreThanOne = (authors.length > 1);
                boolean notOnlyNames = false;
                // notOnlyNames is computed only for several authors, so a single author never
                // becomes a list.
                if (moreThanOne) {
                    for (final TestDescription.Author author : authors) {
                        notOnlyNames |= (author.hasEmailAddress() || author.hasPhoneNumber());
                    }
                }
                formatted.append(NEWLINE).append(moreThanOne ? "AUTHORS:  " : "AUTHOR:   ");
                this.currentLineLength = "AUTHORS:  ".length();
                // Rounds the label width up to whole indent units: (10 + 2 - 1) / 2 = 5 levels, or
                // ten columns, so wrapped author text lines up under the first name.
                this.currentIndentLevel = ("AUTHORS:  ".length() + INDENT.length() - 1) / INDENT.length();
                // Pads the label with blanks up to that indentation. The post-increment in the
                // condition goes one past, which the decrement below undoes. For the ten-column
                // label nothing is appended and the column stays at 10.
                while (currentLineLength++ < (currentIndentLevel * INDENT.length())) {
                    formatted.append(BLANK);
                }
                currentLineLength--;
                // Because the column equals the indentation, the list's block check adds no
                // newline, so the first bullet follows the label on the same line and later
                // bullets start at column 10.
                if (notOnlyNames) {
                    auths.append("{@l");
                }
                for (final Iterator<TestDescription.Author> it = Arrays.asList(authors).iterator(); it.hasNext();) {
                    final TestDescription.Author author = it.next();
                    if (notOnlyNames) {
                        auths.append("{@o");
                    }
                    appendAuthor(auths, author);
                    if (notOnlyNames) {
                        auths.append("@}");
                    } else if (it.hasNext()) {
                        auths.append("; ");
                    }
                }
                if (notOnlyNames) {
                    auths.append("@}");
                }
                addReducedDescription(AbstractDescriptionFormatter.toTreeNode(auths.toString()));
            }
        }

        /**
         * Appends the author's name and, when present, the e-mail address and phone number in
         * parentheses, with a comma between them only when both are present.
         */
        private void appendAuthor(final StringBuilder tagged, final TestDescription.Author author) {
            tagged.append(author.getName());
            if (author.hasEmailAddress() || author.hasPhoneNumber()) {
                tagged.append(" (");
                if (author.hasEmailAddress()) {
                    tagged.append("e-mail: ").append(author.getEmailAddress());
                }
                if (author.hasEmailAddress() && author.hasPhoneNumber()) {
                    tagged.append(", ");
                }
                if (author.hasPhoneNumber()) {
                    tagged.append("phone: ").append(author.getPhoneNumber());
                }
                tagged.append(')');
            }
        }

    } // class Context

}
