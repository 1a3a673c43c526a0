/*
 * Part of the stand-in server (see StandInServer): group rooms (the group chats of the store, also
 * listed by ContactsActions) and the relay of group call signals: a Chats/SendData naming a room
 * (CallsActions hands it here) goes to one member, or to every connected member when addressed to
 * the room itself, as a GroupChatsNewMessage. Rooms are made by createRoom (console: room).
 */
package standin.server.actions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.Actions;
import standin.server.Call;
import standin.server.StandInServer;

public class GroupActions implements Actions {

    /** Console: {@code room <room id> <name> <login>...} makes a room of those accounts. */
    @Override
    public void register(StandInServer server) {
        server.command("room", args -> createRoom(server, args[0], args[1], Arrays.copyOfRange(args, 2, args.length)));
    }

    /**
     * Makes a room of these accounts; each member's contacts connection is told it was added.
     */
    public static JSONObject createRoom(StandInServer server, String room, String name, String... members) throws Exception {
        JSONObject group = new JSONObject().put("room", room).put("name", name)
                .put("participants", new JSONArray(members)).put("messages", new JSONArray());
        server.store().groups.put(room, group);
        for (String member : members) {
            server.push(member, "Cls", new JSONObject().put("action", "GroupChatsNewNotification").put("group", group));
        }
        return group;
    }

    static void sendGroupData(Call call) throws Exception {
        String sender = call.peer.login;
        String room = call.string("roomid");
        String receiver = call.string("receiver");
        JSONObject group = call.store().groups.get(room);
        List<String> members = group == null ? new ArrayList<>() : members(group);
        JSONObject data = call.request.optJSONObject("data");
        if (!members.contains(sender) || data == null) {
            call.fail(data == null ? "NoData" : "UnknownRoom");
            return;
        }
        if (!room.equals(receiver) && !members.contains(receiver)) {
            call.fail("UnknownReceiver");
            return;
        }
        for (String member : room.equals(receiver) ? members : List.of(receiver)) {
            if (member.equals(sender)) continue;
            JSONObject message = new JSONObject()
                    .put("action", "GroupChatsNewMessage")
                    .put("sender", sender)
                    .put("receiver", member)
                    .put("roomid", room)
                    .put("encrypted", false);
            for (String key : new String[]{"type", "message", "my", "opponent", "direction"}) {
                if (data.has(key)) message.put(key, data.get(key));
            }
            call.server.push(member, "Chats", message);
        }
        call.reply(null);
    }

    private static List<String> members(JSONObject group) {
        List<String> members = new ArrayList<>();
        JSONArray participants = group.optJSONArray("participants");
        for (int i = 0; participants != null && i < participants.length(); i++) members.add(participants.optString(i));
        return members;
    }
}
