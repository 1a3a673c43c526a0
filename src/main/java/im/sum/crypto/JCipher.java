/*
 * Builds the JSON object of an encrypted payload one field at a time. The setters can be called in
 * any order, and setting a key again overwrites it.
 */
package im.sum.crypto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data sent encrypted: the AES key wrapped to the server's key (M1X, M1Y, M2), the IV and the
 * AES cipher text, both hex.
 */
public class JCipher {

    private final JSONObject json = new JSONObject();

    public void setM1X(String m1x) {
        put("M1X", m1x);
    }

    public void setM1Y(String m1y) {
        put("M1Y", m1y);
    }

    public void setM2(String m2) {
        put("M2", m2);
    }

    public void setIV(String iv) {
        put("IV", iv);
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public JSONObject getJSONObject() {
        return json;
    }

    private void put(String key, String value) {
        try {
            // put with a String value throws only for a null key, which these fixed keys never
            // are. A null value removes the key.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
