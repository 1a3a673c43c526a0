/*
 * Builds the Auth/SetSecurity request entirely in the constructor. The options' JSON text is
 * encrypted with the AES key and IV from CryptoParameters, and that key is wrapped to the server
 * public key with Crypto.encryptionEC. The wrapped key parts, the IV and the ciphertext go into a
 * JCipher whose JSON object becomes "data".
 */
package im.sum.data_types.api.security;

import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import org.bouncycastle.util.encoders.Hex;

/**
 * Auth/SetSecurity: the options to change, AES-encrypted under "data" with the AES key wrapped to
 * the server's public key.
 */
public class SetSecurityRequest extends AbstractJMessage {

    public SetSecurityRequest(SecurityOption option, CryptoParameters cryptoParams) {
        super();
        try {
            jmessage.put(Struct.ACTION, "Auth");
            jmessage.put(Struct.SUBACTION, "SetSecurity");
            byte[] key = cryptoParams.getAESKey();
            byte[] iv = cryptoParams.getIV();
            // The raw key is hex-encoded before wrapping, and JCMessage parses the wrapped result
            // into the M1X, M1Y and M2 parts copied below.
            JCMessage jKey = new JCMessage(Crypto.encryptionEC(cryptoParams.getPublicJSONKey(), Hex.toHexString(key)));
            JCipher cipher = new JCipher();
            cipher.setM1X(jKey.getM1X());
            cipher.setM1Y(jKey.getM1Y());
            cipher.setM2(jKey.getM2());
            // IV and ciphertext travel as lowercase hex.
            cipher.setIV(Crypto.bytesToHex(iv).toLowerCase());
            cipher.setMessage(Crypto.bytesToHex(Crypto.encrypt(option.toString().getBytes("UTF-8"), key, iv)).toLowerCase());
            jmessage.put(Struct.DATA, cipher.getJSONObject());
        } catch (Exception e) {
            // Any failure is logged, and the request keeps whatever was put before it, possibly
            // action and subaction without data.
            Log.e("SetSecurityRequest", "options not encrypted", e);
        }
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new SetSecurityResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String DATA = "data";
    }
}
