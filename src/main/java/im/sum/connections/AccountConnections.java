/*
 * Builds and owns one client per server for an account, reachable through a getter or through a
 * ConnectionType. resume connects a disconnected client to the account's current node.
 * changeAddress rereads the node from the app settings and moves only the auth and register
 * clients to it. All clients share the same Account, so a node change is picked up by any client
 * that reads getCurrentNode when it next connects.
 */
package im.sum.connections;

import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * The connections of one account, one client per server.
 */
public class AccountConnections {

    private static final String TAG = AccountConnections.class.getSimpleName();

    public enum ConnectionType {
        AUTH, REGISTER, CONTACTS, MESSAGES, SIP, LOG, BALANCE
    }

    private final Account account;
    private final AuthClient authClient;
    private final RegisterClient registerClient;
    private BaseClient contactsClient;
    private BaseClient messagesClient;
    private final SipClient sipClient;
    private final LogClient logClient;
    private final BalanceClient balanceClient;

    /**
     * All seven clients are built here from the same account; connecting is left to resume and
     * changeAddress.
     */
    public AccountConnections(Account account) {
        this.account = account;
        authClient = new AuthClient(account);
        registerClient = new RegisterClient(account);
        contactsClient = new ContactsClient(account);
        messagesClient = new MessagesClient(account);
        sipClient = new SipClient(account);
        logClient = new LogClient(account);
        balanceClient = new BalanceClient(account);
    }

    public AuthClient getAuthClient() {
        return authClient;
    }

    public RegisterClient getRegisterClient() {
        return registerClient;
    }

    public BaseClient getContactsClient() {
        return contactsClient;
    }

    public BaseClient getMessagesClient() {
        return messagesClient;
    }

    public SipClient getSipClient() {
        return sipClient;
    }

    public LogClient getLogClient() {
        return logClient;
    }

    public BalanceClient getBalanceClient() {
        return balanceClient;
    }

    /**
     * Connects the client of this type to the account's node unless it is connected or connecting.
     */
    public void resume(ConnectionType type) {
        BaseClient client = client(type);
        // Only DISCONNECTED starts a connect, so calling resume again while a client is CONNECTING
        // or CONNECTED does nothing. The address is set just before connecting, so the client
        // follows the node the account holds at that moment.
        if (client.getConnectingStatus() == BaseClient.ConnectingStatus.DISCONNECTED) {
            Log.d(TAG, "resume " + type + " on " + account.getCurrentNode());
            client.setServerAddress(account.getCurrentNode());
            client.connect();
        }
    }

    /**
     * Takes the node from the settings again and moves the auth and register sockets there.
     */
    public void changeAddress(Account account) {
        // The node is written to the account passed in. Auth and register then reconnect to it,
        // and reconnectToAddress clears their logged-in flag first. The other clients keep their
        // old node until they next connect.
        account.setCurrentNode(SUMApplication.app().getNode());
        Log.d(TAG, "change address to " + account.getCurrentNode());
        authClient.reconnectToAddress(account.getCurrentNode());
        registerClient.reconnectToAddress(account.getCurrentNode());
    }

    private BaseClient client(ConnectionType type) {
        switch (type) {
            case AUTH:
                return authClient;
            case REGISTER:
                return registerClient;
            case CONTACTS:
                return contactsClient;
            case MESSAGES:
                return messagesClient;
            case SIP:
                return sipClient;
            case LOG:
                return logClient;
            default:
                // BALANCE reaches the default branch, so every type maps to a client.
                return balanceClient;
        }
    }
}
