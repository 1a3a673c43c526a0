/*
 * Keeps the registration WebSocket connection of an account, built from a node address given
 * through setServerAddress. It runs no login: the socket counts as usable as soon as it opens,
 * queued messages are flushed then, and every server message goes to RequestsExecutor.
 */
package im.sum.connections;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.common.base.Preconditions;

import im.sum.apihandler.RequestsExecutor;
import im.sum.store.Account;
import im.sum.utils.Log;

import java.net.URI;

public class RegisterClient extends BaseClient {
    public static final String TAG = RegisterClient.class.getSimpleName();
    protected String serverPort = "8080/Reg";

    public RegisterClient(Account account) {

        this.account = account;
        webSocketConnection = new WebSocketClient("RegisterClient", new RegisterClientListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    @Override
    public void setServerAddress(String address) {
        // A null address fails here with a message naming the class, before any URI is built.
        Preconditions.checkNotNull(address, getClass().getSimpleName() + " server address is NULL!");
        this.serverAddress = address;
        uri = URI.create("wss://" + address + ":" + serverPort);
        Log.d("PhoneAuthExtended", "RegClient setServerAddress:" + address);
    }

    class RegisterClientListener extends AbstractListener {

        @Override
        protected void handleResponse(String response) {
            // The result is ignored, so messages that no pending request claims are dropped.
            RequestsExecutor.getInstance().handleResponse(response);
        }

        @Override
        public void onConnect() {
            super.onConnect();

            Log.d("PhoneAuthExtended", "RegClient connected:" + serverAddress + " key:" + account.getServerPublicKey());
            // With no login step, opening the socket is enough to mark it usable and send what was
            // queued.
            isConnectedSUM = true;
            sendMessageQueue();
        }

        @Override
        public void onDisconnect(WebSocketClient.CloseCode code, Exception error) {
            super.onDisconnect(code, error);
            Log.d("BaseClient", "" + TAG + " " + code + " " + error);
            Log.d("PhoneAuthExtended", "RegClient disconnected:" + serverAddress + " key:" + account.getServerPublicKey());
        }
    }
}
