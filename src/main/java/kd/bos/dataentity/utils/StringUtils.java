/*
 * Null-tolerant string tests and joins: null counts as empty and blank, and null array items join
 * as nothing.
 */
package kd.bos.dataentity.utils;

/**
 * Null-safe string helpers.
 */
public class StringUtils {
    public static final String EMPTY = "";

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Tests any object's trimmed toString. For example, "  " is blank and 0 is not.
     */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items) {
        // Joins with no separator: {"a", "b"} gives "ab".
        return join(items, "");
    }

    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // The separator goes before every item but the first: {"a", null, "c"} with "," gives
            // "a,,c".
            text.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return text.toString();
    }

    public static String join(int[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            text.append(i == 0 ? "" : separator).append(items[i]);
        }
        return text.toString();
    }
}
