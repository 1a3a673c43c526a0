package standin.server;

import com.codebutler.android_websockets.WebSocketClient;

import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.connections.BaseClient;
import im.sum.connections.control.ALTLoginChain;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.store.Account;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A test's own party on the messages server (Chats): a new server account logged in with ALT
 * login, that sends raw requests and keeps the messages pushed to it.
 */
public class PlainPeer extends BaseClient {

    public final String login;
    /**
     * Written on the socket's thread while the test thread loops over it in last(), so the list
     * must allow that without a ConcurrentModificationException.
     */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public PlainPeer(StandInServer server, String login) throws Exception {
        this.login = login;
        account = new Account("127.0.0.1");
        account.setLogin(login);
        // The server store makes the account, and newSession gives the session ID that ALT login
        // presents.
        account.setSessionID(server.store().create(login).newSession());
        webSocketConnection = new WebSocketClient("peer " + login, new AbstractListener() {
            @Override
            protected void handleResponse(String response) {
                // RequestsExecutor is one instance for the whole JVM, shared with the app's own
                // account; whatever it does not take as an answer to a pending request counts here
                // as a push.
                if (!RequestsExecutor.getInstance().handleResponse(response)) received.add(JSONUtiles.asJson(response));
            }

            @Override
            public void onConnect() {
                super.onConnect();
                // The login starts from onConnect, after super.onConnect(), so it never runs
                // before the socket is open.
                ALTLoginChain.newALTLoginChain().account(account).client(PlainPeer.this).nodeUrl("127.0.0.1")
                        .clientName("peer").needKeyThrowClient().listener(new ALTLoginChain.ALtLoginListener() {
                            @Override
                            public void onFail(ALTLoginChain.Reason reason) {
                            }

                            @Override
                            public void onSuccess(ALTLoginResponse response) {
                                isConnectedSUM = true;
                            }
                        }).build().execute();
            }
        }, extraHeaders, this);
        // Must come before connect(), which opens the socket to the URI set here.
        setServerAddress("127.0.0.1");
        connect();
        Wait.until(this::isConnectedSUM);
    }

    @Override
    public void setServerAddress(String address) {
        serverAddress = address;
        // Port and path go in as one string, so this peer always talks to port 8080 on the Chats
        // endpoint of the given host.
        uri = Utils.toWssURI(address, "8080/Chats");
    }

    /** Chats/SendData of a signal: type and text, to a login or (with room) within a group room. */
    public void signal(String receiver, String room, String type, JSONObject message) throws Exception {
        JSONObject data = new JSONObject().put("type", type);
        // The message is sent as a JSON string inside data, not as a nested object; a null message
        // leaves the key out.
        if (message != null) data.put("message", message.toString());
        // nanoTime serves as the request id, so two signals sent in a row get different ids.
        JSONObject request = new JSONObject().put("action", "Chats").put("subaction", "SendData")
                .put("id", String.valueOf(System.nanoTime())).put("receiver", receiver).put("data", data);
        // With a room the receiver is read within that group room; without one the request goes
        // straight to the login.
        if (room != null) request.put("roomid", room);
        send(request.toString());
    }

    /** The last pushed message of this type, or null. */
    public JSONObject last(String type) {
        JSONObject found = null;
        // Every match overwrites found, so the newest message of that type wins; optString gives
        // "" for a message without a type, which a non-empty type never equals.
        for (JSONObject message : received) if (type.equals(message.optString("type"))) found = message;
        return found;
    }
}
