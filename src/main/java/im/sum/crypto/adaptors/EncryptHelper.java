/*
 * A builder that takes a plain text and the server's EC public key JSON. It hex-codes the text's
 * UTF-8 bytes, passes them to Crypto.encryptionEC, and returns the result as a JSON object.
 */
package im.sum.crypto.adaptors;

import im.sum.crypto.Crypto;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts a short text (a session) to the server's EC public key.
 */
public class EncryptHelper {

    private String plainText;
    private String publicECKey;
    private Mode mode = Mode.NON;

    public EncryptHelper plainText(String plainText) {
        this.plainText = plainText;
        return this;
    }

    public EncryptHelper publicECKey(String publicECKey) {
        this.publicECKey = publicECKey;
        return this;
    }

    public EncryptHelper mode(Mode mode) {
        this.mode = mode;
        return this;
    }

    /**
     * @return {"M1X", "M1Y", "M2"}; empty when the key is not valid
     */
    public JSONObject encryptToJSON() {
        String encrypted = Crypto.encryptionEC(publicECKey,
                Hex.toHexString(String.valueOf(plainText).getBytes(StandardCharsets.UTF_8)));
        try {
            // Callers see failure as an object without M1X, M1Y or M2, never as null or an
            // exception.
            return encrypted == null ? new JSONObject() : new JSONObject(encrypted);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
