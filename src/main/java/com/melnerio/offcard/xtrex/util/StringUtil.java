package com.melnerio.offcard.xtrex.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Represents a small collection of utility functions to parse necessary number
 * types from strings and to format numeric types to strings.
 *
 */
public final class StringUtil {
	/**
	 * Set of possible String values interpretable as boolean {@code true};
	 * All entries must be in <b>lower case</b>.
	 */
	private static final Set<String> TRUE_VALUES;
	/**
	 * Set of possible String values intepretable as boolean {@code false}.
	 * All entries must be in <b>lower case</b>.
	 */
	private static final Set<String> FALSE_VALUES;

	static {
		{
			/*
			 * collect true values
			 */
			Set<String> tv = new HashSet<String>();
			
			/*
			 * collect false values
			 */
			Set<String> fv = new HashSet<String>();
			
			tv.add("true");			fv.add("false");
			tv.add("yes");			fv.add("no");
			tv.add("on");			fv.add("off");
			tv.add("enabled");		fv.add("disabled");
			tv.add("accepted");		fv.add("denied");
			tv.add("approved");		fv.add("rejected");
			tv.add("affirmed");		fv.add("declined");
			tv.add("acknowledged");	fv.add("refused");
			tv.add("open");			fv.add("closed");
			tv.add("active");		fv.add("inactive");
			tv.add("alive");		fv.add("dead");
			
			TRUE_VALUES = Collections.unmodifiableSet(tv);
			FALSE_VALUES = Collections.unmodifiableSet(fv);
		}
	}

	/**
	 * <b>Utility class, to never be instantiated</b>.
	 */
	private StringUtil() {
	}

	/**
	 * Parses the specified String and interprets it as a {@code boolean}.
	 * <p>
	 * {@link #TRUE_VALUES} represents a collection of case-insensitive strings
	 * that parse to {@code true}, {@link #FALSE_VALUES} such that result in
	 * {@code false}.
	 * 
	 * @param value  A String to be interpreted as a {@code boolean}:
	 *     Only values that are {@code equalsIgnoreCase()} to an entry of
	 *     {@link #TRUE_VALUES} or of {@link #FALSE_VALUES} can be parsed.
	 * 
	 * @return	{@code true} iff {@code value} is included in
	 *     {@link #TRUE_VALUES}; {@code false} iff it is included in
	 *     {@link #FALSE_VALUES}.
	 *
	 * @throws  IllegalArgumentException
	 *    If the String cannot be parsed as a {@code boolean}, i.e. it's neither
	 *    included in {@link #TRUE_VALUES} nor in {@link #FALSE_VALUES}.
	 * @throws  NullPointerException
	 *    If {@code value} is {@code null}.
	 * 
	 * @see #parseBoolean(String, Set, Set)
	 */
	public static boolean parseBoolean(String value) {
		if (TRUE_VALUES.contains(value.toLowerCase())) {
			return true;
		}
		if (FALSE_VALUES.contains(value.toLowerCase())) {
			return false;
		}

		throw new IllegalArgumentException(
			"value not interpretable as boolean: \"" + value + '"');
	}

	/**
	 * Parses the specified String and interprets it as a {@code boolean} using
	 * the specified sets of true/false values. This way, user-defined true or
	 * false values are possible.
	 * 
	 * @param value
	 *		A String to be interpreted as a {@code boolean}.
	 *		Only values that are {@code equalsIgnoreCase()} to an entry
	 *		of {@code trueValues} or of {@code falseValues} can be parsed.
	 * @param trueValues
	 *		The collection of Strings interpretable as {@code true} excluding
	 *		null references. <b>Note:</b> all values have to be in lower case.
	 * @param falseValues
	 *		The collection of Strings interpretable as {@code false} excluding
	 *		null references. <b>Note:</b> all values have to be in lower case.
	 * 
	 * @return
	 *		{@code true} iff {@code value} is included in
	 *		{@code trueValues}; {@code false} iff it is included in
	 *		{@code falseValues}.
	 *
	 * @throws IllegalArgumentException
	 *		If the String cannot be parsed as a {@code boolean}, i.e., it's
	 *		neither included in {@code trueValues} nor in {@code falseValues}.
	 * @throws NullPointerException
	 *		If {@code value} is {@code null}.
	 * 
	 * @see #parseBoolean(String)
	 */
	public static boolean parseBoolean(String value, 
						Set<String> trueValues, Set<String> falseValues) {
		if (trueValues.contains(value.toLowerCase())) {
			return true;
		}
		if (falseValues.contains(value.toLowerCase())) {
			return false;
		}

		throw new IllegalArgumentException(
			"value not interpretable as boolean: \"" + value + '"');
	}

