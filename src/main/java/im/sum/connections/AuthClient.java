/*
 * Socket to the auth server at path 8080/Auth; all replies are handed to RequestsExecutor. On
 * every connect it asks for the server key with the device UID and stores the key in the account's
 * session key map under the node it asked. It broadcasts KEY_RECEIVED only if that node is still
 * the current one. The client counts as logged in straight after connecting, so queued requests go
 * out without a login step.
 */
package im.sum.connections;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.codebutler.android_websockets.WebSocketClient;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.controllers.ConnectionController;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * Connection to the auth server (login, sessions, security settings). On each connect it asks
 * for the server's public key; when the key arrives, screens waiting for it are told by the local
 * broadcast "penadingAltLogin".
 */
public class AuthClient extends BaseClient {

    public static final String TAG = AuthClient.class.getSimpleName();
    public static final String KEY_RECEIVED = "penadingAltLogin";
    protected String serverPort = "8080/Auth";

    /**
     * Told once whether a client's login on its server succeeded.
     */
    public interface AsyncReporter {
        void onAuthenticateSuccess();

        void onAuthenticateFail(Reason reason);

        enum Reason {
            FAIL
        }
    }

    public AuthClient(Account account) {
        this.account = account;
        webSocketConnection = new WebSocketClient("AuthClient", new AuthClientListener(), extraHeaders, this);
        // Socket read timeout; the balance and SIP clients use the same 7000 ms.
        webSocketConnection.setSoTimeout(7000);
    }

    @Override
    public void setServerAddress(String address) {
        this.serverAddress = address;
        uri = Utils.toWssURI(address, serverPort);
    }

    private void requestServerKey() {
        // The node is captured now, so a reply that arrives after a node change is stored under
        // the node that sent it, not under the new one.
        final String node = serverAddress;
        GetKeyUniqueRequest request = new GetKeyUniqueRequest();
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
            @Override
            public void onBackground(GetKeyUniqueResponse response) {
                if (!response.isSuccess()) {
                    Log.d(TAG, "server key refused: " + response);
                    return;
                }
                // The key is stored even when its node is no longer current, so a later ALT login
                // on that node can use it without asking again.
                account.getSessionKeyMap().put(node, response.getKey());
                Log.d(TAG, "server key received from " + node);
                // Waiting screens are told only about the current node, so a late key from an old
                // node does not wake them.
                if (node.equals(account.getCurrentNode())) {
                    LocalBroadcastManager.getInstance(SUMApplication.app()).sendBroadcast(new Intent(KEY_RECEIVED));
                }
            }
        });
        // The trailing true is the same flag ALTLoginChain passes for requests that must go out
        // before the client counts as logged in.
        RequestsExecutor.getInstance().execute(request, this, true);
    }

    class AuthClientListener extends AbstractListener {

        @Override
        protected void handleResponse(String response) {
            RequestsExecutor.getInstance().handleResponse(response);
        }

        @Override
        public void onConnect() {
            super.onConnect();
            // The key request is issued before isConnectedSUM is set and the queue is flushed.
            requestServerKey();
            isConnectedSUM = true;
            sendMessageQueue();
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception error) {
            super.onDisconnect(code, error);
            ConnectionController.getInstance().onClientDisconnected("AuthClient");
        }
    }
}
