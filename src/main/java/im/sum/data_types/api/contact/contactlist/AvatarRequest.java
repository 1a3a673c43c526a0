/*
 * Base of the avatar requests. Each subclass passes its subaction, and the class stays abstract
 * because parseResponse is left to the subclass.
 */
package im.sum.data_types.api.contact.contactlist;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * Avatar requests: the login whose avatar is asked for goes under Struct.WHOSE_AVATAR.
 */
public abstract class AvatarRequest extends AbstractJMessage {

    protected AvatarRequest(String subaction) {
        try {
            jmessage.put(Struct.ACTION, "Avatar");
            jmessage.put(Struct.SUBACTION, subaction);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
        /**
         * The key sent is "login", whatever the field's name.
         */
        public static String WHOSE_AVATAR = "login";
    }
}