	/**
	 * Parses the specified decimal String to an {@code int} or, if the
	 * String starts with {@code "0x"}, a hexadecimal String to an {@code int}.
	 * 
	 * @param value
	 *		A decimal String or a hexadecimal String starting with
	 *		{@code "0x"} that should be parsed to an {@code int}.
	 * 
	 * @return
	 *		The contained {@code int} value.
	 *
	 * @throws	NumberFormatException
	 *		If the int could not be parsed, e.g. if it's not a numeric String or
	 *		if this int is outside an {@code int}'s value range
	 *		at all.
	 * @throws NullPointerException
	 *		If {@code value} is {@code null}.
	 */
	public static int parseInt(String value) {
		if (value.toLowerCase().startsWith("0x")) {
			return Integer.parseInt(value.substring(2), 16);
		} else {
			return Integer.parseInt(value);
		}
	}

	/**
	 * Parses the specified decimal String to a {@code long},
	 * or, if the String starts with {@code "0x"}, a hexadecimal String
	 * to a {@code long}.
	 * 
	 * @param value A decimal String or a hexadecimal String starting with
	 *     {@code "0x"} that should be parsed to a {@code long}.
	 * 
	 * @return The contained {@code long} value.
	 *
	 * @throws  NumberFormatException
	 *    If the {@code long} could not be parsed, e.g. if it's not a numeric
	 *    String or if this {@code long} is outside a {@code long}'s value range
	 *    at all.
	 * @throws  NullPointerException  If {@code value} is {@code null}.
	 */
	public static long parseLong(String value) {
		if (value.toLowerCase().startsWith("0x")) {
			return Long.parseLong(value.substring(2), 16);
		} else {
			return Long.parseLong(value);
		}
	}

	/**
	 * Parses the specified list of multiple Strings to a {@code boolean[]}.
	 * 
	 * @param  value  A list of multiple Strings for parsing to a
	 *     {@code boolean[]} that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param  separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code boolean[]}.
	 * 
	 * @throws  IllegalArgumentException
	 *    If at least one of the Strings is not interpretable as {@code boolean}.
	 * 
	 * @see #parseBoolean(String)
	 */
	public static boolean[] parseBooleanArray(String value, char... separators) {
		if (value == null) return null;
		String[] values = splitMultiValues(value.trim(), false, separators);
		boolean[] result = new boolean[values.length];

		for (int i = 0; i < values.length; i++) {
			result[i] = parseBoolean(values[i]);
		}
		return result;
	}

	/**
	 * Parses the specified list of multiple Strings to a {@code boolean[]}.
	 * 
	 * @param  value  A list of multiple Strings for parsing to a
	 *     {@code boolean[]} that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param  trueValues
	 *     The collection of Strings interpretable as {@code true} excluding
	 *     null references. All values have to be in lower case.
	 * @param  falseValues
	 *     The collection of Strings interpretable as {@code false} excluding
	 *     null references. All values have to be in lower case.
	 * @param  separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code boolean[]}.
	 * 
	 * @throws  IllegalArgumentException
	 *    If at least one of the Strings is not interpretable
	 *    as {@code boolean}.
	 * 
	 * @see #parseBoolean(String, Set, Set)
	 */
	public static boolean[] parseBooleanArray(String value, 
			Set<String> trueValues, Set<String> falseValues,
			char... separators) {
		if (value == null) return null;
		String[] values = splitMultiValues(value.trim(), false, separators);
		boolean[] result = new boolean[values.length];

		for (int i = 0; i < values.length; i++) {
			result[i] = parseBoolean(values[i], trueValues, falseValues);
		}
		return result;
	}

