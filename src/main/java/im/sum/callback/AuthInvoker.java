/*
 * Runs the password login as a chain of requests on the current account's auth client, each
 * request with its own callback. The GetAuth reply decides whether to go on. The server key comes
 * from the account if it is stored; otherwise a GetKeyUnique request fetches it and stores it. The
 * login request then carries the login, password and key, and only its reply changes the account.
 * Every failure along the way reaches the subclass as a LoginResponse through onErrorLogin, and
 * every timeout resends the request that timed out.
 */
package im.sum.callback;

import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.AccountConnections;
import im.sum.connections.AuthClient;
import im.sum.data_types.api.auth.GetAuthRequest;
import im.sum.data_types.api.auth.GetAuthResponse;
import im.sum.data_types.api.auth.LoginRequest;
import im.sum.data_types.api.auth.LoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * Password login of the current account. Starts with the GetAuth check of the login (by
 * beginAuthentication, or as the callback of a GetAuthRequest the caller sends); a login that
 * exists is then sent with its password to the server's key. On success the account holds the
 * login and the new session and its other connections start, then onSuccessLoginBackGround
 * (socket thread) and onSuccessLogin (main thread) run; a refusal goes to onErrorLogin (main
 * thread).
 */
public abstract class AuthInvoker extends AbstractInvoker<GetAuthResponse> {

    private static final String TAG = AuthInvoker.class.getSimpleName();

    private final String login;
    private final String password;

    public AuthInvoker(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public abstract void onSuccessLogin(LoginResponse response);

    public abstract void onErrorLogin(LoginResponse response);

    public void onSuccessLoginBackGround(LoginResponse response) {
    }

    /**
     * Sends the GetAuth check with this object as its callback, so the reply comes back to
     * onSuccess or onError below.
     */
    public void beginAuthentication() {
        GetAuthRequest request = new GetAuthRequest();
        request.setParameters(GetAuthRequest.Struct.LOGIN, login);
        request.setCallBack(this);
        request.execute(authClient());
    }

    @Override
    public void onSuccess(GetAuthResponse response) {
        // A login that does not exist ends the flow here as a login error built from the GetAuth
        // reply text.
        if (response.isExist()) {
            Account account = SUMApplication.app().getCurrentAccount();
            // A stored key skips the key request.
            if (account.getServerPublicKey().isPresent()) {
                sendLogin(account.getServerPublicKey().get());
            } else {
                requestKey();
            }
        } else {
            // The subclass always gets a LoginResponse, even when the failing reply was of another
            // type; it is built from that reply's text.
            onErrorLogin(new LoginResponse(response.toString()));
        }
    }

    @Override
    public void onError(GetAuthResponse response) {
        onErrorLogin(new LoginResponse(response.toString()));
    }

    @Override
    public void onResponseTimeOut(AbstractJMessage request) {
        // Sends the same request object again on the current account's auth client; nothing here
        // counts attempts, so it repeats on every timeout.
        request.execute(authClient());
    }

    private void requestKey() {
        GetKeyUniqueRequest request = new GetKeyUniqueRequest();
        request.setDeviceUID(SUMApplication.app().getDeviceID());
        request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
            @Override
            public void onSuccess(GetKeyUniqueResponse response) {
                // Stored on the account before logging in, so the next login finds it and skips
                // this request.
                SUMApplication.app().getCurrentAccount().setServerPublicKey(response.getKey());
                sendLogin(response.getKey());
            }

            @Override
            public void onError(GetKeyUniqueResponse response) {
                onErrorLogin(new LoginResponse(response.toString()));
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(authClient());
            }
        });
        request.execute(authClient());
    }

    private void sendLogin(String serverPublicKey) {
        LoginRequest request = new LoginRequest(login, password, serverPublicKey);
        request.setCallBack(new AbstractInvoker<LoginResponse>() {
            @Override
            public void onBackground(LoginResponse response) {
                // Runs on the receiving thread before onSuccess, so the account already holds the
                // login and session when onSuccessLogin runs on the main thread.
                if (response.isSuccess()) {
                    Account account = SUMApplication.app().getCurrentAccount();
                    account.setLogin(login);
                    account.setSessionID(response.getSession());
                    Log.d(TAG, "logged in as " + login);
                    // The connections are resumed only after the session is set on the account.
                    account.getConnections().resume(AccountConnections.ConnectionType.CONTACTS);
                    account.getConnections().resume(AccountConnections.ConnectionType.MESSAGES);
                    account.getConnections().resume(AccountConnections.ConnectionType.SIP);
                    onSuccessLoginBackGround(response);
                }
            }

            @Override
            public void onSuccess(LoginResponse response) {
                onSuccessLogin(response);
            }

            @Override
            public void onError(LoginResponse response) {
                onErrorLogin(response);
            }

            @Override
            public void onResponseTimeOut(AbstractJMessage request) {
                request.execute(authClient());
            }
        });
        request.execute(authClient());
    }

    /**
     * Looked up on each call, so a retry uses whatever auth client the current account holds at
     * that moment.
     */
    private static AuthClient authClient() {
        return SUMApplication.app().getCurrentAccount().getConnections().getAuthClient();
    }
}
