/*
 * Builds the GroupChats/GroupDialogs request with only action and subaction, and reads its reply
 * as GroupDialogsResponse.
 */
package im.sum.data_types.api.messagesV2;

import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * GroupChats/GroupDialogs: the latest messages of each of the account's group chats.
 */
public class GroupDialogsRequest extends AbstractJMessage {

    public GroupDialogsRequest() {
        try {
            jmessage.put(Struct.ACTION, "GroupChats");
            jmessage.put(Struct.SUBACTION, "GroupDialogs");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GroupDialogsResponse(response);
    }

    /**
     * Same action as GetGroupChatsRequest; only the subaction tells the two apart.
     */
    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
