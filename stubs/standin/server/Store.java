/*
 * Part of the stand-in server (see StandInServer): its accounts, in memory.
 */
package standin.server;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {

    private final Map<String, ServerAccount> accounts = new ConcurrentHashMap<>();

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
