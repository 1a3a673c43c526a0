/*
 * Exposes the dialogs object of a GroupDialogs reply.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONObject;

/**
 * Reply to GroupChats/GroupDialogs: "dialogs", an object of room id -> array of messages.
 */
public class GroupDialogsResponse extends AbstractJMessage {

    public GroupDialogsResponse(String json) {
        super(json);
    }

    public JSONObject getDialogs() {
        // Never returns null: a missing or non-object "dialogs" gives a new empty object.
        // Otherwise the object held inside the reply is returned, so changing it changes the reply
        // too.
        JSONObject dialogs = jmessage.optJSONObject(Struct.DIALOGS);
        return dialogs == null ? new JSONObject() : dialogs;
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GroupDialogsResponse(response);
    }

    public static final class Struct {
        public static String ID = "id";
        public static String DIALOGS = "dialogs";
    }
}
