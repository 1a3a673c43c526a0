/*
 * Built from a room JSON object: the room id, a name that falls back to the id, and the
 * participants' logins. setMessages replaces the message array as a whole, and the field is
 * volatile so that readers on other threads see the latest array.
 */
package im.sum.data_types;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat: its room id, name, participants' logins and its latest messages.
 */
public class GroupData {

    private final String roomID;
    private final String name;
    private final List<String> participants = new ArrayList<>();
    private volatile JSONArray messages = new JSONArray();

    public GroupData(JSONObject json) {
        roomID = json.optString("room");
        // optString gives "" when "room" is missing, so roomID is never null, and a missing name
        // falls back to it.
        name = json.optString("name", roomID);
        JSONArray logins = json.optJSONArray("participants");
        // A missing or non-array participants field leaves the list empty. optString turns entries
        // that are not strings into text, and null entries into "".
        for (int i = 0; logins != null && i < logins.length(); i++) {
            participants.add(logins.optString(i));
        }
    }

    public String getRoomID() {
        return roomID;
    }

    /** Same as getName(): the room's name as call screens show it. */
    public String getRoomName() {
        return getName();
    }

    /** Same as getParticipants(): the members' logins. */
    public List<String> getGroupUsers() {
        return getParticipants();
    }

    public String getName() {
        return name;
    }

    public List<String> getParticipants() {
        return participants;
    }

    public JSONArray getMessages() {
        return messages;
    }

    public void setMessages(JSONArray messages) {
        this.messages = messages;
    }
}
