/*
 * Keeps a process-wide set of the names of server connections that are currently logged in.
 * Connection code reports each login and each disconnect, and every change is logged with the
 * whole set.
 */
package im.sum.controllers;

import im.sum.utils.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which of the account's servers the app is logged in on ("AuthClient", "C" contacts, "M"
 * messages).
 */
public class ConnectionController {

    private static final String TAG = ConnectionController.class.getSimpleName();
    private static final ConnectionController INSTANCE = new ConnectionController();

    /**
     * A concurrent set, so connections can report from different threads. Adding a name twice, or
     * removing a name that is absent, leaves the set as it was.
     */
    private final Set<String> connected = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static ConnectionController getInstance() {
        return INSTANCE;
    }

    public void onClientConnected(String client) {
        connected.add(client);
        Log.d(TAG, client + " connected; now " + connected);
    }

    public void onClientDisconnected(String client) {
        connected.remove(client);
        Log.d(TAG, client + " disconnected; now " + connected);
    }
}
