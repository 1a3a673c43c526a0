/*
 * Shared core of an account's socket clients. Subclasses set the server address and URI and supply
 * a listener. connect, send and disconnect act on the WebSocketClient; connectingStatus tracks the
 * socket, and isConnectedSUM tracks the login on the server. Requests made before login wait in an
 * insertion-ordered set. A subclass's listener flushes them with sendMessageQueue once it marks
 * the client logged in, and the base listener clears both flags on disconnect.
 */
package im.sum.connections;

import com.codebutler.android_websockets.WebSocketClient;

import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * One WebSocket connection of an account. Requests go out only once the client counts as logged
 * in on its server (isConnectedSUM); until then they wait in the queue and are sent on connect.
 */
public abstract class BaseClient {

    public static String TAG = "BaseClient";

    public enum ConnectingStatus {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    protected Account account;
    protected WebSocketClient webSocketConnection;
    protected Map<String, String> extraHeaders = new HashMap<>();
    protected URI uri;
    protected String serverAddress;
    /**
     * Set by subclasses once their server accepts them. It is volatile because socket callbacks
     * and callers on other threads read it.
     */
    protected volatile boolean isConnectedSUM;
    protected boolean isFirst = true;
    protected AuthClient.AsyncReporter reporter;

    private volatile ConnectingStatus connectingStatus = ConnectingStatus.DISCONNECTED;
    /**
     * A LinkedHashSet keeps send order and ignores a message equal to one already queued. All
     * access happens under the set's own lock.
     */
    private final LinkedHashSet<AbstractJMessage> queue = new LinkedHashSet<>();

    public abstract void setServerAddress(String address);

    public String getServerAddress() {
        return serverAddress;
    }

    public URI getURI() {
        return uri;
    }

    public void connect() {
        // Without a URI, which only setServerAddress builds, nothing happens and the status stays
        // as it was.
        if (uri == null) {
            Log.d(TAG, getClass().getSimpleName() + " has no server address");
            return;
        }
        // Marked CONNECTING before the call, so resume does not start a second connect while this
        // one is pending. The listener's onConnect or onDisconnect moves the status on.
        connectingStatus = ConnectingStatus.CONNECTING;
        webSocketConnection.connect();
    }

    public void disconnect() {
        webSocketConnection.disconnect();
    }

    /**
     * Moves the socket to another node.
     */
    public void reconnectToAddress(String node) {
        Log.d(TAG, getClass().getSimpleName() + " reconnect to " + node);
        // The flag is cleared first, so requests made during the move are queued until the new
        // login rather than sent at once.
        isConnectedSUM = false;
        setServerAddress(node);
        connect();
    }

    public void send(String json) {
        webSocketConnection.send(json);
    }

    /**
     * Sends the request now if the client is logged in, else queues it for sendMessageQueue.
     */
    public void sendMessage(AbstractJMessage message) {
        // The flag is read under the queue lock. A flush can then never copy and clear the queue
        // between this check and the add, so no message is lost when login completes at the same
        // moment.
        synchronized (queue) {
            if (!isConnectedSUM) {
                queue.add(message);
                return;
            }
        }
        try {
            // Sent outside the lock, so a slow send does not block threads that are queuing. A
            // failed send puts the message back to wait for the next flush.
            send(message.toString());
        } catch (Exception e) {
            Log.d(TAG, getClass().getSimpleName() + " send failed, queued: " + e);
            synchronized (queue) {
                queue.add(message);
            }
        }
    }

    /**
     * Takes a request out of the queue (its wait ended).
     */
    public void removeFromQueue(AbstractJMessage message) {
        synchronized (queue) {
            queue.remove(message);
        }
    }

    public void sendMessageQueue() {
        List<AbstractJMessage> pending;
        synchronized (queue) {
            // Copied and cleared under the lock. Each message then goes through sendMessage, which
            // queues it again if the client is not logged in or the send fails.
            pending = new ArrayList<>(queue);
            queue.clear();
        }
        Log.d(TAG, getClass().getSimpleName() + " sends queue: " + pending.size());
        for (AbstractJMessage message : pending) {
            sendMessage(message);
        }
    }

    /**
     * Sends what is still queued once the client is logged in.
     */
    public void checkQueue() {
        boolean waiting;
        synchronized (queue) {
            waiting = !queue.isEmpty();
        }
        // Flushes only when logged in and something is waiting. The flag is read outside the lock,
        // so a disconnect in between just sends the messages back to the queue through
        // sendMessage.
        if (isConnectedSUM && waiting) {
            sendMessageQueue();
        }
    }

    public boolean isConnected() {
        return webSocketConnection.isConnected();
    }

    public boolean isConnectedSUM() {
        return isConnectedSUM;
    }

    public ConnectingStatus getConnectingStatus() {
        return connectingStatus;
    }

    /**
     * Base socket callbacks: the status moves to CONNECTED on connect, and to DISCONNECTED with
     * the login flag cleared on disconnect. Text frames go to the subclass's handleResponse;
     * binary frames are only logged.
     */
    public abstract class AbstractListener implements WebSocketClient.Listener {

        protected abstract void handleResponse(String response);

        @Override
        public void onConnect() {
            connectingStatus = ConnectingStatus.CONNECTED;
            Log.d(TAG, BaseClient.this.getClass().getSimpleName() + " connected to " + uri);
        }

        @Override
        public void onMessage(String message) {
            handleResponse(message);
        }

        @Override
        public void onMessage(byte[] data) {
            Log.d(TAG, BaseClient.this.getClass().getSimpleName() + " binary message ignored: " + data.length);
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception error) {
            // Clearing the login flag makes later sendMessage calls queue until the subclass logs
            // in again after reconnecting.
            isConnectedSUM = false;
            connectingStatus = ConnectingStatus.DISCONNECTED;
            Log.d(TAG, BaseClient.this.getClass().getSimpleName() + " disconnected: " + code + " " + error);
        }

        @Override
        public void onError(Exception error) {
            Log.d(TAG, BaseClient.this.getClass().getSimpleName() + " error: " + error);
        }
    }
}
