/*
 * Wraps the GetKeyUnique reply and reads the server key from its "key" parameter.
 */
package im.sum.data_types.api.security;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply to Auth/GetKeyUnique: the server's EC public key as JSON text {"x", "y"}.
 */
public class GetKeyUniqueResponse extends AbstractJMessage {

    public GetKeyUniqueResponse(String json) {
        super(json);
    }

    public String getKey() {
        return getParameter(Struct.KEY);
    }

    @Override
    public boolean isSuccess() {
        // A reply whose base status passes but that has no key still counts as failed, so a caller
        // checking isSuccess can use getKey without a null test.
        return super.isSuccess() && getKey() != null;
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetKeyUniqueResponse(response);
    }

    public static final class Struct {
        public static String ID = "id";
        public static String STATUS = "status";
        public static String KEY = "key";
    }
}