	/**
	 * Parses the specified list of multiple Strings to a {@code byte[]}.
	 * Allows Strings in quotes (default) to easily parse Strings into
	 * {@code byte[]}.
	 * 
	 * <p><b>Note:</b> {@code byte} values range from {@code -128} to
	 * {@code 127}, but this method also allows parsing unsigned {@code byte}
	 * values beyond {@code 127} up to {@code 255}.
	 * No other value will be parsed.
	 * 
	 * @param  value  A list of multiple Strings for parsing to a
	 *     {@code byte[]} that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param  separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code byte[]}, or {@code null} if {@code value}
	 *     is {@code null}.
	 *
	 * @throws  IllegalArgumentException
	 *    See {@link #splitMultiValues(String, boolean, char...)}.
	 * @throws  NumberFormatException
	 *    If at least one of the Strings is not interpretable
	 *    as {@code byte}.
	 * 
	 * @see #splitMultiValues(String, boolean, char...)
	 * @see #parseInt(String)
	 */
	public static byte[] parseByteArray(String value, char... separators) {
		if (value == null) return null;

		value = value.trim();

		boolean allHex;
		if (allHex = value.toLowerCase().startsWith("0x:")) {
			value = value.substring(3).trim();
		}

		String[] values = splitMultiValues(value, true, separators);
		int last = 0;
		byte[] result = new byte[value.length()];
		
		for (int i = 0; i < values.length; i++) {
			if (values[i].length() > 0 && values[i].charAt(0) == '\'') {
				for (int j = 1; j < values[i].length(); j++) {
					char c;
					if ((c = values[i].charAt(j)) > 0xff) {
						throw new NumberFormatException(
							"numerical value of character '"
								+ c + "' (" + (c & 0xffff)
								+ ") too large for a byte"
								 + " (has more than 8 significant bits)");
					}

					result[last++] = (byte) c;
				}
			} else {
				int parsed;
				if (allHex) {
					parsed = Integer.parseInt(values[i], 16);
				} else {
					parsed = parseInt(values[i]);
				}

				if (parsed < -128 || parsed > 255) {
					throw new NumberFormatException(
						"value " + values[i] + " too large for a byte"
							+ " (has more than 8 significant bits)");
				}

				result[last++] = (byte) parsed;
			}
		}

		return Arrays.copyOf(result, last);
	}

	/**
	 * Parses the specified list of multiple Strings to a {@code short[]}.
	 * Allows Strings in quotes (default) to easily parse Strings into
	 * {@code short[]}.
	 * 
	 * @param  value  A list of multiple Strings for parsing to a
	 *     {@code short[]} that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param  separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code short[]}, or {@code null} if {@code value}
	 *     is {@code null}.
	 *
	 * @throws  IllegalArgumentException
	 *    See {@link #splitMultiValues(String, boolean, char...)}.
	 * @throws  NumberFormatException
	 *    If at least one of the Strings is not interpretable as
	 *    {@code short}.
	 * 
	 * @see #splitMultiValues(String, boolean, char...)
	 * @see #parseInt(String)
	 */
	public static short[] parseShortArray(String value, char... separators) {
		if (value == null) return null;

		value = value.trim();

		boolean allHex;
		if (allHex = value.toLowerCase().startsWith("0x:")) {
			value = value.substring(3).trim();
		}

		String[] values = splitMultiValues(value, true, separators);
		int last = 0;
		short[] result = new short[value.length()];

		for (int i = 0; i < values.length; i++) {
			if (values[i].length() > 0 && values[i].charAt(0) == '\'') {
				for (int j = 1; j < values[i].length(); j++) {
					result[last++] = (short) values[i].charAt(j);
				}
			} else {
				int parsed;
				if (allHex) {
					parsed = Integer.parseInt(values[i], 16);
				} else {
					parsed = parseInt(values[i]);
				}
				
				if (parsed < -32768 || parsed > 65535) {
					throw new NumberFormatException(
						"value " + values[i] + " too large for a short"
							+ " (has more than 16 significant bits)");
				}

				result[last++] = (short) parsed;
			}
		}

		return Arrays.copyOf(result, last);
	}

	/**
	 * Parses the specified list of multiple Strings to an {@code int[]}.
	 * Allows Strings in quotes (default) to easily parse Strings into
	 * {@code int[]}.
	 * 
	 * @param  value  A list of multiple Strings for parsing to an
	 *     {@code int[]} that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param  separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code int[]}, or {@code null} if {@code value}
	 *     is {@code null}.
	 *
	 * @throws  IllegalArgumentException
	 *    See {@link #splitMultiValues(String, boolean, char...)}.
	 * @throws  NumberFormatException
	 *    If at least one of the Strings is not interpretable as {@code int}.
	 * 
	 * @see #splitMultiValues(String, boolean, char...)
	 * @see #parseInt(String)
	 */
	public static int[] parseIntArray(String value, char... separators) {
		if (value == null) return null;

		value = value.trim();

		boolean allHex;
		if (allHex = value.toLowerCase().startsWith("0x:")) {
			value = value.substring(3).trim();
		}

		String[] values = splitMultiValues(value, true, separators);
		int last = 0;
		int[] result = new int[value.length()];

		for (int i = 0; i < values.length; i++) {
			if (values[i].length() > 0 && values[i].charAt(0) == '\'') {
				for (int j = 1; j < values[i].length(); j++) {
					result[last++] = values[i].charAt(j);
				}
			} else {
				result[last++] = allHex 
					? Integer.parseInt(values[i], 16)
					: parseInt(values[i]);
			}
		}

		return Arrays.copyOf(result, last);
	}

