/*
 * Keeps the messages WebSocket connection of one account and runs an ALT login chain after each
 * socket connect, with a key mode callers can change beforehand. Server text goes first to
 * RequestsExecutor for pending replies; anything else is routed by its action field to the
 * incoming message, group message or voice message handler. Login results and close codes are
 * posted on a per-instance EventBus that listeners join through register. A one-shot reporter,
 * when set, is told whether login succeeded. Failed logins are counted on the same node or
 * answered by reconnecting to the account's current node.
 */
package im.sum.connections;

import android.os.Handler;
import android.os.Looper;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;

import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.connections.control.ALTLoginChain;
import im.sum.controllers.ConnectionController;
import im.sum.controllers.IncomingGroupMessHandler;
import im.sum.controllers.IncomingHandler;
import im.sum.controllers.IncomingMessagesHandler;
import im.sum.controllers.IncomingVoiceMessageHandler;
import im.sum.controllers.calls.VideoCallController;
import im.sum.controllers.messages.handlers.DoubleDeviceAltHandler;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.p2p.controllers.AbstractP2PController;
import im.sum.store.Account;
import im.sum.utils.Log;
import im.sum.viewer.SToast;

import java.util.Map;

public class MessagesClient extends BaseClient {

    private final static String TAG = MessagesClient.class.getSimpleName();
    /**
     * Joined to the node address to build the connection URI in setServerAddress.
     */
    protected String serverPort = "8080/Chats";
    /**
     * Carries ALTLoginResponse objects on login success and CloseCode values on disconnect to
     * registered listeners.
     */
    private EventBus messagesClientEvent;
    /**
     * Same-node login failures since the last socket connect; reset in onConnect and capped at 10.
     */
    private int altLoginAttempts = 0;
    private Map<String, IncomingHandler> handlers;

