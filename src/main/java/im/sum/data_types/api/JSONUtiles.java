/*
 * Parses and rewrites JSON objects for the message classes. extractFieldIfExist and asJson turn
 * text into a value or an object. escapeJSON and unescapeJSON share one pass, replaceStrings, over
 * an object's top-level string values. escapeJSON changes the given object in place, while
 * unescapeJSON parses the text first and rewrites the new object. Only direct string values are
 * touched, so strings inside nested objects or arrays keep their text.
 */
package im.sum.data_types.api;

import com.google.common.base.Optional;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON helpers for server messages. escapeJSON and unescapeJSON are a pair: string values have
 * their line breaks and quotes escaped before they travel inside another message's text.
 */
public class JSONUtiles {

    /**
     * Any JSONException, including one from malformed text, ends in absent, as does a missing key
     * or a JSON null value.
     */
    public static Optional<String> extractFieldIfExist(String json, String field) {
        try {
            JSONObject object = new JSONObject(json);
            if (object.has(field) && !object.isNull(field)) {
                return Optional.of(object.getString(field));
            }
        } catch (JSONException ignored) {
        }
        return Optional.absent();
    }

    public static JSONObject asJson(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // The offending text goes into the message so a failure shows what was received.
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    public static void escapeJSON(JSONObject object) {
        replaceStrings(object, true);
    }

    public static JSONObject unescapeJSON(String json) {
        JSONObject object = asJson(json);
        replaceStrings(object, false);
        return object;
    }

    private static void replaceStrings(JSONObject object, boolean escape) {
        try {
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof String) {
                    String text = (String) value;
                    // Backslashes are doubled first so the backslashes added later for \r, \n and
                    // quotes are not doubled again; a"b\c becomes a\"b\\c.
                    object.put(key, escape
                            ? text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace("\"", "\\\"")
                            : unescape(text));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Turns each backslash pair back into one character: n gives a line feed, r gives a carriage
     * return, and any other character stands for itself, so \" gives a quote and \\ a backslash. A
     * backslash at the very end has no partner and is kept as it is.
     */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