	/**
	 * Parses the specified list of multiple Strings to a {@code long[]}.
	 * Allows Strings in quotes (default) to easily parse Strings into
	 * {@code long[]}.
	 * 
	 * @param  value  A list of multiple Strings for parsing to a {@code long[]}
	 *     that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param  separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code long[]}, or {@code null} if {@code value}
	 *     is {@code null}.
	 *
	 * @throws  IllegalArgumentException
	 *    See {@link #splitMultiValues(String, boolean, char...)}.
	 * @throws  NumberFormatException
	 *    If at least one of the Strings is not interpretable as {@code long}.
	 * 
	 * @see #splitMultiValues(String, boolean, char...)
	 * @see #parseLong(String)
	 */
	public static long[] parseLongArray(String value, char... separators) {
		if (value == null) return null;

		value = value.trim();

		boolean allHex;
		if (allHex = value.toLowerCase().startsWith("0x:")) {
			value = value.substring(3).trim();
		}

		String[] values = splitMultiValues(value, true, separators);
		int last = 0;
		long[] result = new long[value.length()];

		for (int i = 0; i < values.length; i++) {
			if (values[i].length() > 0 && values[i].charAt(0) == '\'') {
				for (int j = 1; j < values[i].length(); j++) {
					result[last++] = values[i].charAt(j);
				}
			} else {
				result[last++] = allHex 
					? Long.parseLong(values[i], 16)
					: parseLong(values[i]);
			}
		}

		return Arrays.copyOf(result, last);
	}

	/**
	 * Parses the specified list of multiple Strings to a {@code float[]}.
	 * 
	 * @param  value  A list of multiple Strings for parsing to a
	 *     {@code float[]} that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param  separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code float[]}, or {@code null} if {@code value}
	 *     is {@code null}.
	 *
	 * @throws  NumberFormatException
	 *    If at least one of the Strings is not interpretable as {@code float}.
	 * 
	 * @see #splitMultiValues(String, boolean, char...)
	 */
	public static float[] parseFloatArray(String value, char... separators) {
		if (value == null) return null;

		String[] values = splitMultiValues(value.trim(), false, separators);
		float[] result = new float[values.length];

		for (int i = 0; i < values.length; i++) {
			result[i] = Float.parseFloat(values[i]);
		}

		return result;
	}

	/**
	 * Parses the specified list of multiple Strings to a {@code double[]}.
	 * 
	 * @param  value  A list of multiple Strings for parsing to a
	 *     {@code double[]} that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param  separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code double[]}, or {@code null} if {@code value}
	 *     is {@code null}.
	 * 
	 * @throws  NumberFormatException
	 *     If at least one of the Strings is not interpretable as {@code double}.
	 * 
	 * @see #splitMultiValues(String, boolean, char...)
	 */
	public static double[] parseDoubleArray(String value, char... separators) {
		if (value == null) return null;

		String[] values = splitMultiValues(value.trim(), false, separators);
		double[] result = new double[values.length];

		for (int i = 0; i < values.length; i++) {
			result[i] = Double.parseDouble(values[i]);
		}

		return result;
	}

	/**
	 * Parses the specified list of multiple Strings to an {@code enum}
	 * array {@code E[]}.
	 * 
	 * @param  value  A list of multiple Strings for parsing to an
	 *     {@code enum} array {@code E[]} that are divided by a character
	 *     occurring in {@code separators} (default: white spaces and commas).
	 * @param enumType The {@code enum} class of {@code E}.
	 * @param separators
	 *     See {@link #splitMultiValues(String, boolean, char...)}.
	 * 
	 * @return The parsed {@code enum} array, or {@code null} if
	 *     {@code value} is {@code null}.
	 *
	 * @throws  IllegalArgumentException
	 *    If at least one of the Strings is not the name of a constant
	 *    of {@code enumType}.
	 * 
	 * @see #splitMultiValues(String, boolean, char...)
	 */
	public static <E extends Enum<E>> E[] parseEnumArray(String value,
			Class<E> enumType, char... separators) {
		if (value == null) return null;

		String[] values = splitMultiValues(value.trim(), false, separators);
		@SuppressWarnings("unchecked")
		E[] result = (E[]) Array.newInstance(enumType, values.length);

		for (int i = 0; i < values.length; i++) {
			result[i] = Enum.valueOf(enumType, values[i]);
		}

		return result;
	}

