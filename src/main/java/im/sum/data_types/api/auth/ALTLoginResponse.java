/*
 * Reads the server's answer to a session login; success comes from the inherited status check, and
 * isConnectionError and isCryptoError read the comment described below.
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to Auth/ALTLogin. A refused session has a comment: "ConnectionError" (try again),
 * "Crypto" (the session was not encrypted to the server's current key) or another reason.
 */
public class ALTLoginResponse extends AbstractJMessage {

    public ALTLoginResponse(String json) {
        super(json);
    }

    /**
     * Null when the reply has no comment or a JSON null there.
     */
    public String getComment() {
        return getParameter(Struct.COMMENT);
    }

    /**
     * True when the account is logged in on another device too.
     */
    public boolean isSyncDouble() {
        // False when the key is missing; optBoolean also accepts the strings "true" and "false".
        return jmessage.optBoolean(Struct.SYNC_DOUBLE, false);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new ALTLoginResponse(response);
    }

    public static final class Struct {
        public static String ID = "id";
        public static String STATUS = "status";
        public static String COMMENT = "comment";
        public static String SYNC_DOUBLE = "syncdouble";
    }
}
