package im.sum.connections;

import com.codebutler.android_websockets.WebSocketClient;

import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.Utils;
import im.sum.connections.control.ALTLoginChain;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.store.Account;
import im.sum.utils.Log;

/**
 * Connection to the SIP gateway (calls to phone numbers). It logs in with the account's session
 * (ALT login) on each connect.
 */
public class SipClient extends BaseClient {

    public static final String TAG = SipClient.class.getSimpleName();
    protected String serverPort = "8080/Sip";

    public SipClient(Account account) {
        this.account = account;
        webSocketConnection = new WebSocketClient("SipClient", new SipClientListener(), extraHeaders, this);
        webSocketConnection.setSoTimeout(7000);
    }

    @Override
    public void connect() {
        setServerAddress(account.getCurrentNode());
        super.connect();
    }

    @Override
    public void setServerAddress(String address) {
        this.serverAddress = address;
        uri = Utils.toWssURI(address, serverPort);
    }

    class SipClientListener extends AbstractListener implements ALTLoginChain.ALtLoginListener {

        @Override
        protected void handleResponse(String response) {
            if (!RequestsExecutor.getInstance().handleResponse(response)) {
                Log.d(TAG, "not handled: " + response);
            }
        }

        @Override
        public void onConnect() {
            super.onConnect();
            if (!account.isEmpty()) {
                ALTLoginChain.newALTLoginChain()
                        .account(account)
                        .client(SipClient.this)
                        .nodeUrl(account.getCurrentNode())
                        .clientName("SipClient")
                        .mode(ALTLoginChain.Mode.EXIST_SESSION_KEY)
                        .listener(this)
                        .needKeyThrowClient()
                        .build()
                        .execute();
            }
        }

        @Override
        public void onFail(ALTLoginChain.Reason reason) {
            Log.d(TAG, "ALT login failed: " + reason);
        }

        @Override
        public void onSuccess(ALTLoginResponse response) {
            isConnectedSUM = true;
            sendMessageQueue();
        }
    }
}