	/**
	 * Splits the specified String {@code value} into several values,
	 * divided by a {@code separator}.
	 * 
	 * <p>By default, the separators are a white space and a comma.
	 * If {@code allowQuotedText} is set, text enclosed in quotes is not
	 * split but returned as a single entry prefixed by a quote, so that
	 * each of its characters can be interpreted as a single value.
	 * 
	 * @param  value  A string that should be parsed to an array.
	 * 
	 * @param  allowQuotedText
	 *     If set to {@code true}, text that lies between two quotes will not
	 *     be split by separators.
	 * 
	 * @param  separators
	 *     The array of separators to split the {@code value}. Default:
	 *     white space and comma.
	 *     <b>Note:</b> the quote is a parsing char only if
	 *     {@code separators} doesn't include it.
	 * 
	 * @return Array of the several String-values extracted by
	 *     {@code separators}, or {@code null} if {@code value} is
	 *     {@code null}.
	 * 
	 * @throws  IllegalArgumentException If the given String cannot be parsed
	 *     to the required type format:
	 * 
	 *     <ul>
	 *      <li>If there is an open quote (without closing one), e.g.:
	 *          <br>{@code a,',b}</li>
	 *     </ul>
	 */
	public static String[] splitMultiValues(String value, 
			boolean allowQuotedText, char... separators) {
		if (value == null) return null;

		if (separators == null || separators.length == 0) {
			separators = new char[] {',', ' '};
		} else {
			separators = Arrays.copyOf(separators, separators.length);
		}

		Arrays.sort(separators); //binarySearch needs a sorted array

		String[] mixed;
		if (allowQuotedText && Arrays.binarySearch(separators, '\'') < 0) {
			mixed = value.split("'", -1);
			if (mixed.length % 2 == 0) {
				throw new IllegalArgumentException("value ends with"
					+ " open quoted text: \"" + value + '"');
			}
		} else {
			mixed = new String[] {value};
		}

		boolean hasWhiteSpaceSeparator = false;
		for (int i = 0; i < separators.length; i++) {
			if (Character.isWhitespace(separators[i])) {
				hasWhiteSpaceSeparator = true;
				separators[i] = ' ';
				break;
			}
		}

		if (hasWhiteSpaceSeparator) {
			for (int i = 0; i < mixed.length; i += 2) {
				mixed[i] = mixed[i].trim().replaceAll("\\s+", " ");
				int len = 0;
				while (len != mixed[i].length()) {
					len = mixed[i].length();
					mixed[i] = mixed[i].replace("  ", " ");
				}
				for (char sep: separators) {
					if (sep == ' ') continue; //ignore whitespaces
					len = 0;
					while (len != mixed[i].length()) {
						len = mixed[i].length();
						mixed[i] = mixed[i].replace(" " + sep, "" + sep);
					}
					len = 0;
					while (len != mixed[i].length()) {
						len = mixed[i].length();
						mixed[i] = mixed[i].replace("" + sep + " ", "" + sep);
					}
				}
			}
		}

		ArrayList<String> result = new ArrayList<String>();

		for (int i = 0; i < mixed.length; ) {
			StringTokenizer splitter
				= new StringTokenizer(mixed[i++].trim(), new String(separators));
			int j = 0;

			while (splitter.hasMoreTokens()) {
				result.add(splitter.nextToken().trim());
				j++;
			}

			//quoted text follows: keep it as one entry marked by a quote
			if (i < mixed.length) {
				result.add("'" + mixed[i++]);
			}
		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Resolves environmental variables in the given String, i.e. searches for
	 * substrings starting and ending with {@code '%'} and replaces them with
	 * the according environmental values.
	 * 
	 * <p>If there are no {@code '%'} chars in a substring, it will not be
	 * resolved.
	 * <p>If the according environmental variable to a substring does not exist,
	 * the substring is kept unchanged including its percent signs.
	 * 
	 * @param value Any String or {@code null}.
	 * @return The same String with the known environmental variables resolved.
	 */
	public static String resolveEnv(String value) {
		if (value == null) return null;

		String[] parts = value.split("%", -1);
		if (parts.length == 1) return value;

		String envValue;
		StringBuilder result = new StringBuilder(parts[0]);
		int last = parts.length - 1;

		for (int i = 1; i <= last; i++) {
			if ((envValue = System.getenv(parts[i])) == null || i == last) {
				result.append('%').append(parts[i]);
			} else {
				result.append(envValue).append(parts[++i]);
			}
		}

		return result.toString();
	}

	/**
	 * Converts escape sequences given by String, usually represented as e.g.
	 * "\n", to the control characters they stand for.
	 * <p>Supports the escapes b, t, n, f, r, double quote, quote, backslash
	 * and a backslash followed by a single digit from 0 to 7.
	 * Other escapes are kept as they are.
	 * 
	 * @param value A text with escaped control characters, such
	 *     as "\\n" instead of "\n".
	 * @return The corresponding text with parsed control characters that
	 *     may have a wrong visualization depending on their character, e.g.
	 *     no line feed.
	 */
	public static String resolveControlCharacters(String value) {
		if (value == null) return null;

		StringBuilder result = new StringBuilder();
		boolean escaped = false;

		for (char c: value.toCharArray()) {
			if (!escaped) {
				if (c == '\\') {
					escaped = true;
				} else {
					result.append(c);
				}

				continue;
			}

			switch (c) {
				case '0': result.append('\u0000'); break;
				case '1': result.append('\u0001'); break;
				case '2': result.append('\u0002'); break;
				case '3': result.append('\u0003'); break;
				case '4': result.append('\u0004'); break;
				case '5': result.append('\u0005'); break;
				case '6': result.append('\u0006'); break;
				case '7': result.append('\u0007'); break;
				case 'b': result.append('\b'); break;
				case 't': result.append('\t'); break;
				case 'n': result.append('\n'); break;
				case 'f': result.append('\f'); break;
				case 'r': result.append('\r'); break;
				case '"': result.append('"'); break;
				case '\'': result.append('\''); break;
				case '\\': result.append('\\'); break;
				default: result.append('\\').append(c);
			}

			escaped = false;
		}

		//end on single backslash
		if (escaped) {
			result.append('\\');
		}

		return result.toString();
	}

	/**
	 * Formats the given {@code int} to a lower-case {@code String} with
	 * hexadecimal values.
	 * 
	 * @param num An {@code int}.
	 * @param minLength
	 *     The number of hexadecimal digits. For a shorter {@code num},
	 *     prefix {@code num} by sign bits; a longer one is cut to its
	 *     lowest digits. For {@code minLength <= 0}, no padding is done.
	 * 
	 * @return A {@code String} representation of the {@code int}.
	 */
	public static String toHexString(int num, int minLength) {
		if (minLength <= 0) {
			return Integer.toHexString(num);
		}

		char[] filler = new char[minLength];
		Arrays.fill(filler, num >= 0 ? '0' : 'f');

		StringBuilder buffer = new StringBuilder(new String(filler))
									.append(Integer.toHexString(num));

		return buffer.substring(buffer.length() - minLength);
	}

	/**
	 * Formats the given {@code long} to a lower-case {@code String} with
	 * hexadecimal values.
	 * 
	 * @param num An {@code long}.
	 * @param minLength
	 *     The number of hexadecimal digits. For a shorter {@code num},
	 *     prefix {@code num} by sign bits; a longer one is cut to its
	 *     lowest digits. For {@code minLength <= 0}, no padding is done.
	 * 
	 * @return A {@code String} representation of the {@code long}.
	 */
	public static String toHexString(long num, int minLength) {
		if (minLength <= 0) {
			return Long.toHexString(num);
		}

		char[] filler = new char[minLength];
		Arrays.fill(filler, num >= 0 ? '0' : 'f');

		StringBuilder buffer = new StringBuilder(new String(filler))
									.append(Long.toHexString(num));

		return buffer.substring(buffer.length() - minLength);
	}

	/**
	 * Formats the given {@code Number} to a lower-case {@code String} with
	 * hexadecimal values.
	 * 
	 * @param num An {@code Number}.
	 * @param minLength
	 *     The number of hexadecimal digits. For a shorter {@code num},
	 *     prefix {@code num} by sign bits; a longer one is cut to its
	 *     lowest digits. For {@code minLength <= 0}, no padding is done.
	 * 
	 * @return A {@code String} representation of the {@code Number}.
	 */
	public static String toHexString(Number num, int minLength) {
		long lnum = num.longValue();

		if (minLength <= 0) {
			return Long.toHexString(lnum);
		}

		char[] filler = new char[minLength];
		Arrays.fill(filler, lnum >= 0 ? '0' : 'f');

		StringBuilder buffer = new StringBuilder(new String(filler))
									.append(Long.toHexString(lnum));

		return buffer.substring(buffer.length() - minLength);
	}

	/**
	 * Formats each {@code int} of a given array to a lower-case 
	 * {@code String} with hexadecimal values.
	 * <br>Format: "{@code [0033,0065,ff63]}"
	 * 
	 * @param numbers An array of {@code int}s.
	 * @param minLengthPerNum
	 *     The number of hexadecimal digits for each {@code int}. For
	 *     shorter {@code num}s, prefix {@code num}s by sign bits.
	 * 
	 * @return A {@code String} representation of the {@code int} array.
	 */
	public static String toHexString(int[] numbers, int minLengthPerNum) {
		char[] posfill = new char[minLengthPerNum];
		char[] negfill = new char[minLengthPerNum];

		StringBuilder result = new StringBuilder("[");
		int offset = 1;
		minLengthPerNum++; //shift each value by comma

		Arrays.fill(posfill, '0');
		Arrays.fill(negfill, 'f');

		if (minLengthPerNum > 1) {
			for (int number: numbers) {
				result.append(number >= 0 ? posfill : negfill)
					.append(Integer.toHexString(number)).append(',')
					.delete(offset, result.length() - minLengthPerNum);

				offset += minLengthPerNum;
			}
		} else {
			for (int number: numbers) {
				result.append(Integer.toHexString(number)).append(',');
			}
		}

		//removes last char ','
		if (result.charAt(result.length() - 1) == ',') {
			result.deleteCharAt(result.length() - 1);
		}

		return result.append(']').toString();
	}

	/**
	 * Formats each {@code short} of a given array to a lower-case
	 * {@code String} with hexadecimal values.
	 * <br>Format: "{@code [0033,0065,ff63]}"
	 * 
	 * @param numbers An array of {@code short}s.
	 * @param minLengthPerNum
	 *     The number of hexadecimal digits for each {@code short}. For
	 *     shorter {@code num}s, prefix {@code num}s by sign bits.
	 * 
	 * @return A {@code String} representation of the {@code short} array.
	 */
	public static String toHexString(short[] numbers, int minLengthPerNum) {
		char[] posfill = new char[minLengthPerNum];
		char[] negfill = new char[minLengthPerNum];

		StringBuilder result = new StringBuilder("[");
		int offset = 1;
		minLengthPerNum++; //shift each value by comma

		Arrays.fill(posfill, '0');
		Arrays.fill(negfill, 'f');

		if (minLengthPerNum > 1) {
			for (short number: numbers) {
				result.append(number >= 0 ? posfill : negfill)
					.append(Integer.toHexString(number)).append(',')
					.delete(offset, result.length() - minLengthPerNum);

				offset += minLengthPerNum;
			}
		} else {
			for (short number: numbers) {
				result.append(Integer.toHexString(number)).append(',');
			}
		}

		//removes last char ','
		if (result.charAt(result.length() - 1) == ',') {
			result.deleteCharAt(result.length() - 1);
		}

		return result.append(']').toString();
	}

	/**
	 * Formats each {@code byte} of a given array to a lower-case 
	 * {@code String} with hexadecimal values.
	 * <br>Format: "{@code [33,65,e3]}"
	 * 
	 * @param numbers An array of {@code byte}s.
	 * @param minLengthPerNum
	 *     The number of hexadecimal digits for each {@code byte}. For
	 *     shorter {@code num}s, prefix {@code num}s by sign bits.
	 * 
	 * @return A {@code String} representation of the {@code byte} array.
	 */
	public static String toHexString(byte[] numbers, int minLengthPerNum) {
		char[] posfill = new char[minLengthPerNum];
		char[] negfill = new char[minLengthPerNum];

		StringBuilder result = new StringBuilder("[");
		int offset = 1;
		minLengthPerNum++; //shift each value by comma

		Arrays.fill(posfill, '0');
		Arrays.fill(negfill, 'f');

		if (minLengthPerNum > 1) {
			for (byte number: numbers) {
				result.append(number >= 0 ? posfill : negfill)
					.append(Integer.toHexString(number)).append(',')
					.delete(offset, result.length() - minLengthPerNum);

				offset += minLengthPerNum;
			}
		} else {
			for (byte number: numbers) {
				result.append(Integer.toHexString(number)).append(',');
			}
		}

		//removes last char ','
		if (result.charAt(result.length() - 1) == ',') {
			result.deleteCharAt(result.length() - 1);
		}

		return result.append(']').toString();
	}

	/**
	 * Formats each {@code long} of a given array to a lower-case 
	 * {@code String} with hexadecimal values.
	 * <br>Format: "{@code [0033,0065,ff63]}"
	 * 
	 * @param numbers An array of {@code long}s.
	 * @param minLengthPerNum
	 *     The number of hexadecimal digits for each {@code long}. For
	 *     shorter {@code num}s, prefix {@code num}s by sign bits.
	 * 
	 * @return A {@code String} representation of the {@code long} array.
	 */
	public static String toHexString(long[] numbers, int minLengthPerNum) {
		char[] posfill = new char[minLengthPerNum];
		char[] negfill = new char[minLengthPerNum];

		StringBuilder result = new StringBuilder("[");
		int offset = 1;
		minLengthPerNum++; //shift each value by comma

		Arrays.fill(posfill, '0');
		Arrays.fill(negfill, 'f');

		if (minLengthPerNum > 1) {
			for (long number: numbers) {
				result.append(number >= 0 ? posfill : negfill)
					.append(Long.toHexString(number)).append(',')
					.delete(offset, result.length() - minLengthPerNum);

				offset += minLengthPerNum;
			}
		} else {
			for (long number: numbers) {
				result.append(Long.toHexString(number)).append(',');
			}
		}

		//removes last char ','
		if (result.charAt(result.length() - 1) == ',') {
			result.deleteCharAt(result.length() - 1);
		}

		return result.append(']').toString();
	}

	/**
	 * Formats each {@code Number} of a given array to a lower-case 
	 * {@code String} with hexadecimal values.
	 * <br>Format: "{@code [0033,0065,ff63]}"
	 * 
	 * @param numbers An array of {@code Number}s.
	 * @param minLengthPerNum
	 *     The number of hexadecimal digits for each {@code Number}. For
	 *     shorter {@code num}s, prefix {@code num}s by sign bits.
	 * 
	 * @return A {@code String} representation of the {@code Number} array.
	 */
	public static String toHexString(Number[] numbers, int minLengthPerNum) {
		char[] posfill = new char[minLengthPerNum];
		char[] negfill = new char[minLengthPerNum];

		StringBuilder result = new StringBuilder("[");
		int offset = 1;
		minLengthPerNum++; //shift each value by comma

		Arrays.fill(posfill, '0');
		Arrays.fill(negfill, 'f');

		if (minLengthPerNum > 1) {
			for (Number number: numbers) {
				long num = number.longValue();
				result.append(num >= 0 ? posfill : negfill)
					.append(Long.toHexString(num)).append(',')
					.delete(offset, result.length() - minLengthPerNum);

				offset += minLengthPerNum;
			}
		} else {
			for (Number number: numbers) {
				result.append(Long.toHexString(number.longValue())).append(',');
			}
		}

		//removes last char ','
		if (result.charAt(result.length() - 1) == ',') {
			result.deleteCharAt(result.length() - 1);
		}

		return result.append(']').toString();
	}

	/**
	 * Get specified number of digits and a sign for the specified number.
	 * 
	 * @param value An {@code int} that should be formatted as a {@code String}.
	 * @param digits Number of digits that the returned String must have,
	 *     filled by zeros.
	 *
	 * @return The {@code int} as a {@code String} with at least
	 *     {@code digits} digits.
	 */
	public static String toString(int value, int digits) {
		String sign = value < 0 ? "-" : "";
		String abs = Long.toString(Math.abs((long) value));

		char[] filler = new char[digits > abs.length()
				? digits - abs.length() : 0];
		Arrays.fill(filler, '0');

		return new StringBuilder(sign).append(filler).append(abs).toString();
	}

	/**
	 * Get specified number of digits and a sign for the specified number.
	 * 
	 * @param value A {@code long} that should be formatted as a {@code String}.
	 * @param digits Number of digits that the returned String must have,
	 *     filled by zeros.
	 *
	 * @return The {@code long} as a {@code String} with at least
	 *     {@code digits} digits.
	 */
	public static String toString(long value, int digits) {
		String sign = value < 0 ? "-" : "";
		String abs = Long.toUnsignedString(Math.abs(value));

		char[] filler = new char[digits > abs.length()
				? digits - abs.length() : 0];
		Arrays.fill(filler, '0');

		return new StringBuilder(sign).append(filler).append(abs).toString();
	}

	/**
	 * Checks if a {@code char} is in ASCII range
	 * {@code 0x20 <= ch < 0x7f}.
	 * @param ch A {@code char}.
	 * @return True if {@code ch} is a printable ASCII character.
	 */
	public static boolean isAsciiPrintable(char ch) {
		return ch >= '\u0020' && ch < '\u007f';
	}
}
