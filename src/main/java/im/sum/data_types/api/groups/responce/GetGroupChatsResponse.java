/*
 * Turns the group-chats reply into GroupData objects keyed by room id.
 */
package im.sum.data_types.api.groups.responce;

import im.sum.data_types.GroupData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply to GroupChats/GetGroupChats: "groups", an array of {"room", "name", "participants"}.
 */
public class GetGroupChatsResponse extends AbstractJMessage {

    public GetGroupChatsResponse(String json) {
        super(json);
    }

    /**
     * The account's groups by room id.
     */
    public Map<String, GroupData> getGroupData(Account account) {
        // A new map is built on each call. A missing "groups" array gives an empty map, and two
        // entries with the same room id leave only the later one.
        Map<String, GroupData> groups = new HashMap<>();
        JSONArray array = jmessage.optJSONArray(Struct.GROUPS);
        for (int i = 0; array != null && i < array.length(); i++) {
            GroupData group = new GroupData(array.optJSONObject(i));
            groups.put(group.getRoomID(), group);
        }
        return groups;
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
        public static String ID = "id";
        public static String GROUPS = "groups";
    }
}
