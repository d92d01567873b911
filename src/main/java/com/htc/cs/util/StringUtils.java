package com.htc.cs.util;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * String utils to make splitting and joining Strings easy
 */
public class StringUtils {

    public static final char DEFAULT_DELIMITER = ',';

    private StringUtils() {
        // Hidden to prevent instantiation
    }

    /**
     * Split the supplied string into a Set. The comma character is used as a delimiter.
     *
     * @param delimitedInput Delimited input string
     * @return Set of individual elements
     */
    public static Set<String> splitSet(String delimitedInput) {
        return splitSet(DEFAULT_DELIMITER, delimitedInput);
    }

    /**
     * Split the supplied string into a Set
     *
     * @param delimiter      Delimiter to use when splitting input
     * @param delimitedInput Delimited input string
     * @return Set of individual elements
     */
    public static Set<String> splitSet(char delimiter, String delimitedInput) {
        // Null input yields an empty set, never null. Duplicates collapse and order is lost, so
        // "a, b,a" gives {"a", "b"}.
        final Set<String> result = new HashSet<String>();
        if (delimitedInput != null) {
            // StringTokenizer skips empty runs, so "a,,b" gives {"a", "b"}. A whitespace-only
            // token still survives as "": "a, ,b" gives {"a", "", "b"}.
            StringTokenizer tokenizer = new StringTokenizer(delimitedInput, Character.toString(delimiter));
            while (tokenizer.hasMoreElements()) {
                result.add(tokenizer.nextToken().trim());
            }
        }
        return result;
    }


    /**
     * Join the supplied elements with the comma character.
     *
     * @param elements Elements to join
     * @return Joined string
     */
    public static String join(String... elements) {
        return join(DEFAULT_DELIMITER, elements);
    }

    /**
     * Join the supplied elements
     *
     * @param delimiter Delimiter to use when joining
     * @param elements  Elements to join
     * @return Joined string
     */
    public static String join(char delimiter, String... elements) {
        // join(',', "a", "b") builds "a,b," and then drops the last character, giving "a,b". No
        // elements gives "". A null element appends "null", and a null array throws. Elements
        // containing the delimiter are not escaped.
        StringBuilder result = new StringBuilder();
        for (String item : elements) {
            result.append(item);
            result.append(delimiter);
        }
        // Drop the trailing delimiter, if any
        return result.length() == 0 ? "" : result.substring(0, result.length() - 1);
    }

    /**
     * Join the supplied elements with the comma character.
     *
     * @param elements Elements to join
     * @return Joined string
     */
    public static String join(Set<String> elements) {
        return join(DEFAULT_DELIMITER, elements);
    }

    /**
     * Join the supplied elements
     *
     * @param delimiter Delimiter to use when joining
     * @param elements  Elements to join
     * @return Joined string
     */
    public static String join(char delimiter, Set<String> elements) {
        // The output order follows the set's iteration order, which for a HashSet is unspecified.
        StringBuilder result = new StringBuilder();
        for (String item : elements) {
            result.append(item);
            result.append(delimiter);
        }
        // Drop the trailing delimiter, if any
        return result.length() == 0 ? "" : result.substring(0, result.length() - 1);
    }
}
