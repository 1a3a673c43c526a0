/*
 * Wraps the UExist reply text and reads its "exist" parameter.
 */
package im.sum.data_types.api.register;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to UExist: "exist" is "true" or "false".
 */
public class UExistResponse extends AbstractJMessage {

    public UExistResponse(String json) {
        super(json);
    }

    public boolean isExist() {
        // A text comparison: only the exact string "true" gives true, so a missing parameter or
        // any other value counts as not registered.
        return "true".equals(getParameter(Struct.EXIST));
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
        public static String ID = "id";
        public static String EXIST = "exist";
    }
}
