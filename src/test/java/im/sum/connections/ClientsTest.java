/*
 * Checks the account's connection clients against the StandInServer, which is started before each
 * test and stopped once after the class. Resuming AUTH and REGISTER must connect both clients,
 * record the node, store the server's public key and send the penadingAltLogin local broadcast. A
 * request executed on an auth client that is not yet connected must be held and answered once the
 * connection is resumed. The static altLogin helper runs an ALT login chain and waits for its
 * outcome; here it shows that only the session the server issued is accepted.
 */
package im.sum.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.control.ALTLoginChain;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.security.GetKeyUniqueRequest;
import im.sum.data_types.api.security.GetKeyUniqueResponse;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.ServerAccount;
import standin.server.StandInServer;
import standin.server.Wait;

@RunWith(RobolectricTestRunner.class)
public class ClientsTest {

    private StandInServer server;

    @AfterClass
    public static void stopServer() throws Exception {
        StandInServer.stopForTests();
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.startForTests();
    }

    @Test
    public void appClientsConnectAndReceiveServerKey() throws Exception {
        SUMApplication app = SUMApplication.app();
        // This is an array so the anonymous receiver can set the flag, since captured locals must
        // stay unchanged.
        boolean[] keyBroadcast = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keyBroadcast[0] = true;
            }
        }, new IntentFilter("penadingAltLogin"));
        Account account = app.getCurrentAccount();
        account.getConnections().resume(AccountConnections.ConnectionType.AUTH);
        account.getConnections().resume(AccountConnections.ConnectionType.REGISTER);

        // Waits for the key broadcast and the register connection; the auth connection is only
        // asserted afterwards.
        Wait.until(() -> keyBroadcast[0] && account.getConnections().getRegisterClient().isConnectedSUM());
        assertEquals("127.0.0.1", account.getCurrentNode());
        assertTrue(account.getConnections().getAuthClient().isConnectedSUM());
        // The account keeps the same key JSON the server published.
        assertEquals(server.key().publicJson(), account.getServerPublicKey().get());
    }

    @Test
    public void requestMadeWhileDisconnectedIsSentOnConnect() throws Exception {
        // A fresh Account is used rather than the current one, so its auth client has not been
        // resumed and is still disconnected.
        Account account = new Account(SUMApplication.app().getNode());
        AuthClient client = account.getConnections().getAuthClient();
        AtomicReference<String> key = new AtomicReference<>();
        GetKeyUniqueRequest request = new GetKeyUniqueRequest();
        request.setCallBack(new AbstractInvoker<GetKeyUniqueResponse>() {
            @Override
            public void onBackground(GetKeyUniqueResponse response) {
                key.set(response.getKey());
            }
        });
        request.execute(client);
        // A fixed sleep is used rather than Wait, since the check is that nothing arrives in the
        // meantime.
        Thread.sleep(300);
        assertEquals(null, key.get());

        // Resuming the connection alone makes the held request go out, and its background callback
        // then sets the key.
        account.getConnections().resume(AccountConnections.ConnectionType.AUTH);
        Wait.until(() -> key.get() != null);
        assertEquals(server.key().publicJson(), key.get());
    }

    @Test
    public void altLoginAcceptsOnlyTheSessionTheServerGave() throws Exception {
        // The nanoTime suffix gives a login that is new for each run, so the server store does not
        // already hold it.
        String login = "core" + System.nanoTime();
        ServerAccount serverAccount = server.store().create(login);
        String session = serverAccount.newSession();
        Account account = SUMApplication.app().getCurrentAccount();
        account.getConnections().resume(AccountConnections.ConnectionType.AUTH);
        Wait.until(() -> account.getServerPublicKey().isPresent());
        account.setLogin(login);

        // Any other session string, here with a trailing 0, must make the chain fail with
        // ALTLOGIN_ERROR.
        account.setSessionID(session + "0");
        assertEquals(ALTLoginChain.Reason.ALTLOGIN_ERROR, altLogin(account).get());
        account.setSessionID(session);
        assertEquals("Success", altLogin(account).get());
    }

    /**
     * Runs one ALT login chain in EXIST_SESSION_KEY mode on the account's auth client and blocks
     * until the listener reports. The result holds a Reason on failure or the reply's status
     * parameter on success.
     */
    public static AtomicReference<Object> altLogin(Account account) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        ALTLoginChain.newALTLoginChain()
                .account(account)
                .client(account.getConnections().getAuthClient())
                .nodeUrl(account.getCurrentNode())
                .clientName("test")
                .mode(ALTLoginChain.Mode.EXIST_SESSION_KEY)
                .listener(new ALTLoginChain.ALtLoginListener() {
                    @Override
                    public void onFail(ALTLoginChain.Reason reason) {
                        result.set(reason);
                    }

                    @Override
                    public void onSuccess(ALTLoginResponse response) {
                        // A successful login is also expected not to be flagged as a sync double.
                        assertFalse(response.isSyncDouble());
                        result.set(response.getParameter("status"));
                    }
                })
                .build()
                .execute();
        Wait.until(() -> result.get() != null);
        return result;
    }
}
