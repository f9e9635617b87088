package com.melnerio.offcard.trex.net.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.ProtocolVersion;

/**
 * Static helpers for reading and tokenizing HTTP message text.
 */
public final class HTTPUtil {

    /**
     * Carriage return
     */
    final static char CR = '\r';

    /**
     * Line feed
     */
    final static char LF = '\n';

    /**
     * Space
     */
    final static char SP = ' ';

    /**
     * Horizontal tab
     */
    final static char HT = '\t';

    /**
     * Not instantiable.
     */
    private HTTPUtil() {
    }

    /**
     * Reads one CRLF-terminated line, mapping each byte straight to a char. A lone CR or a bare LF
     * does not end the line; "a\rb\r\n" yields "a\rb". A CR right before end of stream is dropped.
     */
    static String readLine(InputStream in) throws IOException {
        StringBuilder result = new StringBuilder();

        boolean gotCR = false;
        int chr;
        while ((chr = in.read()) >= 0) {
            if (!gotCR) {
                if (chr == CR) {
                    gotCR = true;
                } else {
                    result.append((char) chr);
                }
            } else if (chr == LF) {
                break;
            } else if (chr == CR) {
                result.append(CR);
            } else {
                result.append(CR).append((char) chr);
                gotCR = false;
            }
        }
        // Only returns null at end of stream with nothing read, so an empty line "\r\n" is told
        // apart from end of input as "".
        if (chr < 0 && result.length() == 0) {
            return null;
        } else {
            return result.toString();
        }
    }

    /**
     * Extracts linear white space starting at the specified offset into the given buffer.
     *
     * @param text    The text from which to extract the LWS, must not be {@code null}.
     * @param offset  A zero-based index of the first char to start parsing from.
     * @param buffer  The buffer receiving the extracted LWS.
     * @param forward a boolean flag indicating the direction of the parsing of the chars.
     * @return The offset reached after parsing.
     */
    static int parseLWS(String text, int offset, StringBuilder buffer, boolean forward) {
        // Backward mode inserts each char at the same position, so the whitespace keeps its text
        // order. The returned offset is that of the non-whitespace char that stopped the scan: "a
        // b" from 3 gives 0. A run reaching the start also gives 0.
        if (!forward) {
            int pos = buffer.length();
            while (offset > 0) {
                char ch;
                if (!isWS(ch = text.charAt(--offset))) {
                    break;
                }
                buffer.insert(pos, ch);
            }
        } else {
            char ch;
            // The post-increment also runs on the char that ends the run, so the result is one
            // past it. For "a  b" from 1 the result is 4, not 3. Running off the end gives
            // text.length().
            while (offset < text.length() && isWS(ch = text.charAt(offset++))) {
                buffer.append(ch);
            }
        }
        return offset;
    }

    /**
     * Reads a token from the specified text, starting from the given offset, into the given buffer.
     *
     * @param text     The text from which to extract the token, must not be {@code null}.
     * @param offset   A zero-based index of the first char to start parsing from.
     * @param buffer   The buffer receiving the extracted token.
     * @return The offset following the character that ended the token.
     */
    static int parseToken(String text, int offset, StringBuilder buffer) {
        char ch;
        // As in parseLWS, the returned offset is one past the control char or separator that ended
        // the token, so that terminator is consumed.
        while (offset < text.length() && !isCTL(ch = text.charAt(offset++)) && !isSeparator(ch)) {
            buffer.append(ch);
        }
        return offset;
    }

    /**
     * Determines whether the specified character should be considered as linear white space.
     *
     * @param ch The character to check.
     * @return {@code true} if the character is linear white space, {@code false} otherwise.
     */
    static boolean isWS(char ch) {
        return ch == SP || ch == HT;
    }

    /**
     * Determines whether the specified character should be considered a control character.
     *
     * @param ch The character to check.
     * @return {@code true} if the character is a control character, {@code false} otherwise.
     */
    static boolean isCTL(char ch) {
        // Covers codes 0 to 31 plus DEL (127).
        return ch < SP || ch == 127;
    }

    /**
     * Determines whether the specified character should be considered a separator.
     *
     * @param ch The character to check.
     * @return {@code true} if the character is a separator, {@code false} otherwise.
     */
    static boolean isSeparator(char ch) {
        boolean result;
        switch (ch) {
            case '(':
            case ')':
            case '<':
            case '>':
            case '@':
            case ',':
            case ';':
            case ':':
            case '\\':
            case '"':
            case '/':
            case '[':
            case ']':
            case '?':
            case '=':
            case '{':
            case '}':
            // Space and tab count as separators, so parseToken also stops at whitespace.
            case SP:
            case HT:
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Expects exactly one slash, e.g. "HTTP/1.1" gives protocol "HTTP", major 1, minor 1.
     */
    public static ProtocolVersion parseProtocolString(String sProtocol) {
        assert sProtocol.contains("/") : "Cannot parse ProtocolString, no </> token";

        final String[] sTokens = sProtocol.split("/");

        assert sTokens.length == 2 : "Cannot parse ProtocolString";

        final String protocol = sTokens[0];
        final int[] aVersion = parseProtocolVersionString(sTokens[1]);
        return new ProtocolVersion(protocol, aVersion[0], aVersion[1]);
    }

    /**
     * @param sProtocolVersion Protocol Version String to parse, like: {@code 1.0} or {@code 1.1}
     * @return parsed Protocol version as int array like {1, 0}
     */
    static int[] parseProtocolVersionString(String sProtocolVersion) {
        // "1.0" gives {1, 0}. Parts after a second dot are ignored, and a non-numeric part throws
        // NumberFormatException.
        assert sProtocolVersion.contains(".") : "Cannot parse Version, no <.> token";

        final int[] aVersion = {0, 0};//major, minor
        final String[] sVersion = sProtocolVersion.split("\\.");
        aVersion[0] = new Integer(sVersion[0]);
        aVersion[1] = new Integer(sVersion[1]);
        return aVersion;
    }


    /**
     * Case-insensitive; an empty set always gives false.
     */
    public static boolean isInSet(String required, String... set) {
        for (String string : set){
            if(required.equalsIgnoreCase(string)){
                return true;
            }
        }
        return false;
    }

    public static boolean isInSet(int required, int... set) {
        for (int i : set){
            if(i == required){
                return true;
            }
        }
        return false;
    }


}
