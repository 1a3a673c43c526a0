/*
 * One helper that strips non-digits; null input gives an empty string rather than an exception.
 */
package im.sum.escaper.translate.utiles;

/**
 * Text helpers.
 */
public class StringUtils {

    /** The text with everything but the digits removed ("+49 (30) 1" gives "49301"). */
    public static String replaceNonDigits(String text) {
        return text == null ? "" : text.replaceAll("\\D", "");
    }
}
