/*
 * Part of the stand-in server (see StandInServer): one client connection.
 */
package standin.server;

import org.java_websocket.WebSocket;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Peer {

    /** Path the client connected to, without "/": Auth, Reg, Cls, Chats, Trbl, Sip, Balance. */
    public final String path;
    /** Login this connection is logged in as, null before a login. */
    public volatile String login;
    public volatile String deviceUID;
    /** Per-connection data of the areas, under their own keys. */
    public final Map<String, Object> data = new ConcurrentHashMap<>();
    private final WebSocket socket;

    Peer(WebSocket socket, String path) {
        this.socket = socket;
        this.path = path;
    }

    public boolean isOpen() {
        return socket.isOpen();
    }

    public void send(JSONObject message) {
        StandInServer.log(path + " <- " + message);
        if (socket.isOpen()) {
            socket.send(message.toString());
        }
    }

    public void close() {
        socket.close();
    }
}
