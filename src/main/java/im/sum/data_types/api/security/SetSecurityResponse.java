/*
 * Wraps the Auth/SetSecurity reply; it reads only the id and keeps the inherited isSuccess.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to Auth/SetSecurity.
 */
public class SetSecurityResponse extends AbstractJMessage {

    public SetSecurityResponse(String json) {
        super(json);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        // Returns a new object of the same type for a reply text.
        return new SetSecurityResponse(response);
    }

    public static final class Struct {
        public static String ID = "id";
    }
}
