/*
 * Each instance draws a new random 32-byte AES key and 16-byte IV when it is built, and carries
 * the server's public key JSON, which is set later. The getters return the stored arrays
 * themselves.
 */
package im.sum.crypto;

import java.security.SecureRandom;

/**
 * A fresh AES-256 key and IV for one message, and the server's public key that wraps the AES key.
 */
public class CryptoParameters {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * These are fixed at construction, so a new key and IV need a new instance.
     */
    private final byte[] aesKey = new byte[32];
    private final byte[] iv = new byte[16];
    private String publicJSONKey;

    public CryptoParameters() {
        RANDOM.nextBytes(aesKey);
        RANDOM.nextBytes(iv);
    }

    public void setPublicJSONKey(String publicJSONKey) {
        this.publicJSONKey = publicJSONKey;
    }

    public String getPublicJSONKey() {
        return publicJSONKey;
    }

    public byte[] getAESKey() {
        return aesKey;
    }

    public byte[] getIV() {
        return iv;
    }
}
