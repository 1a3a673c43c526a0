/*
 * Builds the Auth/GetAuth request with a fixed action and subaction, and hands its reply to
 * GetAuthResponse.
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Auth/GetAuth: asks whether a login exists on the server.
 */
public class GetAuthRequest extends AbstractJMessage {

    public GetAuthRequest() {
        super();
        try {
            jmessage.put(Struct.ACTION, "Auth");
            jmessage.put(Struct.SUBACTION, "GetAuth");
        } catch (JSONException e) {
        }
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetAuthResponse(response);
    }

    /**
     * LOGIN has no setter here; the login to check is put through the inherited setParameters
     * under this key.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        public static String LOGIN = "login";
    }
}
