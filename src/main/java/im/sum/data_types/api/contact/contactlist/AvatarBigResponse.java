/*
 * Wraps the large-avatar reply and defines emptiness by its picture.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

/**
 * Reply with a contact's large avatar: the picture as Base64 under "data".
 */
public class AvatarBigResponse extends AbstractJMessage {

    public AvatarBigResponse(String json) {
        super(json);
    }

    /**
     * True when the reply holds no picture.
     */
    @Override
    public boolean isEmpty() {
        // Unlike the base check for an empty object, this is true for a reply that has an id and a
        // status but whose data is missing, JSON null or empty.
        return getParameter(Struct.DATA) == null || getParameter(Struct.DATA).isEmpty();
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new AvatarBigResponse(response);
    }

    public static final class Struct {
        public static String ID = "id";
        public static String STATUS = "status";
        public static String DATA = "data";
    }
}
