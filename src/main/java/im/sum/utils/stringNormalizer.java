/*
 * Pads or truncates a string to an exact length.
 */
package im.sum.utils;

/**
 * Fixes a text to a given length.
 */
public class stringNormalizer {

    /** Cut to len characters, or padded on the right with '0' up to len. */
    public static String normalizeByLen(String text, int len) {
        // Null is treated as empty, giving len zeros. "abc" with 5 gives "abc00", and "abcdef"
        // with 3 gives "abc". A negative len makes substring throw.
        StringBuilder out = new StringBuilder(text == null ? "" : text);
        if (out.length() > len) return out.substring(0, len);
        while (out.length() < len) out.append('0');
        return out.toString();
    }
}
