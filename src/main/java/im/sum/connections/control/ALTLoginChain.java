/*
 * Logs one socket client into its server with the account's existing session. execute looks up the
 * server key stored for the node. With a key it sends the ALT login at once. Without one it either
 * asks the node for the key over the same client, stores it and then logs in, or fails with
 * GETKEY_ERROR. Results reach the listener as onSuccess, or as onFail with ALTLOGIN_ERROR,
 * GETKEY_ERROR or TIMEOUT.
 */
package im.sum.connections.control;

import im.sum.apihandler.AbstractInvoker;
import im.sum.apihandler.RequestsExecutor;
import im.sum.connections.BaseClient;
import im.sum.crypto.adaptors.EncryptHelper;
import im.sum.data_types.api.auth.ALTLoginRequest;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * ALT login of one client: the account's session, encrypted to the node's server key, is sent on
 * the client itself. With needKeyThrowClient a missing key is first asked for on the same client.
 * The result goes to the listener on the receiving thread.
 */
public class ALTLoginChain {

    private static final String TAG = ALTLoginChain.class.getSimpleName();

    public enum Mode {
        /** Log in with the session the account holds and the key known for the node. */
        EXIST_SESSION_KEY
    }

    public enum Reason {
        ALTLOGIN_ERROR, GETKEY_ERROR, TIMEOUT
    }

    public interface ALtLoginListener {
        void onFail(Reason reason);

        void onSuccess(ALTLoginResponse response);
    }

    /**
     * The builder object itself is kept, so changing it after build changes this chain's
     * parameters too.
     */
    private final Builder params;

    private ALTLoginChain(Builder params) {
        this.params = params;
    }

    public static Builder newALTLoginChain() {
        return new Builder();
    }

    public void execute() {
        Account account = params.account;
        // A null nodeUrl skips the lookup, so the chain goes straight to the key request or to
        // GETKEY_ERROR.
        String key = params.nodeUrl == null ? null : account.getSessionKeyMap().get(params.nodeUrl);
        Log.d(TAG, params.clientName + " ALT login on " + params.nodeUrl + " key " + (key != null));
        if (key != null) {
            login(key);
        } else if (params.needKeyThrowClient) {
            requestKey();
        } else {
            // Reported synchronously inside execute; every other outcome arrives with a reply or a
            // timeout.
            params.listener.onFail(Reason.GETKEY_ERROR);
        }
    }

    private void requestKey() {
        GetKeyUniqueRequest request = new GetKeyUniqueRequest();
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
            @Override
            public void onBackground(GetKeyUniqueResponse response) {
                if (response.isSuccess()) {
                    // The key is stored under the node before logging in, so a later chain on this
                    // node finds it and skips the request.
                    params.account.getSessionKeyMap().put(params.nodeUrl, response.getKey());
                    login(response.getKey());
                } else {
                    params.listener.onFail(Reason.GETKEY_ERROR);
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                params.listener.onFail(Reason.TIMEOUT);
            }
        });
        sendNow(request);
    }

    private void login(String key) {
        ALTLoginRequest request = new ALTLoginRequest();
        request.setLogin(params.account.getLogin());
        // The session ID is encrypted with the node's public EC key and sent as JSON. Mode is
        // written out in full because this class declares its own Mode enum.
        request.setSession(new EncryptHelper()
                .plainText(params.account.getSessionID())
                .publicECKey(key)
                .mode(im.sum.crypto.adaptors.Mode.NON)
                .encryptToJSON());
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setCallBack(new AbstractInvoker<ALTLoginResponse>() {
            @Override
            public void onBackground(ALTLoginResponse response) {
                Log.d(TAG, params.clientName + " ALT login reply " + response);
                if (response.isSuccess()) {
                    params.listener.onSuccess(response);
                } else {
                    params.listener.onFail(Reason.ALTLOGIN_ERROR);
                }
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                params.listener.onFail(Reason.TIMEOUT);
            }
        });
        sendNow(request);
    }

    /**
     * The client is not logged in yet, so its queue holds back other requests; the login's own
     * requests go out at once.
     */
    private void sendNow(AbstractJMessage request) {
        RequestsExecutor.getInstance().execute(request, params.client, true);
    }

    /**
     * Collects the chain's inputs. account, client and listener are used without null checks, so
     * they must be set. clientName appears only in log lines. mode defaults to EXIST_SESSION_KEY
     * and needKeyThrowClient to false.
     */
    public static class Builder {
        private Account account;
        private BaseClient client;
        private String nodeUrl;
        private String clientName;
        private Mode mode = Mode.EXIST_SESSION_KEY;
        private ALtLoginListener listener;
        private boolean needKeyThrowClient;

        public Builder account(Account account) {
            this.account = account;
            return this;
        }

        public Builder client(BaseClient client) {
            this.client = client;
            return this;
        }

        public Builder nodeUrl(String nodeUrl) {
            this.nodeUrl = nodeUrl;
            return this;
        }

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder listener(ALtLoginListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Takes no argument: once it is called, a missing key is requested over the client instead
         * of failing at once.
         */
        public Builder needKeyThrowClient() {
            this.needKeyThrowClient = true;
            return this;
        }

        public ALTLoginChain build() {
            return new ALTLoginChain(this);
        }
    }
}
