/*
 * Builds the Auth/ALTLogin request. The constructor fixes action and subaction, and the setters
 * add the login, the encrypted session and the device id before the message is executed. Replies
 * are read as ALTLoginResponse.
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Auth/ALTLogin: login with a saved session, the session encrypted to the server's EC key.
 */
public class ALTLoginRequest extends AbstractJMessage {

    private final String ACTION_VALUE = "Auth";
    private final String SUBACTION_VALUE = "ALTLogin";

    public ALTLoginRequest() {
        super();
        try {
            jmessage.put(Struct.ACTION, ACTION_VALUE);
            jmessage.put(Struct.SUBACTION, SUBACTION_VALUE);
        } catch (JSONException e) {
        }
    }

    public void setLogin(String login) {
        setParameters(Struct.LOGIN, login);
    }

    /**
     * The session goes in as a nested JSON object, not as text, so it travels with its own fields;
     * a failed put is dropped silently.
     */
    public void setSession(JSONObject encryptedSession) {
        try {
            jmessage.put(Struct.SESSION, encryptedSession);
        } catch (JSONException e) {
        }
    }

    public void setDeviceUID(String deviceUID) {
        setParameters(Struct.DEVICE_UID, deviceUID);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new ALTLoginResponse(response);
    }

    /**
     * LoginRequest reuses DEVICE_UID and SOFTWARE_VERSION, so both kinds of login send the same
     * key names.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String LOGIN = "login";
        public static String SESSION = "session";
        public static String DEVICE_UID = "deviceuid";
        public static String SOFTWARE_VERSION = "softwareversion";
    }
}
