/*
 * Part of the stand-in server (see StandInServer): an account as the server keeps it in memory.
 */
package standin.server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keyed by login (a phone number for accounts made by phone). Areas keep their own data in
 * {@link #data} under their own keys.
 */
public class ServerAccount {

    private static final SecureRandom RANDOM = new SecureRandom();

    public final String login;
    /** SHA-256 hex of the password, as clients send it. */
    public volatile String passwordHash;
    public volatile String nickname;
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    public final Map<String, Object> data = new ConcurrentHashMap<>();
    /**
     * Security options under the app's SecurityOption keys (win, blb, wph, mac, ios, lin,
     * autodetectdisabled, ...): changed by Auth/SetSecurity, sent by Auth/GetSecurity.
     */
    public final Map<String, Object> security = new ConcurrentHashMap<>();
    /** Devices of the account (device uid -> push id, "" while it has none). */
    public final Map<String, String> devices = new ConcurrentHashMap<>();

    public ServerAccount(String login) {
        this.login = login;
    }

    /**
     * A new random session for this account, valid for ALT logins from now on.
     */
    public String newSession() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder session = new StringBuilder();
        for (byte b : bytes) {
            session.append(String.format("%02x", b));
        }
        sessions.add(session.toString());
        return session.toString();
    }
}
