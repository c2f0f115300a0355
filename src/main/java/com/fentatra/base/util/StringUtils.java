package com.fentatra.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Joins the elements' string forms with the delimiter, e.g. [1.0, 2.0] and ", " give "1.0, 2.0".
     */
    public static String collectionToDelimitedString(Collection<?> collection, String delimiter) {
        StringBuilder result = new StringBuilder();
        Iterator<?> it = collection.iterator();
        while (it.hasNext()) {
            result.append(it.next());
            if (it.hasNext()) {
                result.append(delimiter);
            }
        }
        return result.toString();
    }

    /**
     * @return Group 1 of the regex when it matches the whole string, else null.
     */
    public static String firstMatchingGroup(String str, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(str);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * @return The first element that the regex matches whole, else null.
     */
    public static String findFirstMatching(Collection<String> strings, String regex) {
        Pattern pattern = Pattern.compile(regex);
        for (String str : strings) {
            if (pattern.matcher(str).matches()) {
                return str;
            }
        }
        return null;
    }

    /**
     * Splits at each of the delimiter characters and keeps the empty tokens: "a,,b" gives
     * ["a", "", "b"].
     */
    public static String[] tokenizeToStringArray(String str, String delimiters) {
        List<String> tokens = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < str.length(); i++) {
            if (delimiters.indexOf(str.charAt(i)) >= 0) {
                tokens.add(str.substring(start, i));
                start = i + 1;
            }
        }
        tokens.add(str.substring(start));
        return tokens.toArray(new String[0]);
    }
}
