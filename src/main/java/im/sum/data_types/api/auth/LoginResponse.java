/*
 * Reads the password-login reply; the session and the ban time are plain lookups on the parsed
 * object.
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to a password login: the new session, or the refusal in "comment" (with "bantime" in ms
 * for "Ban").
 */
public class LoginResponse extends AbstractJMessage {

    public LoginResponse(String json) {
        super(json);
    }

    public String getSession() {
        // Null when the reply carries no session, as with a refused login.
        return getParameter(Struct.SESSION);
    }

    public long getBanTime() {
        // Zero when "bantime" is missing, so a non-zero value only comes from the server.
        return jmessage.optLong(Struct.BAN_TIME, 0);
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
        public static String ID = "id";
        public static String SESSION = "session";
        public static String COMMENT = "comment";
        public static String BAN_TIME = "bantime";
    }
}
