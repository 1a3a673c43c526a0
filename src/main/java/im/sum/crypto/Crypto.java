/*
 * Static helpers for SHA-256 of UTF-8 text as hex, AES-CBC with PKCS5 padding, and encryptionEC,
 * which wraps hex-coded bytes for the holder of an EC public key. encryptionEC parses the key and
 * checks that it lies on the curve. It then derives a one-time AES key and IV from a fresh
 * ephemeral point and returns that point together with the cipher text as JSON.
 */
package im.sum.crypto;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, AES for data, and EC encryption to the server's public key.
 * <p>
 * EC scheme (ECIES-like, curve secp256r1): the public key is JSON {"x": hex, "y": hex}. For each
 * message a random k gives M1 = k*G (sent as M1X, M1Y) and the shared point S = k*Q; SHA-512 of
 * S.x gives an AES-256 key (first 32 bytes) and IV (next 16), and M2 is the AES/CBC encryption of
 * the plain bytes, hex. The server finds S = d*M1 with its private key d.
 */
public class Crypto {

    public static final String CURVE_NAME = "secp256r1";
    /**
     * Parameters of the named curve, loaded once with the class and shared across the package.
     */
    static final X9ECParameters CURVE = ECNamedCurveTable.getByName(CURVE_NAME);
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hex.toHexString gives lowercase hex: 64 characters for the 32-byte digest.
            return bytesToHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    public static String bytesToHex(byte[] bytes) {
        return Hex.toHexString(bytes);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws. The output is
        // the input rounded up to the next multiple of 16 bytes, so 20 bytes give 32 and 32 bytes
        // give 48.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * @return JSON text {"M1X", "M1Y", "M2"}, or null when the key or the text is not valid
     */
    public static String encryptionEC(String publicKeyJson, String hexPlain) {
        try {
            JSONObject key = new JSONObject(publicKeyJson);
            ECPoint q = CURVE.getCurve().createPoint(new BigInteger(key.getString("x"), 16),
                    new BigInteger(key.getString("y"), 16));
            // A point off the curve is rejected before k is used with it. createPoint may also
            // throw for bad coordinates; the catch below turns that into null as well.
            if (!q.isValid()) {
                return null;
            }
            // k lies in [1, n-1], so k*G is never the point at infinity.
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE,
                    CURVE.getN().subtract(BigInteger.ONE), RANDOM);
            ECPoint m1 = CURVE.getG().multiply(k).normalize();
            ECPoint shared = q.multiply(k).normalize();
            byte[] material = MessageDigest.getInstance("SHA-512")
                    .digest(BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger()));
            byte[] m2 = encrypt(Hex.decode(hexPlain), Arrays.copyOfRange(material, 0, 32),
                    Arrays.copyOfRange(material, 32, 48));
            JSONObject out = new JSONObject();
            // toString(16) drops leading zeros, so M1X and M1Y can be shorter than 64 hex digits.
            out.put("M1X", m1.getAffineXCoord().toBigInteger().toString(16));
            out.put("M1Y", m1.getAffineYCoord().toBigInteger().toString(16));
            out.put("M2", bytesToHex(m2));
            return out.toString();
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