    public MessagesClient(Account account) {

        this.account = account;
        messagesClientEvent = new EventBus();

        // Built per instance because each handler is bound to this client's account; the keys are
        // action values of incoming server messages.
        handlers = new ImmutableMap.Builder<String, IncomingHandler>()
                .put("ChatsNewMessage", new IncomingMessagesHandler(account))
                .put("GroupChatsNewMessage", new IncomingGroupMessHandler(account))
                .put("ChatsNewVoiceMessage", new IncomingVoiceMessageHandler(account))
                .build();

        webSocketConnection = new WebSocketClient("MessageClient", new MessageClientALtLoginListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    /** Subscribes a listener to this connection's events (login responses, close codes). */
    public void register(AbstractP2PController.ClientEventListner listener) {
        listener.register(messagesClientEvent);
    }

    @Override
    public void connect() {
        // Fails with NullPointerException before connecting when the account has no current node.
        setServerAddress(Preconditions.checkNotNull(account.getCurrentNode()));
        super.connect();
    }

    @Override
    public void send(String messageJSON) {
        Log.d("DEBUG_TEST", "MessClient:" + messageJSON);
        super.send(messageJSON);
        Log.d("MESSAGE_SEND", messageJSON);
    }

    /**
     * Mode for the next login chain; it is read in onConnect, so a change made with setKeyMode
     * applies from the next socket connect on.
     */
    ALTLoginChain.Mode currentMessageClientMode = ALTLoginChain.Mode.EXIST_SESSION_KEY;

    public void setKeyMode(ALTLoginChain.Mode mode) {
        currentMessageClientMode = mode;
    }

    @Override
    public void setServerAddress(String address) {
        Log.d("SRQWE", "MESSAGE " + address);
        this.serverAddress = address;
        // Each call rebuilds the URI that the next connect uses.
        uri = Utils.toWssURI(address, serverPort);
        Log.d("URI_TEST", "port: " + serverPort + "uri: " + uri.toString());
    }

    class MessageClientALtLoginListener extends AbstractListener implements ALTLoginChain.ALtLoginListener {
        @Override
        protected void handleResponse(String response) {
            Log.d("VideoCallSignalMessages", response);
            Log.d("MESSAGE_RECEIVED", response);
            Log.w(TAG, response);
            Log.d("From_messages_server", "|" + response + "|");

            // A reply claimed by RequestsExecutor stops here and is not also dispatched by action.
            if (RequestsExecutor.getInstance().handleResponse(response)) {
                return;
            }

            Optional<String> action = JSONUtiles.extractFieldIfExist(response, "action");
            // Messages without an action, or with one not in handlers, are dropped silently.
            if (action.isPresent() && handlers.containsKey(action.get()))
                handlers.get(action.get()).handle(response);
        }

        @Override
        public void onConnect() {
            super.onConnect();

            Log.d("P2PController", getClass().getSimpleName() + " onConnect");

            Log.d("KeyFinder", "MessageClient onConnect " + account.getCurrentNode() + " " + account.getServerPublicKey());

            // Every new socket starts the failure count again.
            altLoginAttempts = 0;

            if (!account.isEmpty()) {
                // Unlike the contacts login, this chain uses the settable mode and adds
                // needKeyThrowClient.
                ALTLoginChain.newALTLoginChain()
                        .account(account)
                        .client(MessagesClient.this)
                        .nodeUrl(account.getCurrentNode())
                        .clientName("MessagesClient")
                        .mode(currentMessageClientMode)
                        .listener(this)
                        .needKeyThrowClient()
                        .build()
                        .execute();
            }
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception error) {
            super.onDisconnect(code, error);

            ConnectionController.getInstance().onClientDisconnected("M");

            // Subscribers get the close code after the controller has been told of the disconnect.
            messagesClientEvent.post(code);

            Log.d("KeyFinder", "MessageClient onDisconnect " + account.getCurrentNode() + " " + account.getServerPublicKey());
        }

        @Override
        public void onFail(ALTLoginChain.Reason reason) {
            Log.d(BaseClient.TAG, getClass().getSimpleName() + " onFail: " + reason);
            Log.d(TAG, "onFail: " + reason);

            if (reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR) {
                Log.d(TAG, "reason == ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR");
                if (serverAddress != null && serverAddress.contentEquals(account.getCurrentNode())) {
                    Log.d(TAG, "serverAddress!=null && equals to account.getCurrentNode()");
                    // Example: the first 10 same-node failures take the counter from 0 to 10; each
                    // later failure posts a toast on the main thread, and none of them reconnects.
                    if (altLoginAttempts < 10) {
                        altLoginAttempts++;
                        Log.d(TAG, "altLoginAttempts: " + altLoginAttempts);
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                SToast.showFast("MessageClient ALTLoginChain.Reason.ALTLOGIN_ERROR || reason == ALTLoginChain.Reason.GETKEY_ERROR altLoginAttempts > 10");
                            }
                        });
                    }
                } else {
                    Log.d(TAG, "else onFail serverAddress" + serverAddress + " reason: " + reason);
                    // A socket on a stale node is moved to the account's current node.
                    reconnectToAddress(account.getCurrentNode());
                }
            } else {
                Log.d(TAG, "else onFail reason: " + reason);
            }

            // Whatever the reason, the reporter is told of the failure once and then cleared, so a
            // later result does not reach it.
            if (reporter != null) {
                reporter.onAuthenticateFail(AuthClient.AsyncReporter.Reason.FAIL);
                reporter = null;
            }
        }

        @Override
        public void onSuccess(ALTLoginResponse altResp) {
            Log.d(BaseClient.TAG, getClass().getSimpleName() + " auth onSuccess");
            Log.d("P2PController", getClass().getSimpleName() + " auth onSuccess");
            Log.d(TAG, "onSuccess: " + altResp);
            EventController.e(DebugArg.newBuilder()
                    .sources(getClass())
                    .type(DebugType.RECONNECT)
                    .additional("onSuccess auth")
                    .build());
            // The connection is marked usable before sendMessageQueue flushes the queue and before
            // listeners receive the response.
            isConnectedSUM = true;
            ConnectionController.getInstance().onClientConnected("M");
            VideoCallController.getInstance().onMessagesAltLogin();
            sendMessageQueue();
            messagesClientEvent.post(altResp);

            if (altResp.isSyncDouble()) {
                Log.d("DevTest1", "Mess AltProcess: 97");
                DoubleDeviceAltHandler.getInstance().add(account);
            }

            // Success also clears the reporter, so each reporter receives at most one result.
            if (reporter != null) {
                reporter.onAuthenticateSuccess();
                reporter = null;
            }

            // checkQueue runs last, after every listener and the reporter have been told.
            checkQueue();
        }
    }
}
