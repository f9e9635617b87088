/*
 * Renders a test description as HTML definition lists, one labelled item per description part, and
 * encodes text to HTML entities. format walks the description types in OUTPUT_ORDER and turns each
 * text tree into a DT/DD pair. It then adds parameter, requirement, reference and author items,
 * which are first built as tagged strings and turned back into text trees by toTreeNode. Trees are
 * written by the recursive append, which carries a running line length so that whitespace past the
 * limit becomes a newline. Callers wrap one or more format results between getDocumentHead and
 * getDocumentTail to get a complete HTML 4.01 page.
 */
package com.melnerio.offcard.trex.core.documentation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Renders a {@link TestDescription test description} as HTML document.
 * 
 */
public final class HTMLFormatter extends AbstractDescriptionFormatter<String, String> {

    /**
     * Names for the formatted description types.
     */
    private static final Map<DescriptionType, String> PREFIXES;

    static {

        // A plain HashMap is enough here because output order comes from OUTPUT_ORDER, not from
        // this map. Every type accepted by the switch in format(TextNode, DescriptionType) has a
        // label here. A type added there without a label would pass null into htmlEncode, which
        // calls replace on its argument.
        Map<DescriptionType, String> tmp = new HashMap<DescriptionType, String>();
        tmp.put(DescriptionType.ID, "ID");
        tmp.put(DescriptionType.SHORT_ID, "Short-ID");
        tmp.put(DescriptionType.NAME, "Name");
        tmp.put(DescriptionType.TEST_CASE, "Test Case Description");
        tmp.put(DescriptionType.TEST_SCENARIO, "Test Scenario Description");
        tmp.put(DescriptionType.TEST_PREPARATION, "Test Preparation Description");
        tmp.put(DescriptionType.PREPROCESSING, "Preprocessing");
        tmp.put(DescriptionType.PREPROCESSING_PER_CHILD, "Preprocessing per Child");
        tmp.put(DescriptionType.FOCUS, "Test Focus");
        tmp.put(DescriptionType.VERIFICATION, "Verification");
        tmp.put(DescriptionType.POSTPROCESSING_PER_CHILD, "Postprocessing per Child");
        tmp.put(DescriptionType.POSTPROCESSING, "Postprocessing");

        // Wrapped as unmodifiable because the map is shared by every caller once the class is
        // initialised.
        PREFIXES = Collections.unmodifiableMap(tmp);

    }

