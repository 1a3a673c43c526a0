/*
 * Builds the Register/UExist request by writing action and subaction into jmessage directly; the
 * reply is parsed into a UExistResponse.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Register/UExist: asks whether a login (phone number) is registered.
 */
public class UExistRequest extends AbstractJMessage {

    public UExistRequest() {
        super();
        try {
            // A JSONException is swallowed, which would leave the request without these keys.
            jmessage.put(Struct.ACTION, "Register");
            jmessage.put(Struct.SUBACTION, "UExist");
        } catch (JSONException e) {
        }
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new UExistResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        /**
         * Key for the login being checked; the constructor does not set it.
         */
        public static String LOGIN = "login";
    }
}
