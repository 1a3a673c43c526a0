/*
 * Socket to the balance server at path 8080/Balance. Each connect first points it at the account's
 * current node. Once connected, the client counts as logged in and flushes its queued requests;
 * replies go to RequestsExecutor.
 */
package im.sum.connections;

import com.codebutler.android_websockets.WebSocketClient;

import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.store.Account;

/**
 * Connection to the balance server; requests need no login there.
 */
public class BalanceClient extends BaseClient {

    public static final String TAG = BalanceClient.class.getSimpleName();
    protected String serverPort = "8080/Balance";

    public BalanceClient(Account account) {
        this.account = account;
        webSocketConnection = new WebSocketClient("BalanceClient", new BalanceClientListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    @Override
    public void connect() {
        // The node is reread on every connect, so an address set earlier by resume or
        // reconnectToAddress is replaced by the account's current node.
        setServerAddress(account.getCurrentNode());
        super.connect();
    }

    @Override
    public void setServerAddress(String address) {
        this.serverAddress = address;
        uri = Utils.toWssURI(address, serverPort);
    }

    class BalanceClientListener extends AbstractListener {

        @Override
        protected void handleResponse(String response) {
            RequestsExecutor.getInstance().handleResponse(response);
        }

        @Override
        public void onConnect() {
            super.onConnect();
            isConnectedSUM = true;
            sendMessageQueue();
        }
    }
}
