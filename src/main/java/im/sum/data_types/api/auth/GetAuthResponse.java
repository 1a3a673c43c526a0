/*
 * Wraps the GetAuth reply, with presence checks for "data" and "exist" and the value of "exist".
 */
package im.sum.data_types.api.auth;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to GetAuth: "exist" tells whether the login exists; a reply with "data" is followed by
 * another one under the same id.
 */
public class GetAuthResponse extends AbstractJMessage {

    public GetAuthResponse(String json) {
        super(json);
    }

    /**
     * Only the key's presence counts, whatever its value, even JSON null.
     */
    public boolean hasData() {
        return jmessage.has(Struct.DATA);
    }

    /**
     * Tells a missing "exist" apart from a false one, which isExist cannot do because it falls
     * back to false.
     */
    public boolean hasExsist() {
        return jmessage.has(Struct.EXIST);
    }

    public boolean isExist() {
        return jmessage.optBoolean(Struct.EXIST, false);
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetAuthResponse(response);
    }

    public static final class Struct {
        public static String ID = "id";
        public static String DATA = "data";
        public static String EXIST = "exist";
    }
}
