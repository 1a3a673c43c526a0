/*
 * Builds the Auth/GetSecurity request, which has no parameters besides action and subaction, and
 * parses its reply into a GetSecurityResponse.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Auth/GetSecurity: the logged-in account's security options.
 */
public class GetSecurityRequest extends AbstractJMessage {

    public GetSecurityRequest() {
        super();
        try {
            // A JSONException is swallowed, so these keys could be missing without any error
            // reaching the caller.
            jmessage.put(Struct.ACTION, "Auth");
            jmessage.put(Struct.SUBACTION, "GetSecurity");
        } catch (JSONException e) {
        }
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        // The reply type gives access to the options and the showadd flag.
        return new GetSecurityResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
