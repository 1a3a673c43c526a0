/*
 * Part of the stand-in server (see StandInServer): its accounts, in memory.
 */
package standin.server;

import org.json.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store {

    private final Map<String, ServerAccount> accounts = new ConcurrentHashMap<>();
    /**
     * Codes the server's SMS gateway sent (phone number -> code): for sign-up (Register) and for
     * recovery (Recovery); also written to the console.
     */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Push id of each device (device uid -> push id), logged in or not. */
    public final Map<String, String> pushIds = new ConcurrentHashMap<>();
    /** Error logs the apps uploaded (TroublesLogger/SendLogs requests), oldest first. */
    public final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /** Group chats (rooms) by room id: {"room", "name", "participants" (logins), "messages"}. */
    public final Map<String, JSONObject> groups = new ConcurrentHashMap<>();

    /**
     * @return the account with this login (or phone number), or null
     */
    public ServerAccount account(String login) {
        return login == null ? null : accounts.get(login);
    }

    /**
     * @return the new account, or null if the login is taken
     */
    public ServerAccount create(String login) {
        ServerAccount account = new ServerAccount(login);
        return accounts.putIfAbsent(login, account) == null ? account : null;
    }

    public Collection<ServerAccount> accounts() {
        return accounts.values();
    }
}
