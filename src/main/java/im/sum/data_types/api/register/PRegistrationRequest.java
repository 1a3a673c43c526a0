/*
 * Builds the mobile registration request ("Register"/"Mobile") with locale and GMT fields, and
 * stores the password in encrypted form. setPassword hashes the password with SHA-256 and takes
 * the UTF-8 bytes of the hash string. cryptoProcess AES-encrypts those bytes with the key and IV
 * from CryptoParameters, and encrypts the AES key with the EC public key. The result is packed
 * into a JCipher and stored under "password". Only the constructor that takes CryptoParameters
 * sets cryptoParams, so setPassword works only on objects made that way.
 */
package im.sum.data_types.api.register;

import im.sum.chat.Utils;
import im.sum.crypto.Crypto;
import im.sum.crypto.CryptoParameters;
import im.sum.crypto.JCMessage;
import im.sum.crypto.JCipher;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;

public class PRegistrationRequest extends AbstractJMessage {

    private final String        ACTION_VALUE =     "Register";
    private final String        SUBACTION_VALUE =  "Mobile";
    private final String        FORMAT =           "UTF-8";

    /**
     * Stays null after the no-arg constructor; cryptoProcess then fails and setPassword adds no
     * password.
     */
    private CryptoParameters cryptoParams;

    public PRegistrationRequest(){
        super();
        try{
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);

            // Only this constructor adds the device UID and version name; the CryptoParameters
            // constructor leaves them out.
            jmessage.put(ALTLoginRequest.Struct.DEVICE_UID, SUMApplication.app().getDeviceID());
            jmessage.put(ALTLoginRequest.Struct.SOFTWARE_VERSION, StaticData.getVersionName());

            // Locale and GMT each catch their own exceptions, so a failure just leaves that key
            // out and does not stop the constructor.
            setLocale();
            setGMT();

        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps the crypto parameters for setPassword and sets action, subaction, locale and GMT, but
     * not the device UID or software version.
     */
    public PRegistrationRequest(CryptoParameters params) {
        super();
        cryptoParams = params;
        try{
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);

            setLocale();
            setGMT();

        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    public void setPassword(String password) {
        // Every failure is swallowed here, including the NullPointerException when cryptoProcess
        // returns null, so the request simply lacks a "password" key.
        try {
            String preprocessed = Crypto.sha256(password);
            JCipher message = cryptoProcess(preprocessed.getBytes(FORMAT));
            jmessage.put(Struct.PASSWORD, message.getJSONObject());
        } catch (Exception e) {
        }
    }

    public void setLocale() {
        try {
            jmessage.put("locale", Utils.getLocale());
        } catch (Exception e) {
        }
    }

    public void setGMT() {
        try {
            jmessage.put("gmt", Utils.getGMT());
        } catch (Exception e) {
        }
    }

    private JCipher cryptoProcess(byte[] data) {
            // Returns null on any exception, after logging it, for example when cryptoParams is
            // null.
            try {
                // encrypt data with AES
                byte[] aesKey = cryptoParams.getAESKey();
                byte[] aesIV = cryptoParams.getIV();
                // encrypt the AES key with the EC public key
                JCMessage jcMessage = encryptionAESKey(cryptoParams.getPublicJSONKey(), aesKey);
                // The AES ciphertext of the data is hex-encoded into the message string.
                String message = Crypto.bytesToHex(Crypto.encrypt(data, aesKey, aesIV));
                JCipher jCipher = new JCipher();
                // The three EC-encrypted parts of the AES key go into the JCipher next to the
                // ciphertext.
                jCipher.setM1X(jcMessage.getM1X());
                jCipher.setM1Y(jcMessage.getM1Y());
                jCipher.setM2(jcMessage.getM2());
                // The IV is sent as hex alongside the message because decrypting with the AES key
                // needs the same IV.
                jCipher.setIV(Crypto.bytesToHex(aesIV));
                jCipher.setMessage(message);
                return jCipher;
            } catch (Exception e) {
                Log.d("Security using", "encryptionProcess error: " + e);
            }
            return null;
    }

    /**
     * Hex-encodes the raw AES key with BouncyCastle's Hex, encrypts that string with the given EC
     * public key, and parses the result into a JCMessage.
     */
    private JCMessage encryptionAESKey(String strPublicKey, byte[] aesKey) {
        // encrypt the aes key with the server's EC public key
        String strAES = Crypto.encryptionEC(strPublicKey, Hex.toHexString(aesKey));
        return new JCMessage(strAES);
    }

    @Override
    public String getID()  {
        try {
            return jmessage.getString(Struct.ID);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public AbstractJMessage parseResponse(String response){
        return new PRegistrationResponse(response);
    }

    /**
     * Key names for the registration request; most of them, such as nickname, login and magicword,
     * are not written by this class.
     */
    public static final class Struct {

        public static String ACTION =                   "action";
        public static String SUBACTION =                "subaction";
        public static String ID =                       "id";
        public static String NICKNAME =                 "nickname";
        public static String LOGIN =                    "login";
        public static String PASSWORD =                 "password";

        public static String DEVICE_ID =                "deviceuid";
        public static String DEVICEPUSH_ID =            "devicepushuid";
        public static String OS =                       "os";
        public static String OSVERSION =                "osversion";
        public static String DEVICENAME =               "devicename";
        public static String SOFT_VERSION =             "softwareversion";
        public static String MAGICWORD =                "magicword";
        public static String MAGICWORDHINT =            "magicwordhint";
        public static String SMS_PIN =                  "smspin";
        public static String AUTO_DETECT =              "autodetectdisabled";
    }
}
