/*
 * Builds the whole password-login request in its constructor: the login, the encrypted password
 * hash, and a description of this device taken from Utils, the application and StaticData. The
 * reply is read as LoginResponse.
 */
package im.sum.data_types.api.auth;

import im.sum.chat.Utils;
import im.sum.crypto.Crypto;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.crypto.adaptors.Mode;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.static_data.StaticData;
import im.sum.store.SUMApplication;

import org.json.JSONException;

/**
 * Auth/Login: login by password. The SHA-256 of the password goes encrypted to the server's key.
 */
public class LoginRequest extends AbstractJMessage {

    public LoginRequest(String login, String password, String serverPublicKey) {
        super();
        // All puts share one try block, so if one throws a JSONException the fields after it are
        // left out and the exception is dropped.
        try {
            jmessage.put(Struct.ACTION, "Auth");
            jmessage.put(Struct.SUBACTION, "Login");
            jmessage.put(Struct.LOGIN, login);
            // The plain password never enters the message. Only its SHA-256 hash, encrypted to
            // serverPublicKey with Mode.NON, is stored, as the JSON object that encryptToJSON
            // returns.
            jmessage.put(Struct.PASSWORD, new EncryptHelper().plainText(Crypto.sha256(password))
                    .publicECKey(serverPublicKey).mode(Mode.NON).encryptToJSON());
            jmessage.put(Struct.OS, "AND");
            jmessage.put(Struct.OSVERSION, Utils.getFormattedOsVersion());
            jmessage.put(Struct.DEVICENAME, Utils.getDeviceName());
            // Key names come from ALTLoginRequest.Struct so the device id and version match what a
            // session login sends.
            jmessage.put(ALTLoginRequest.Struct.DEVICE_UID, SUMApplication.app().getDeviceID());
            jmessage.put(ALTLoginRequest.Struct.SOFTWARE_VERSION, StaticData.getVersionName());
        } catch (JSONException e) {
        }
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new LoginResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String LOGIN = "login";
        public static String PASSWORD = "password";
        public static String OS = "os";
        public static String OSVERSION = "osversion";
        public static String DEVICENAME = "devicename";
    }
}
