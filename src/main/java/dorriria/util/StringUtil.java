package dorriria.util;

import java.util.Arrays;

public class StringUtil {

    /**
     * True for null or for an object whose toString() is empty.
     */
    public static boolean isEmptyString(Object o) {
        return o == null || o.toString().isEmpty();
    }

    /**
     * Pads s with spaces on the left up to width. Longer strings are not truncated.
     */
    public static String lpad(int width, String s) {
        StringBuilder sb = new StringBuilder(Math.max(width, s.length()));
        for (int i = s.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.append(s).toString();
    }

    /**
     * Pads s with spaces on the right up to width. Longer strings are not truncated.
     */
    public static String rpad(int width, String s) {
        StringBuilder sb = new StringBuilder(Math.max(width, s.length())).append(s);
        for (int i = s.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    public static String join(String sep, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : items) {
            if (!first) sb.append(sep);
            sb.append(o);
            first = false;
        }
        return sb.toString();
    }

    public static String join(String sep, Object[] items) {
        return join(sep, Arrays.asList(items));
    }

    public static String join(String sep, int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(sep);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * "noSkipping" -> "no-skipping", "AssemblyResult" -> "assembly-result".
     */
    public static String camelCaseToDashed(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 4);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) sb.append('-');
                sb.append(Character.toLowerCase(c));
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * "no-skipping" -> "noSkipping". A string without dashes is returned as is.
     */
    public static String camelCaseFromDashed(String s) {
        if (s.indexOf('-') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        boolean upper = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-') {
                upper = true;
            }
            else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when s is not an int.
     */
    public static Integer tryParseInt(String s) {
        try {
            return Integer.valueOf(s);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
