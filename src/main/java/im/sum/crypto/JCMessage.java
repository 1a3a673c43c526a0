/*
 * Parses the JSON text that Crypto.encryptionEC returns and exposes its M1X, M1Y and M2 parts.
 */
package im.sum.crypto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parts of an EC-encrypted text as Crypto.encryptionEC returns it.
 */
public class JCMessage {

    private final JSONObject parts;

    public JCMessage(String encryptedEC) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(encryptedEC);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("no EC cipher text: " + encryptedEC, e);
        }
        parts = parsed;
    }

    public String getM1X() {
        // optString returns an empty string when a part is missing.
        return parts.optString("M1X");
    }

    public String getM1Y() {
        return parts.optString("M1Y");
    }

    public String getM2() {
        return parts.optString("M2");
    }

    @Override
    public String toString() {
        return parts.toString();
    }
}
