package im.sum.viewer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.safeum.android.R;

import im.sum.apihandler.AbstractInvoker;
import im.sum.connections.AccountConnections;
import im.sum.connections.ClientsTest;
import im.sum.data_types.api.security.GetSecurityRequest;
import im.sum.data_types.api.security.GetSecurityResponse;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.settings.platform_security.PlatformSecurityActivity;
import im.sum.viewer.settings.platform_security.device_manager.DeviceManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import standin.server.ServerAccount;
import standin.server.StandInServer;
import standin.server.Wait;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformSecurityTest {

    @Test
    public void platformTogglesReachTheServerAndComeBackThroughGetSecurity() throws Exception {
        StandInServer server = StandInServer.startForTests();
        // The nanoTime suffix gives every run a login of its own, so the flags set below start
        // from this test's account only.
        ServerAccount serverAccount = server.store().create("ps" + System.nanoTime());
        // Server and client both start with LIN on, so the click below turns Linux off rather than
        // on.
        serverAccount.security.put(SecurityOption.Struct.LIN, true);
        Account account = loggedIn(serverAccount);
        account.setLinux(true);

        // getInstance supplies the launch intent; setup() carries the activity through create,
        // start and resume before any view is clicked.
        Activity activity = Robolectric.buildActivity(PlatformSecurityActivity.class,
                PlatformSecurityActivity.getInstance(SUMApplication.app())).setup().get();
        activity.findViewById(R.id.platform_security_linux).performClick();
        // The dialog showing right after the click proves the click started something; its closing
        // is then taken as the end of that exchange.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // assertEquals(false, ...) rather than assertFalse, because the map gives a Boolean: a
        // missing entry (null) fails here instead of throwing.
        assertEquals(false, serverAccount.security.get(SecurityOption.Struct.LIN));
        assertFalse(account.isLinux());

        activity.findViewById(R.id.platform_security_switch).performClick();
        // MAC was never set in this test, so its turning true is what shows that the master
        // switch's change reached the server.
        Wait.until(() -> Boolean.TRUE.equals(serverAccount.security.get(SecurityOption.Struct.MAC)));
        assertTrue(account.isLinux() && account.isWindows());

        // The anonymous callback may only capture effectively final locals, so the answer goes
        // into this holder, which Wait.until polls.
        AtomicReference<SecurityOption> options = new AtomicReference<>();
        GetSecurityRequest request = new GetSecurityRequest();
        request.setCallBack(new AbstractInvoker<GetSecurityResponse>() {
            @Override
            public void onSuccess(GetSecurityResponse response) {
                options.set(response.getSecureData());
            }
        });
        // Sent on the auth connection that loggedIn resumed; onSuccess is run when Wait drains the
        // main looper.
        request.execute(account.getConnections().getAuthClient());
        Wait.until(() -> options.get() != null);
        SecurityOption got = options.get();
        // All six platforms must read back as on after the master switch, not only the two checked
        // locally above.
        assertTrue(got.isLIN() && got.isWIN() && got.isBLB() && got.isWPH() && got.isMAC() && got.isIOS());

        ((PlatformSecurityActivity) activity).onDeviceManager(null);
        assertEquals(DeviceManagerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingTheScreenWithAutodetectOnSendsNothing() {
        // Needs no server: with autodetect on, the test passes only if creating the screen shows
        // no dialog at all in this run.
        SUMApplication.app().getCurrentAccount().setAutoDetectEnabled(true);
        Robolectric.buildActivity(PlatformSecurityActivity.class,
                PlatformSecurityActivity.getInstance(SUMApplication.app())).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void togglesMadeBeforeTheServerKeyAllReachTheServer() throws Exception {
        StandInServer server = StandInServer.startForTests();
        ServerAccount serverAccount = server.store().create("ps" + System.nanoTime());
        Account account = loggedIn(serverAccount);
        // The key is kept here and cleared so that both clicks happen while the account has no
        // server key; setting it again below must let the queued changes go out.
        String key = account.getServerPublicKey().get();
        account.setServerPublicKey(null);

        Activity activity = Robolectric.buildActivity(PlatformSecurityActivity.class,
                PlatformSecurityActivity.getInstance(SUMApplication.app())).setup().get();
        activity.findViewById(R.id.platform_security_linux).performClick();
        activity.findViewById(R.id.platform_security_macos).performClick();
        account.setServerPublicKey(key);
        // Waiting on MAC, the second click, alone is not enough: LIN, the first click, is then
        // checked on its own, so a change lost while the key was missing fails the test.
        Wait.until(() -> Boolean.TRUE.equals(serverAccount.security.get(SecurityOption.Struct.MAC))
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(true, serverAccount.security.get(SecurityOption.Struct.LIN));
    }

    /**
     * Reuses the app's current account rather than making one: it gets the server account's login
     * and a new session, its AUTH connection is resumed, and the wait for the server public key
     * comes before ClientsTest.altLogin, so the login starts only once that connection has
     * delivered the key.
     */
    private static Account loggedIn(ServerAccount serverAccount) throws InterruptedException {
        Account account = SUMApplication.app().getCurrentAccount();
        account.setLogin(serverAccount.login);
        account.setSessionID(serverAccount.newSession());
        account.getConnections().resume(AccountConnections.ConnectionType.AUTH);
        Wait.until(() -> account.getServerPublicKey().isPresent());
        ClientsTest.altLogin(account);
        return account;
    }
}
