/*
 * Builds the Recovery/Start request, whose password field carries a SHA-256 hash of the password
 * encrypted with the AES key and IV from the given CryptoParameters. That AES key is itself
 * encrypted with the parameters' public JSON key through Crypto.encryptionEC. The encrypted key
 * parts, IV and ciphertext are packed into one JCipher object. Replies parse as RecoveryResponse.
 */
package im.sum.data_types.api.recovery;

import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.utils.Log;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;

public class RecoveryStartRequest extends AbstractJMessage {

    private CryptoParameters cryptoParams;

    public RecoveryStartRequest(CryptoParameters cryptoParams) {
        super();
        this.cryptoParams = cryptoParams;

        try {
            this.jmessage.put("action", "Recovery");
            this.jmessage.put("subaction", "Start");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The hash string's UTF-8 bytes are what get encrypted; any exception along the way leaves the
     * password field unset.
     */
    public void setPassword(String password) {
        try {
            JCipher jCipher = cryptoProcess(Crypto.sha256((password)).getBytes("UTF-8"));
            Log.d("Security using", "hash computed");
            this.jmessage.put("password", jCipher.getJSONObject());
        } catch (Exception ex) {
        }
    }

    /**
     * Returns null on any exception. M1X, M1Y and M2 come from the encrypted key, while the IV and
     * ciphertext are stored as lowercase hex.
     */
    private JCipher cryptoProcess(byte[] data) {

        try {
            //шифруем hash ключом
            byte[] key = cryptoParams.getAESKey();
            byte[] iv = cryptoParams.getIV();

            Log.d("Security using", "encryptionProcess cryptoParams: " + cryptoParams.getPublicJSONKey());
            JCMessage jKey = encryptionAESKey(cryptoParams.getPublicJSONKey(), key);
            Log.d("Security using", "encryptionProcess jKey: " + jKey);
            String ciphertext = Crypto.bytesToHex(Crypto.encrypt(data, key, iv));
            Log.d("Security using", "encryptionProcess ciphertext: " + ciphertext);

            JCipher opponentMess = new JCipher();
            opponentMess.setM1X(jKey.getM1X());
            opponentMess.setM1Y(jKey.getM1Y());
            opponentMess.setM2(jKey.getM2());
            opponentMess.setIV(Crypto.bytesToHex(iv).toLowerCase());
            opponentMess.setMessage(ciphertext.toLowerCase());
            Log.d("Security using", "encryptionProcess opponentMess: "
                    + opponentMess.toString());
            return opponentMess;
        } catch (Exception ex) {
            Log.d("Security using", "encryptionProcess error: " + ex);
        }

        return null;
    }

    /**
     * Hex-encodes the AES key, encrypts that text with the EC public key and parses the result
     * into its parts.
     */
    private JCMessage encryptionAESKey(String publicJSONKey, byte[] key) {
        String hexKey = Hex.toHexString(key);
        String encryptedAES_Key = Crypto.encryptionEC(publicJSONKey, hexKey);
        return new JCMessage(encryptedAES_Key);
    }

    @Override
    public AbstractJMessage parseResponse(String raw) {
        return new RecoveryResponse(raw);
    }

    @Override
    public String getID() {
        try {
            return this.jmessage.getString("id");
        } catch (JSONException ignored) {
        }

        return null;
    }

    /**
     * Optional; the constructor does not set deviceuid.
     */
    public void setDeviceUID(String deviceuid) {
        try {
            this.jmessage.put("deviceuid", deviceuid);
        } catch (JSONException e) {
        }
    }
}
