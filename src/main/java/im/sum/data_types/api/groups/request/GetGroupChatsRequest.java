/*
 * Builds the GroupChats/GetGroupChats request, which needs nothing besides action and subaction,
 * and reads its reply as GetGroupChatsResponse.
 */
package im.sum.data_types.api.groups.request;

import im.sum.data_types.api.groups.responce.GetGroupChatsResponse;
import im.sum.data_types.api.messages.AbstractJMessage;

import org.json.JSONException;

/**
 * GroupChats/GetGroupChats: the group chats the account takes part in.
 */
public class GetGroupChatsRequest extends AbstractJMessage {

    public GetGroupChatsRequest() {
        // A JSONException from put is ignored, so this constructor never throws it.
        try {
            jmessage.put(Struct.ACTION, "GroupChats");
            jmessage.put(Struct.SUBACTION, "GetGroupChats");
        } catch (JSONException ignored) {
        }
    }

    @Override
    public String getID() {
        return getParameter(Struct.ID);
    }

    @Override
    public AbstractJMessage parseResponse(String response) {
        return new GetGroupChatsResponse(response);
    }

    public static final class Struct {
        public static String ACTION = "action";
        public static String SUBACTION = "subaction";
        public static String ID = "id";
    }
}