    /**
     * Specifies the order in which the descriptions are appended.
     */
    private static final DescriptionType[] OUTPUT_ORDER = {
                                                           DescriptionType.ID,
                                                           DescriptionType.SHORT_ID,
                                                           DescriptionType.NAME,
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
     * If the current line has at least this number of characters, this formatter wraps the line instead of appending further whitespace.
     */
    private static final int LINE_LENGTH_LIMIT = 80;

    /**
     * To avoid some character replacements confusing each other, these strings are replaced first, and only then the single characters are
     * encoded.
     */
    private static final Map<String, String> SEQUENCE_ENCODING;

    /**
     * {@link Map} that contains the HTML4 entity encoding for {@link Character Unicode characters}.
     */
    private static final Map<Character, String> HTML_ENCODING;

    static {

        // The insertion order is the replacement order. "&" must come first, or the "&" of every
        // entity produced by the later entries would be escaped again ("&rarr;" would become
        // "&amp;rarr;"). Longer sequences must precede their prefixes: "<->" before "<-" and "->",
        // and "<=>" before "<=" and "=>". Otherwise "<->" would become "&larr;>" instead of
        // "&harr;".
        Map<String, String> stmp = new LinkedHashMap<String, String>();// order is relevant!
        // This map deliberately has no '&' entry. By the time it is applied, every '&' left in the
        // text belongs to an entity from the sequence pass or to an escaped "&amp;", and encoding
        // it again would break them.
        Map<Character, String> ctmp = new HashMap<Character, String>();

        // sequences
        stmp.put("&", "&amp;");
        // The trailing space is part of the key and is replaced by a non-breaking space, so the
        // symbol stays on the same line as the next word. For example, "(c) Foo" becomes
        // "&copy;&nbsp;Foo". Without the space, as in "(c)Foo", the text is left unchanged.
        stmp.put("(C) ", "&copy;&nbsp;");// special encodings for the encoding of the characters below
        stmp.put("(c) ", "&copy;&nbsp;");
        stmp.put("(R) ", "&reg;&nbsp;");
        stmp.put("(r) ", "&reg;&nbsp;");
        // Three dots become one ellipsis entity. Four dots "...." become "&hellip;." because
        // replace works left to right without overlap.
        stmp.put("...", "&hellip;");
        stmp.put("(TM)", "&trade;");
        stmp.put("<->", "&harr;");
        stmp.put("<-", "&larr;");
        stmp.put("->", "&rarr;");
        stmp.put("<=>", "&hArr;");
        stmp.put("<=", "&lArr;");
        stmp.put("=>", "&rArr;");
        // "!=" is matched as a whole, so the "=" is never seen alone by a later entry.
        stmp.put("!=", "&ne;");
        // The key is "=<", not "<=". By this point "<=" has already become "&lArr;" at the earlier
        // entry, so only the reversed spelling is left for this one. For example, "a=<b" becomes
        // "a&le;b".
        stmp.put("=<", "&le;");
        // This runs after "=>", so ">=" is matched only where it was not already consumed as part
        // of "=>". For example, "x>=1" becomes "x&ge;1".
        stmp.put(">=", "&ge;");

        // single characters
        ctmp.put('\"', "&quot;");
        // Only angle brackets that were not consumed as part of an arrow or comparison sequence
        // reach this table. For example, "x<y" becomes "x&lt;y", but "a<-b" has already become
        // "a&larr;b".
        ctmp.put('<', "&lt;");
        // A '>' left over from the sequence pass, as in "x>y", becomes "&gt;".
        ctmp.put('>', "&gt;");
        // From here the table maps each code point from U+00A0 to U+00FF, and then selected Latin,
        // Greek, punctuation, arrow, mathematical and symbol code points, to HTML 4 named
        // entities. Any character not listed passes through unchanged, which includes plain ASCII
        // apart from the quote and the two angle brackets.
        ctmp.put('\u00A0', "&nbsp;");
        ctmp.put('\u00A1', "&iexcl;");
        ctmp.put('\u00A2', "&cent;");
        ctmp.put('\u00A3', "&pound;");
        ctmp.put('\u00A4', "&curren;");
        ctmp.put('\u00A5', "&yen;");
        ctmp.put('\u00A6', "&brvbar;");
        ctmp.put('\u00A7', "&sect;");
        ctmp.put('\u00A8', "&uml;");
        // This gives the same entity as the "(C) " sequence, except that the sequence also adds a
        // non-breaking space.
        ctmp.put('\u00A9', "&copy;");
        ctmp.put('\u00AA', "&ordf;");
        ctmp.put('\u00AB', "&laquo;");
        ctmp.put('\u00AC', "&not;");
        ctmp.put('\u00AD', "&shy;");
        ctmp.put('\u00AE', "&reg;");
        ctmp.put('\u00AF', "&macr;");
        ctmp.put('\u00B0', "&deg;");
        ctmp.put('\u00B1', "&plusmn;");
        ctmp.put('\u00B2', "&sup2;");
        ctmp.put('\u00B3', "&sup3;");
        ctmp.put('\u00B4', "&acute;");
        ctmp.put('\u00B5', "&micro;");
        ctmp.put('\u00B6', "&para;");
        ctmp.put('\u00B7', "&middot;");
        ctmp.put('\u00B8', "&cedil;");
        ctmp.put('\u00B9', "&sup1;");
        ctmp.put('\u00BA', "&ordm;");
        ctmp.put('\u00BB', "&raquo;");
        ctmp.put('\u00BC', "&frac14;");
        ctmp.put('\u00BD', "&frac12;");
        ctmp.put('\u00BE', "&frac34;");
        ctmp.put('\u00BF', "&iquest;");
        ctmp.put('\u00C0', "&Agrave;");
        ctmp.put('\u00C1', "&Aacute;");
        ctmp.put('\u00C2', "&Acirc;");
        ctmp.put('\u00C3', "&Atilde;");
        ctmp.put('\u00C4', "&Auml;");
        ctmp.put('\u00C5', "&Aring;");
        ctmp.put('\u00C6', "&AElig;");
        ctmp.put('\u00C7', "&Ccedil;");
        ctmp.put('\u00C8', "&Egrave;");
        ctmp.put('\u00C9', "&Eacute;");
        ctmp.put('\u00CA', "&Ecirc;");
        ctmp.put('\u00CB', "&Euml;");
        ctmp.put('\u00CC', "&Igrave;");
        ctmp.put('\u00CD', "&Iacute;");
        ctmp.put('\u00CE', "&Icirc;");
        ctmp.put('\u00CF', "&Iuml;");
        ctmp.put('\u00D0', "&ETH;");
        ctmp.put('\u00D1', "&Ntilde;");
        ctmp.put('\u00D2', "&Ograve;");
        ctmp.put('\u00D3', "&Oacute;");
        ctmp.put('\u00D4', "&Ocirc;");
        ctmp.put('\u00D5', "&Otilde;");
        ctmp.put('\u00D6', "&Ouml;");
        ctmp.put('\u00D7', "&times;");
        ctmp.put('\u00D8', "&Oslash;");
        ctmp.put('\u00D9', "&Ugrave;");
        ctmp.put('\u00DA', "&Uacute;");
        ctmp.put('\u00DB', "&Ucirc;");
        ctmp.put('\u00DC', "&Uuml;");
        ctmp.put('\u00DD', "&Yacute;");
        ctmp.put('\u00DE', "&THORN;");
        ctmp.put('\u00DF', "&szlig;");
        ctmp.put('\u00E0', "&agrave;");
        ctmp.put('\u00E1', "&aacute;");
        ctmp.put('\u00E2', "&acirc;");
        ctmp.put('\u00E3', "&atilde;");
        ctmp.put('\u00E4', "&auml;");
        ctmp.put('\u00E5', "&aring;");
        ctmp.put('\u00E6', "&aelig;");
        ctmp.put('\u00E7', "&ccedil;");
        ctmp.put('\u00E8', "&egrave;");
        ctmp.put('\u00E9', "&eacute;");
        ctmp.put('\u00EA', "&ecirc;");
        ctmp.put('\u00EB', "&euml;");
        ctmp.put('\u00EC', "&igrave;");
        ctmp.put('\u00ED', "&iacute;");
        ctmp.put('\u00EE', "&icirc;");
        ctmp.put('\u00EF', "&iuml;");
        ctmp.put('\u00F0', "&eth;");
        ctmp.put('\u00F1', "&ntilde;");
        ctmp.put('\u00F2', "&ograve;");
        ctmp.put('\u00F3', "&oacute;");
        ctmp.put('\u00F4', "&ocirc;");
        ctmp.put('\u00F5', "&otilde;");
        ctmp.put('\u00F6', "&ouml;");
        ctmp.put('\u00F7', "&divide;");
        ctmp.put('\u00F8', "&oslash;");
        ctmp.put('\u00F9', "&ugrave;");
        ctmp.put('\u00FA', "&uacute;");
        ctmp.put('\u00FB', "&ucirc;");
        ctmp.put('\u00FC', "&uuml;");
        ctmp.put('\u00FD', "&yacute;");
        ctmp.put('\u00FE', "&thorn;");
        ctmp.put('\u00FF', "&yuml;");
        ctmp.put('\u0192', "&fnof;"); // latin extended B
        ctmp.put('\u0152', "&OElig;"); // latin extended A
        ctmp.put('\u0153', "&oelig;");
        ctmp.put('\u0160', "&Scaron;");
        ctmp.put('\u0161', "&scaron;");
        ctmp.put('\u0178', "&Yuml;");
        ctmp.put('\u02C6', "&circ;"); // spacing modifiers
        ctmp.put('\u02DC', "&tilde;");
        ctmp.put('\u0391', "&Alpha;"); // greek
        ctmp.put('\u0392', "&Beta;");
        ctmp.put('\u0393', "&Gamma;");
        ctmp.put('\u0394', "&Delta;");
        ctmp.put('\u0395', "&Epsilon;");
        ctmp.put('\u0396', "&Zeta;");
        ctmp.put('\u0397', "&Eta;");
        ctmp.put('\u0398', "&Theta;");
        ctmp.put('\u0399', "&Iota;");
        ctmp.put('\u039A', "&Kappa;");
        ctmp.put('\u039B', "&Lambda;");
        ctmp.put('\u039C', "&Mu;");
        ctmp.put('\u039D', "&Nu;");
        ctmp.put('\u039E', "&Xi;");
        ctmp.put('\u039F', "&Omicron;");
        ctmp.put('\u03A0', "&Pi;");
        ctmp.put('\u03A1', "&Rho;");
        ctmp.put('\u03A3', "&Sigma;");
        ctmp.put('\u03A4', "&Tau;");
        ctmp.put('\u03A5', "&Upsilon;");
        ctmp.put('\u03A6', "&Phi;");
        ctmp.put('\u03A7', "&Chi;");
        ctmp.put('\u03A8', "&Psi;");
        ctmp.put('\u03A9', "&Omega;");
        ctmp.put('\u03B1', "&alpha;");
        ctmp.put('\u03B2', "&beta;");
        ctmp.put('\u03B3', "&gamma;");
        ctmp.put('\u03B4', "&delta;");
        ctmp.put('\u03B5', "&epsilon;");
        ctmp.put('\u03B6', "&zeta;");
        ctmp.put('\u03B7', "&eta;");
        ctmp.put('\u03B8', "&theta;");
        ctmp.put('\u03B9', "&iota;");
        ctmp.put('\u03BA', "&kappa;");
        ctmp.put('\u03BB', "&lambda;");
        ctmp.put('\u03BC', "&mu;");
        ctmp.put('\u03BD', "&nu;");
        ctmp.put('\u03BE', "&xi;");
        ctmp.put('\u03BF', "&omicron;");
        ctmp.put('\u03C0', "&pi;");
        ctmp.put('\u03C1', "&rho;");
        ctmp.put('\u03C2', "&sigmaf;");
        ctmp.put('\u03C3', "&sigma;");
        ctmp.put('\u03C4', "&tau;");
        ctmp.put('\u03C5', "&upsilon;");
        ctmp.put('\u03C6', "&phi;");
        ctmp.put('\u03C7', "&chi;");
        ctmp.put('\u03C8', "&psi;");
        ctmp.put('\u03C9', "&omega;");
        ctmp.put('\u03D1', "&thetasym;");
        ctmp.put('\u03D2', "&upsih;");
        ctmp.put('\u03D6', "&piv;");
        ctmp.put('\u2002', "&ensp;"); // general punctuation
        ctmp.put('\u2003', "&emsp;");
        ctmp.put('\u2009', "&thinsp;");
        ctmp.put('\u200C', "&zwnj;");
        ctmp.put('\u200D', "&zwj;");
        ctmp.put('\u200E', "&lrm;");
        ctmp.put('\u200F', "&rlm;");
        ctmp.put('\u2013', "&ndash;");
        ctmp.put('\u2014', "&mdash;");
        ctmp.put('\u2018', "&lsquo;");
        ctmp.put('\u2019', "&rsquo;");
        ctmp.put('\u201A', "&sbquo;");
        ctmp.put('\u201C', "&ldquo;");
        ctmp.put('\u201D', "&rdquo;");
        ctmp.put('\u201E', "&bdquo;");
        ctmp.put('\u2020', "&dagger;");
        ctmp.put('\u2021', "&Dagger;");
        ctmp.put('\u2022', "&bull;");
        // The single ellipsis character gives the same entity that the sequence pass makes from
        // "...".
        ctmp.put('\u2026', "&hellip;");
        ctmp.put('\u2030', "&permil;");
        ctmp.put('\u2032', "&prime;");
        ctmp.put('\u2033', "&Prime;");
        ctmp.put('\u2039', "&lsaquo;");
        ctmp.put('\u203A', "&rsaquo;");
        ctmp.put('\u203E', "&oline;");
        ctmp.put('\u2044', "&frasl;");
        ctmp.put('\u20AC', "&euro;");
        ctmp.put('\u2118', "&weierp;"); // letterlike symbols
        ctmp.put('\u2111', "&image;");
        ctmp.put('\u211C', "&real;");
        ctmp.put('\u2122', "&trade;");
        ctmp.put('\u2135', "&alefsym;");
        // These arrow code points give the same entities that the sequence pass makes from ASCII
        // arrows. So "->" and U+2192 render alike, and so do "<=>" and U+21D4.
        ctmp.put('\u2190', "&larr;"); // arrows
        ctmp.put('\u2191', "&uarr;");
        ctmp.put('\u2192', "&rarr;");
        ctmp.put('\u2193', "&darr;");
        ctmp.put('\u2194', "&harr;");
        ctmp.put('\u21B5', "&crarr;");
        ctmp.put('\u21D0', "&lArr;");
        ctmp.put('\u21D1', "&uArr;");
        ctmp.put('\u21D2', "&rArr;");
        ctmp.put('\u21D3', "&dArr;");
        ctmp.put('\u21D4', "&hArr;");
        ctmp.put('\u2200', "&forall;"); // mathematical operators
        ctmp.put('\u2202', "&part;");
        ctmp.put('\u2203', "&exist;");
        ctmp.put('\u2205', "&empty;");
        ctmp.put('\u2207', "&nabla;");
        ctmp.put('\u2208', "&isin;");
        ctmp.put('\u2209', "&notin;");
        ctmp.put('\u220B', "&ni;");
        ctmp.put('\u220F', "&prod;");
        ctmp.put('\u2211', "&sum;");
        ctmp.put('\u2212', "&minus;");
        ctmp.put('\u2217', "&lowast;");
        ctmp.put('\u221A', "&radic;");
        ctmp.put('\u221D', "&prop;");
        ctmp.put('\u221E', "&infin;");
        ctmp.put('\u2220', "&ang;");
        ctmp.put('\u2227', "&and;");
        ctmp.put('\u2228', "&or;");
        ctmp.put('\u2229', "&cap;");
        ctmp.put('\u222A', "&cup;");
        ctmp.put('\u222B', "&int;");
        ctmp.put('\u2234', "&there4;");
        ctmp.put('\u223C', "&sim;");
        ctmp.put('\u2245', "&cong;");
        ctmp.put('\u2248', "&asymp;");
        // Shares its entity with the "!=" sequence, and the two entries below share theirs with
        // "=<" and ">=".
        ctmp.put('\u2260', "&ne;");
        ctmp.put('\u2261', "&equiv;");
        ctmp.put('\u2264', "&le;");
        ctmp.put('\u2265', "&ge;");
        ctmp.put('\u2282', "&sub;");
        ctmp.put('\u2283', "&sup;");
        ctmp.put('\u2284', "&nsub;");
        ctmp.put('\u2286', "&sube;");
        ctmp.put('\u2287', "&supe;");
        ctmp.put('\u2295', "&oplus;");
        ctmp.put('\u2297', "&otimes;");
        ctmp.put('\u22A5', "&perp;");
        ctmp.put('\u22C5', "&sdot;");
        ctmp.put('\u2308', "&lceil;"); // miscellaneous technical
        ctmp.put('\u2309', "&rceil;");
        ctmp.put('\u230A', "&lfloor;");
        ctmp.put('\u230B', "&rfloor;");
        ctmp.put('\u2329', "&lang;");
        ctmp.put('\u232A', "&rang;");
        ctmp.put('\u25CA', "&loz;"); // miscellaneous symbols
        ctmp.put('\u2660', "&spades;");
        ctmp.put('\u2663', "&clubs;");
        ctmp.put('\u2665', "&hearts;");
        ctmp.put('\u2666', "&diams;");

        // The unmodifiable view still iterates in the LinkedHashMap's insertion order, and
        // htmlEncode relies on that order for its sequence pass.
        SEQUENCE_ENCODING = Collections.unmodifiableMap(stmp);
        HTML_ENCODING = Collections.unmodifiableMap(ctmp);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized String format(TestDescription description) throws FormattingException {
        // Synchronized on the formatter instance, so concurrent calls on one formatter run one at
        // a time. All rendering state is local to the call. The 1024 capacity is only an initial
        // size; the builder grows as needed.
        StringBuilder result = new StringBuilder(1024);
        // The result consists of up to four lists. The first holds ID, Short-ID and Name; the
        // second holds the remaining description parts. A third list holds Parameters when there
        // are any. The last holds requirements, references and authors, and horizontal rules
        // separate the lists.
        result.append("<DL>\n");

        String item;
        for (DescriptionType type : OUTPUT_ORDER) {
            // Each type is looked up on the description and rendered with the same label and
            // layout through format(TextNode, DescriptionType). Non-null results are joined with
            // newlines.
            if ((item = format(description.getDescription(type), type)) != null) {
                result.append(item).append('\n');
            }

            // Closing the list right after NAME is what puts the identifying items in their own
            // block above a rule. The check depends on NAME staying the last of the three header
            // entries in OUTPUT_ORDER.
            if (type == DescriptionType.NAME) {
                result.append("</DL>\n<HR>\n<DL>\n");
            }
        }
        // Closes the list of description parts and opens the one that the extra sections below are
        // appended into.
        result.append("</DL>\n<HR>\n<DL>\n");

        // The call order fixes the page order. appendParameters closes and reopens the list itself
        // when it writes anything, so requirements, references and authors share the final list.
        appendParameters(result, description.getParameters());
        appendCoveredRequirements(result, description.getCoveredRequirements());
        appendReferences(result, description.getReferences());
        appendAuthors(result, description.getAuthors());

        // Closes whichever list was opened last, either here at the end of the descriptions or
        // inside appendParameters.
        result.append("</DL>\n");

        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized String format(TextNode description, DescriptionType type) throws FormattingException {
        // Each call builds its own buffer, so the returned string holds just one DT/DD pair.
        StringBuilder result = new StringBuilder(1024);

        // All accepted types are rendered the same way; only the label taken from PREFIXES
        // differs.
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
                appendDescriptionItem(result, PREFIXES.get(type), description);
                return result.toString();

            // Any type value not listed above is rejected instead of being silently left out of
            // the page.
            default:
                throw new FormattingException("unknown description type: " + type);
        }
    }

    /**
     * Returns the HTML document head as {@link String}.
     * 
     * @param title
     *            used as value for a <code>TITLE</code> element
     * @return created HTML document head
     */
    public static String getDocumentHead(String title) {

        // A null or empty title is replaced by "Created by HTMLFormatter", so the TITLE element is
        // never empty.
        if (title == null || title.length() == 0) {
            title = "Created by " + HTMLFormatter.class.getSimpleName();
        }

        StringBuilder docHead = new StringBuilder();
        // The HTML 4.01 Transitional doctype matches the FONT elements and named entities that the
        // rest of the class writes.
        docHead.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
        docHead.append("<HTML>\n");
        docHead.append("<HEAD>\n");
        docHead.append("<TITLE>\n");
        // The title goes through the same sequence and entity encoding as body text, so "A -> B"
        // becomes "A &rarr; B".
        docHead.append(htmlEncode(title)).append("\n");
        docHead.append("</TITLE>\n");
        docHead.append("</HEAD>\n");
        docHead.append("<BODY>\n");

        return docHead.toString();
    }

    /**
     * Returns the HTML document tail as {@link String}.
     * 
     * @return created HTML document tail
     */
    public static String getDocumentTail() {

        // The leading newline ends the last line of body content. The two closing tags match those
        // opened by getDocumentHead.
        StringBuilder docTail = new StringBuilder();
        docTail.append("\n</BODY>\n");
        docTail.append("</HTML>");

        return docTail.toString();
    }

    /**
     * Writes a DT label in a small bold font, followed by a DD with the rendered tree and a tiny
     * spacer line. The label itself is also entity-encoded.
     */
    private static void appendDescriptionItem(StringBuilder formatted, String title, TextNode itemtext) {
        formatted.append("\n<DT><FONT SIZE=\"-1\"><B>").append(htmlEncode(title)).append(":</B></FONT>\n<DD>");
        // The start length is 4 because "<DD>" already sits on the current line. The inner call
        // returns the line length after the tree, and the outer call uses it to add the spacer.
        // The spacer is not whitespace, so it is always written even past the limit, and the final
        // length is discarded.
        append(formatted, append(formatted, 4, 0, itemtext), "<BR><FONT SIZE=\"1\">&nbsp;</FONT>");
    }

    /**
     * Only the children of a container node are rendered. A leaf passed in directly emits nothing
     * and returns the length unchanged. Each wrapper case follows one pattern: the inner call
     * writes the opening tag and returns the new length, recursion renders the child's children
     * from that length, and then the closing tag is written. listDepth counts the enclosing LIST
     * nodes.
     */
    private static int append(StringBuilder formatted, int currentLineLength, int listDepth, TextNode node) {
        if (node.isContainer()) {
            for (TextNode child : node) {
                switch (child.getType()) {
                    case TEXT:
                        // Only TEXT nodes carry visible text, and it is entity-encoded here. A
                        // text that is only whitespace, met at 80 or more characters, is replaced
                        // by a newline like a SPACE.
                        currentLineLength = append(formatted, currentLineLength, htmlEncode(child.getDirectText()));
                        break;

                    case SPACE:
                        // SPACE nodes are where lines normally break. For example, with 83
                        // characters on the line, this space becomes "\n" and the count restarts
                        // at 0, so the next word begins a new line.
                        currentLineLength = append(formatted, currentLineLength, " ");
                        break;

                    case BOLD:
                        // The inner append writes "<B>" and returns the updated length, which
                        // becomes the start length for rendering the bold content.
                        currentLineLength = append(formatted, append(formatted, currentLineLength, "<B>"), listDepth, child);
                        currentLineLength = append(formatted, currentLineLength, "</B>");
                        break;

                    case ITALIC:
                        currentLineLength = append(formatted, append(formatted, currentLineLength, "<I>"), listDepth, child);
                        currentLineLength = append(formatted, currentLineLength, "</I>");
                        break;

                    case UNDERLINED:
                        currentLineLength = append(formatted, append(formatted, currentLineLength, "<U>"), listDepth, child);
                        currentLineLength = append(formatted, currentLineLength, "</U>");
                        break;

                    case CODE:
                        currentLineLength = append(formatted, append(formatted, currentLineLength, "<CODE>"), listDepth, child);
                        currentLineLength = append(formatted, currentLineLength, "</CODE>");
                        break;

                    // The child's own direct text is the link target, escaped for a double-quoted
                    // attribute. Its children form the visible link text.
                    case HYPERLINK:// could also be a mailto link
                        currentLineLength =
                                append(formatted,
                                       append(formatted, currentLineLength, "<A HREF=\"" + attributeEncode(child.getDirectText()) + "\">"),
                                       listDepth,
                                       child);
                        currentLineLength = append(formatted, currentLineLength, "</A>");
                        break;

                    case PARAGRAPH:
                        // At top level a paragraph becomes a P element. Inside any list, its
                        // content is followed by "<BR>" instead of being wrapped in P tags.
                        if (listDepth == 0) {
                            currentLineLength = append(formatted, append(formatted, currentLineLength, "<P>"), listDepth, child);
                            currentLineLength = append(formatted, currentLineLength, "</P>");
                        } else {
                            currentLineLength = append(formatted, append(formatted, currentLineLength, listDepth, child), "<BR>");
                        }
                        break;

                    case LIST:
                        // The list element depends on the item node that findChildNode returns. A
                        // numbered item gives OL, while an unnumbered item or no item at all gives
                        // UL. Children are rendered one level deeper.
                        TextNode item = child.findChildNode(TextNodeType.NUMBERED_LIST_ITEM, TextNodeType.UNNUMBERED_LIST_ITEM);

                        if (item != null && item.getType() == TextNodeType.NUMBERED_LIST_ITEM) {
                            currentLineLength = append(formatted, append(formatted, currentLineLength, "<OL>"), listDepth + 1, child);
                            currentLineLength = append(formatted, currentLineLength, "</OL>");
                        } else {
                            currentLineLength = append(formatted, append(formatted, currentLineLength, "<UL>"), listDepth + 1, child);
                            currentLineLength = append(formatted, currentLineLength, "</UL>");
                        }
                        break;

                    case NUMBERED_LIST_ITEM:
                    case UNNUMBERED_LIST_ITEM:
                        // Both item kinds become LI; the numbering itself comes from the enclosing
                        // OL or UL.
                        currentLineLength = append(formatted, append(formatted, currentLineLength, "<LI>"), listDepth, child);
                        currentLineLength = append(formatted, currentLineLength, "</LI>");
                        break;

                    case TABLE:
                        // Tables always get the same centred, bordered layout. Rows become TR and
                        // cells become TD; no header cells are produced.
                        currentLineLength =
                                append(formatted,
                                       append(formatted,
                                              currentLineLength,
                                              "<TABLE ALIGN=\"center\" BORDER=\"1\" CELLSPACING=\"0\" CELLPADDING=\"3\">"),
                                       listDepth,
                                       child);
                        currentLineLength = append(formatted, currentLineLength, "</TABLE>");
                        break;

                    case TABLE_ROW:
                        currentLineLength = append(formatted, append(formatted, currentLineLength, "<TR>"), listDepth, child);
                        currentLineLength = append(formatted, currentLineLength, "</TR>");
                        break;

                    case TABLE_ROW_ELEMENT:
                        currentLineLength = append(formatted, append(formatted, currentLineLength, "<TD>"), listDepth, child);
                        currentLineLength = append(formatted, currentLineLength, "</TD>");
                        break;

                    default:
                        // Any other node type writes no tag of its own; its children are rendered
                        // in place at the same list depth.
                        currentLineLength = append(formatted, currentLineLength, listDepth, child);
                }
            }// for(child : node)
        }

        // The caller needs this length so that later siblings keep counting from the right column.
        return currentLineLength;
    }

    private static void appendParameters(StringBuilder formatted, TestDescription.Parameter[] parameters) {
        if (parameters != null && parameters.length > 0) {
            // A description that opens with "{@p" has that tag moved to just after "{@o". For
            // example, "{@p Sets it@}" for parameter k of type int gives "{@o{@p{@ck@} ({@cint@})
            // — Sets it@}@}". The paragraph tag now spans name, type and description, and its
            // original closing "@}" still comes from the description.
            final String pTag = "{@p";

            StringBuilder parms = new StringBuilder(1024);
            parms.append("{@l");

            for (TestDescription.Parameter parameter : parameters) {
                // The description is trimmed before hasDescription is checked, so getDescription
                // must return non-null for every parameter.
                String description = parameter.getDescription().trim();
                String paragraph = description.startsWith(pTag) ? pTag : "";
                if (paragraph.length() > 0) {
                    description = description.substring(pTag.length()).trim();
                }

                parms.append("{@o").append(paragraph);
                if (parameter.isInherited()) {
                    parms.append("{@i[inherited]@} ");
                }
                // For name "key" and type "byte[]", this appends "{@ckey@} ({@cbyte[]@})".
                parms.append("{@c").append(parameter.getName()).append("@}").append(" ({@c").append(parameter.getType()).append("@})");
                if (parameter.hasDescription()) {
                    // The em dash is inserted as a raw character. htmlEncode later turns it into
                    // "&mdash;".
                    parms.append(" \u2014 ").append(description);
                }
                // Closes this parameter's "{@o" entry, including when a "{@p" was inserted after
                // it.
                parms.append("@}");
            }

            parms.append("@}");

            // The label "Parameters" is passed directly instead of coming from PREFIXES, which
            // covers only description types.
            appendDescriptionItem(formatted, "Parameters", toTreeNode(parms.toString()));

            // The extra rule and new list are written only when parameters exist, which separates
            // them from the sections that follow.
            formatted.append("</DL>\n<HR>\n<DL>\n");
        }
    }

    /**
     * Each requirement is trimmed and becomes one list entry. A null or empty array writes no
     * item, and no rule follows this section.
     */
    private static void appendCoveredRequirements(StringBuilder formatted, String[] requirements) {
        if (requirements != null && requirements.length > 0) {
            StringBuilder reqs = new StringBuilder(1024);
            reqs.append("{@l");

            for (String req : requirements) {
                reqs.append("{@o").append(req.trim()).append("@}");
            }

            reqs.append("@}");

            appendDescriptionItem(formatted, "Covered Requirements", toTreeNode(reqs.toString()));
        }
    }

    /**
     * Same layout as the requirements: one trimmed list entry per reference, and nothing at all
     * for a null or empty array.
     */
    private static void appendReferences(StringBuilder formatted, String[] references) {
        if (references != null && references.length > 0) {
            StringBuilder refs = new StringBuilder(1024);
            refs.append("{@l");

            for (String ref : references) {
                refs.append("{@o").append(ref.trim()).append("@}");
            }

            refs.append("@}");

            appendDescriptionItem(formatted, "References", toTreeNode(refs.toString()));
        }
    }

    /**
     * The list form is used only when there are at least two authors and at least one of them has
     * an e-mail address or phone number. Otherwise all authors are joined with "; " on one line.
     * For example, two authors with names only give "A; B" under "Authors". A single author with
     * an e-mail address stays inline as "N (e-mail: …)", because notOnlyNames is only checked when
     * moreThanOne is true.
     */
    private static void appendAuthors(StringBuilder formatted, TestDescription.Author[] authors) {
        if (authors != null && authors.length > 0) {
            StringBuilder auths = new StringBuilder(1024);

            boolean moreThanOne = authors.length > 1, notOnlyNames = false;
            if (moreThanOne) {
                for (TestDescription.Author author : authors) {
                    notOnlyNames |= author.hasEmailAddress() || author.hasPhoneNumber();
                }
            }
            if (notOnlyNames) {
                auths.append("{@l");
            }

            // An explicit iterator is used so that hasNext can tell whether a "; " separator is
            // needed. This leaves no separator after the last name.
            for (Iterator<TestDescription.Author> it = Arrays.asList(authors).iterator(); it.hasNext();) {
                TestDescription.Author author = it.next();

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

            // The label is singular or plural depending only on the number of authors.
            appendDescriptionItem(formatted, moreThanOne ? "Authors" : "Author", toTreeNode(auths.toString()));
        }
    }

    private static void appendAuthor(StringBuilder tagged, TestDescription.Author author) {
        tagged.append(author.getName());

        if (author.hasEmailAddress() || author.hasPhoneNumber()) {
            tagged.append(" (");

            if (author.hasEmailAddress()) {
                tagged.append("e-mail: {@hmailto:").append(author.getEmailAddress()).append(" ").append(author.getEmailAddress()).append("@}");
            }
            if (author.hasEmailAddress() && author.hasPhoneNumber()) {
                tagged.append(", ");
            }
            if (author.hasPhoneNumber()) {
                tagged.append("phone: {@htel:").append(author.getPhoneNumber()).append(" ").append(author.getPhoneNumber()).append("@}");
            }

            tagged.append(')');
        }
    }

    /**
     * Escapes the five characters that could end or break a double-quoted attribute value. There
     * is no sequence pass and no named entity table, so "a?x=1&y=2" becomes "a?x=1&amp;y=2" and
     * non-ASCII characters are kept as they are. A null value becomes the text "null".
     */
    private static String attributeEncode(String value) {
        String text = String.valueOf(value);
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    result.append("&amp;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&#39;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Only whitespace-only text can turn into a line break, and only once the line has reached the
     * limit. Tags and words are always written, even beyond 80 characters. An empty string also
     * trims to length 0, so past the limit it too produces a newline.
     */
    private static int append(StringBuilder formatted, int currentLineLength, String html) {
        if (currentLineLength >= LINE_LENGTH_LIMIT && html.trim().length() == 0) {
            formatted.append('\n');
            currentLineLength = 0;
        } else {
            formatted.append(html);
            // The count is measured on the emitted HTML, so tags and entities count in full:
            // "&auml;" adds 6, not 1.
            currentLineLength += html.length();
        }

        return currentLineLength;
    }

    /**
     * Converts the <code>plaintext</code> into HTML-encoded form.
     * 
     * @param plaintext
     *            text to be (partly) HTML-encoded
     * @return HTML-encoded text
     */
    public static String htmlEncode(String plaintext) {
        // The plaintext must not be null, because the sequence pass calls replace on it directly.
        // Worked example: "a <-> b & c" becomes "a <-> b &amp; c" after the first entry and "a
        // &harr; b &amp; c" after "<->". The character pass then leaves that result unchanged.
        StringBuilder result = new StringBuilder();

        // Each entry is applied to the whole string in turn, so later entries see the output of
        // earlier ones. This is why the order of SEQUENCE_ENCODING matters.
        for (Map.Entry<String, String> sequence : SEQUENCE_ENCODING.entrySet())
            plaintext = plaintext.replace(sequence.getKey(), sequence.getValue());

        String encoding;
        // Entities made by the sequence pass contain only ASCII letters, '&' and ';'. None of
        // these are in HTML_ENCODING, so this pass copies those entities unchanged and encodes
        // only the remaining characters.
        for (char c : plaintext.toCharArray()) {
            if ((encoding = HTML_ENCODING.get(c)) != null) {
                result.append(encoding);
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }
}
