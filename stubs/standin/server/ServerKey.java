/*
 * Part of the stand-in server (see StandInServer): its EC key pair and the decryption of what
 * clients encrypt to its public key.
 */
package standin.server;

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
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key pair on secp256r1; the public key is handed out as JSON {"x": hex, "y": hex}. A client
 * sends M1 = k*G (M1X, M1Y) and M2 = AES/CBC of its data under the key and IV taken from
 * SHA-512 of the x of k*Q; the server finds the same point as d*M1.
 */
public class ServerKey {

    private static final X9ECParameters CURVE = ECNamedCurveTable.getByName("secp256r1");

    private final BigInteger privateKey;
    private final ECPoint publicKey;

    public ServerKey() {
        privateKey = BigIntegers.createRandomInRange(BigInteger.ONE,
                CURVE.getN().subtract(BigInteger.ONE), new SecureRandom());
        publicKey = CURVE.getG().multiply(privateKey).normalize();
    }

    public String publicJson() {
        try {
            return new JSONObject()
                    .put("x", publicKey.getAffineXCoord().toBigInteger().toString(16))
                    .put("y", publicKey.getAffineYCoord().toBigInteger().toString(16))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param cipher {"M1X", "M1Y", "M2"}
     */
    public byte[] decryptEC(JSONObject cipher) throws GeneralSecurityException {
        try {
            ECPoint m1 = CURVE.getCurve().createPoint(new BigInteger(cipher.getString("M1X"), 16),
                    new BigInteger(cipher.getString("M1Y"), 16));
            if (!m1.isValid()) {
                throw new GeneralSecurityException("M1 is not on the curve");
            }
            ECPoint shared = m1.multiply(privateKey).normalize();
            byte[] material = MessageDigest.getInstance("SHA-512")
                    .digest(BigIntegers.asUnsignedByteArray(32, shared.getAffineXCoord().toBigInteger()));
            return aes(Hex.decode(cipher.getString("M2")), Arrays.copyOfRange(material, 0, 32),
                    Arrays.copyOfRange(material, 32, 48));
        } catch (JSONException | RuntimeException e) {
            throw new GeneralSecurityException("bad EC cipher: " + e, e);
        }
    }

    public String decryptECText(JSONObject cipher) throws GeneralSecurityException {
        return new String(decryptEC(cipher), StandardCharsets.UTF_8);
    }

    /**
     * @param cipher {"M1X", "M1Y", "M2"} (the AES key, EC-encrypted), "IV" and "message" (hex)
     */
    public String decryptCipherText(JSONObject cipher) throws GeneralSecurityException {
        byte[] key = decryptEC(cipher);
        try {
            return new String(aes(Hex.decode(cipher.getString("message")), key,
                    Hex.decode(cipher.getString("IV"))), StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            throw new GeneralSecurityException("bad cipher: " + e, e);
        }
    }

    private static byte[] aes(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
