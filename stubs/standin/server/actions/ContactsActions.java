/*
 * Part of the stand-in server (see StandInServer): phone-book upload, contact lists, avatars and
 * group chats of the contacts server (path Cls; group dialogs on Chats).
 */
package standin.server.actions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.server.Actions;
import standin.server.Call;
import standin.server.ServerAccount;
import standin.server.StandInServer;

/**
 * Each account keeps the numbers it uploaded ("phonebook") and may have a Base64 picture
 * ("avatar"). Its contact list holds the registered accounts among its numbers that have its
 * number too; the other registered ones are "found". Group chats: {"room","name","participants",
 * "messages"} by room id.
 */
public class ContactsActions implements Actions {

    public static final String PHONEBOOK = "phonebook";
    public static final String AVATAR = "avatar";

    public Map<String, JSONObject> groups;

    @Override
    public void register(StandInServer server) {
        groups = server.store().groups;
        server.on("PhoneBook", "SynchronizePhoneBook", this::synchronizePhoneBook);
        server.on("ContactList", "GetContactList", this::contactList);
        server.on("Avatar", "GetBig", this::avatar);
        server.on("GroupChats", "GetGroupChats", this::groupChats);
        server.on("GroupChats", "GroupDialogs", this::groupDialogs);
        // Console: avatar <login> <image file> stores that picture as the account's big avatar.
        server.command("avatar", args -> server.store().account(args[0]).data.put(AVATAR,
                Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(args[1])))));
    }

    @SuppressWarnings("unchecked")
    public static Set<String> phoneBook(ServerAccount account) {
        return (Set<String>) account.data.computeIfAbsent(PHONEBOOK, k -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Stores the numbers (keys of "data"); each registered owner of a new number that has this
     * account's number is told that the account joined its contact list.
     */
    private void synchronizePhoneBook(Call call) throws Exception {
        ServerAccount account = loggedIn(call);
        JSONObject data = call.request.optJSONObject("data");
        if (account == null || data == null) return;
        for (Iterator<String> numbers = data.keys(); numbers.hasNext(); ) {
            String number = numbers.next();
            ServerAccount other = call.store().account(number);
            if (phoneBook(account).add(number) && other != null && other != account
                    && phoneBook(other).contains(account.login)) {
                call.server.push(other.login, "Cls", new JSONObject().put("action", "ProfileNewNotification")
                        .put("login", account.login).put("nickname", account.nickname));
            }
        }
        call.reply(new JSONObject().put("count", data.length()));
    }

    private void contactList(Call call) throws Exception {
        ServerAccount account = loggedIn(call);
        if (account == null) return;
        JSONArray contacts = new JSONArray();
        JSONArray found = new JSONArray();
        for (String number : phoneBook(account)) {
            ServerAccount other = call.store().account(number);
            if (other != null && other != account) {
                JSONObject item = new JSONObject().put("login", other.login).put("nickname", other.nickname);
                (phoneBook(other).contains(account.login) ? contacts : found).put(item);
            }
        }
        call.reply(new JSONObject().put("contacts", contacts).put("phonebook", found));
    }

    private void avatar(Call call) throws Exception {
        if (loggedIn(call) == null) return;
        ServerAccount whose = call.store().account(call.string("login"));
        if (whose == null) {
            call.fail("UnknownLogin");
            return;
        }
        JSONObject reply = new JSONObject();
        if (whose.data.get(AVATAR) != null) reply.put("data", whose.data.get(AVATAR));
        call.reply(reply);
    }

    private void groupChats(Call call) throws Exception {
        ServerAccount account = loggedIn(call);
        if (account == null) return;
        JSONArray list = new JSONArray();
        for (JSONObject group : groupsOf(account)) {
            list.put(new JSONObject().put("room", group.get("room")).put("name", group.opt("name"))
                    .put("participants", group.get("participants")));
        }
        call.reply(new JSONObject().put("groups", list));
    }

    private void groupDialogs(Call call) throws Exception {
        ServerAccount account = loggedIn(call);
        if (account == null) return;
        JSONObject dialogs = new JSONObject();
        for (JSONObject group : groupsOf(account)) {
            dialogs.put(group.getString("room"), group.optJSONArray("messages") == null ? new JSONArray() : group.get("messages"));
        }
        call.reply(new JSONObject().put("dialogs", dialogs));
    }

    private java.util.List<JSONObject> groupsOf(ServerAccount account) {
        java.util.List<JSONObject> found = new java.util.ArrayList<>();
        for (JSONObject group : groups.values()) {
            JSONArray participants = group.optJSONArray("participants");
            for (int i = 0; participants != null && i < participants.length(); i++) {
                if (account.login.equals(participants.optString(i))) found.add(group);
            }
        }
        return found;
    }

    private static ServerAccount loggedIn(Call call) {
        ServerAccount account = call.store().account(call.peer.login);
        if (account == null) call.fail("NotLogged");
        return account;
    }
}
