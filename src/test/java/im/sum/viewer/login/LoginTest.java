/*
 * Drives LoginActivity against a test server started before each test, and acts only through the
 * real views. Each test seeds the server's store with accounts, sessions or codes, clicks through
 * a form, and waits on the app's socket threads with SignUpTest.waitFor; nextStarted then returns
 * the intent the screen started. Setup grants READ_PHONE_STATE, pauses frames and points the app's
 * auth and register clients at this server. Teardown closes every client, so nothing posted late
 * lands in the next test. Tests that replace a server action with a failing one register the
 * normal actions again in a finally block, so the failure does not outlive the test.
 */
package im.sum.viewer.login;

import static im.sum.viewer.login.SignUpTest.connectApp;
import static im.sum.viewer.login.SignUpTest.disconnectApp;
import static im.sum.viewer.login.SignUpTest.nextStarted;
import static im.sum.viewer.login.SignUpTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.safeum.android.R;

import im.sum.chat.AutoLogin;
import im.sum.chat.MainActivity;
import im.sum.data_types.api.security.SecurityOption;
import im.sum.store.SUMApplication;
import im.sum.viewer.settings.platform_security.device_manager.DeviceManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.ServerAccount;
import standin.server.StandInServer;
import standin.server.actions.CoreActions;
import standin.server.actions.LoginActions;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StandInServer server;
    /**
     * nanoTime makes the name differ from test to test, so an account or saved session left by
     * another test does not match it.
     */
    private final String login = "user" + System.nanoTime();
    /**
     * nextInt gives 0 to 8,999,999 and the offset lifts that to seven digits; for example 234,567
     * gives "+16661234567".
     */
    private final String phone = "+1666" + (1_000_000 + new Random().nextInt(9_000_000));

    @After
    public void stopApp() throws Exception {
        disconnectApp();
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.startForTests();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // frames (the spinners' endless animations) only as the clock is moved
        ShadowChoreographer.setPaused(true);
        // Must follow startForTests, since connectApp compares this server's key with the one the
        // app holds.
        connectApp(server);
    }

    @Test
    public void passwordLoginRefusesWrongPasswordThenOpensMainActivity() throws Exception {
        SUMApplication app = SUMApplication.app();
        // The push id is set before logging in, so the device the login registers carries it; the
        // last assertion reads it back from the server's account.
        app.setPushID("*push" + login);
        ServerAccount account = server.store().create(login);
        // The server keeps a SHA-256 of the password, made by the same LoginActions.sha256 its
        // login handler uses.
        account.passwordHash = LoginActions.sha256("right-password");
        // With this security flag on, the intent for MainActivity is expected to carry
        // isPinEnabled as true.
        account.security.put("accesspinenable", true);
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText loginField = activity.findViewById(R.id.login_authByLogin_login);
        loginField.setText(login);
        // The editor's next action sends the login to the server; the password is typed only once
        // the informer asks for the remaining fields.
        loginField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        waitFor(() -> informer(activity).equals(activity.getString(R.string.fill_the_following_fields_please)));

        EditText password = activity.findViewById(R.id.login_authByLogin_password);
        password.setText("wrong-password");
        activity.findViewById(R.id.loginButton).performClick();
        // The first click must be refused without starting anything; had it started an activity,
        // nextStarted below would return that intent instead.
        waitFor(() -> informer(activity).equals(activity.getString(R.string.access_denied_invalid_password)));

        password.setText("right-password");
        activity.findViewById(R.id.loginButton).performClick();
        Intent main = nextStarted(activity);
        assertMain(main);
        assertTrue(main.getBooleanExtra("isPinEnabled", false));
        // AutoLogin has stored the account after the successful login; the tests that follow show
        // such a saved session logs in at the next start.
        assertTrue(AutoLogin.getInstance().isAccountSaved(login));

        // this device, with the push id, in the device manager
        waitFor(() -> app.getCurrentAccount().getDeviceList().size() == 1);
        // The device manager's content root holds the list as its first child, and each entry
        // reads as the device id with " (push)" when a push id was sent.
        ListView devices = (ListView) ((ViewGroup) Robolectric.setupActivity(DeviceManagerActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getDeviceID() + " (push)", devices.getAdapter().getItem(0).toString());
        assertEquals(app.getPushID(), account.devices.get(app.getDeviceID()));
    }

    @Test
    public void accountSetToShowAdsOpensWelcomeRoute() throws Exception {
        // A session saved before LoginActivity starts logs in at once, so MainActivity is built
        // from the intent LoginActivity started.
        AutoLogin.getInstance().writeData(login, server.store().create(login).newSession());
        // A console command on the server turns on the ad flag for this account; MainActivity is
        // then expected to start ActivityWelcomeRoute.
        server.console("showadd " + login + " true");
        Activity main = Robolectric.buildActivity(MainActivity.class,
                nextStarted(Robolectric.buildActivity(LoginActivity.class).setup().get())).setup().get();
        assertEquals(ActivityWelcomeRoute.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedSessionLogsInAtStart() throws Exception {
        AutoLogin.getInstance().writeData(login, server.store().create(login).newSession());
        assertMain(nextStarted(Robolectric.buildActivity(LoginActivity.class).setup().get()));
    }

    @Test
    public void refusedSavedSessionIsForgotten() throws Exception {
        server.store().create(login).newSession();
        // The saved session is a fixed string, not the one newSession returned, so the server
        // refuses it.
        AutoLogin.getInstance().writeData(login, "0123456789abcdef");
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Refusal clears AutoLogin, shows session_depricated as a toast, and starts no activity.
        waitFor(() -> AutoLogin.getInstance().isEmpty());
        waitFor(() -> activity.getString(R.string.session_depricated).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void phoneRecoveryRefusesWrongCodeThenOpensMainActivity() throws Exception {
        server.store().create(phone);
        // The loadPhoneFragment extra opens the phone form straight away.
        Activity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("loadPhoneFragment", true)).setup().get();
        ((EditText) activity.findViewById(R.id.et_telephone)).setText(phone);
        activity.findViewById(R.id.loginButton).performClick();
        EditText pin = activity.findViewById(R.id.et_SMSPin);
        // The PIN field appears only after the server has taken the number and sent a code.
        waitFor(pin::isShown);
        String code = sentCode();

        // Always differs from the real code: "000000" when the code is anything else, "111111"
        // when it is "000000".
        pin.setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.loginButton).performClick();
        waitFor(() -> informer(activity).equals(activity.getString(R.string.incorrect_sms)));

        pin.setText(code);
        activity.findViewById(R.id.loginButton).performClick();
        assertMain(nextStarted(activity));
    }

    @Test
    public void secondPhoneFormTakesCodeFromSmsAndOpensMainActivity() throws Exception {
        server.store().create(phone);
        assertMain(nextStarted(secondPhoneFormLogin()));
    }

    /**
     * Polls because the code enters smsCodes only when the server handles the app's request.
     */
    private String sentCode() throws InterruptedException {
        waitFor(() -> server.store().smsCodes.containsKey(phone));
        return server.store().smsCodes.get(phone);
    }

    private static String informer(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_informer)).getText().toString();
    }

    /**
     * Only the target class is compared; extras are checked by the tests that need them.
     */
    private static void assertMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void sessionsStayOutOfTheLog() throws Exception {
        ServerAccount account = server.store().create(login);
        account.passwordHash = LoginActions.sha256("right-password");
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText loginField = activity.findViewById(R.id.login_authByLogin_login);
        loginField.setText(login);
        loginField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        waitFor(() -> informer(activity).equals(activity.getString(R.string.fill_the_following_fields_please)));
        ((EditText) activity.findViewById(R.id.login_authByLogin_password)).setText("right-password");
        activity.findViewById(R.id.loginButton).performClick();
        assertMain(nextStarted(activity));
        // Read once the first login has gone through, so the check below covers the log lines of
        // both that login and the saved-session login that follows.
        String session = SUMApplication.app().getCurrentAccount().getSessionID();

        // the saved session logs in at the next start
        assertMain(nextStarted(Robolectric.buildActivity(LoginActivity.class).setup().get()));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The message names the tag and text of the offending line.
            assertFalse(item.tag + ": " + item.msg, item.msg.contains(session));
        }
    }

    @Test
    public void failedLoginCheckIsAskedAgainFromThePasswordField() throws Exception {
        server.store().create(login);
        // Every GetAuth call now fails, so the check sent from the login field's next action is
        // refused.
        server.on("Auth", "GetAuth", call -> call.fail("ConnectionError"));
        try {
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            EditText loginField = activity.findViewById(R.id.login_authByLogin_login);
            loginField.setText(login);
            loginField.onEditorAction(EditorInfo.IME_ACTION_NEXT);
            // The login field is enabled again once the failed check returns; only then are the
            // working handlers put back.
            waitFor(loginField::isEnabled);
            new LoginActions().register(server);

            // Moving focus to the password field asks the server again, and this time the informer
            // moves on to the remaining fields.
            activity.findViewById(R.id.login_authByLogin_password).requestFocus();
            waitFor(() -> informer(activity).equals(activity.getString(R.string.fill_the_following_fields_please)));
        } finally {
            // Registered again so the failing handler is gone even when an assertion above throws
            // before it is replaced.
            new LoginActions().register(server);
        }
    }

    @Test
    public void autoDetectDisabledOnTheServerIsOffOnTheAccount() throws Exception {
        // The server account stores AUTO_DETECT as true; after the phone form login, the account
        // in the app is expected to report it off.
        server.store().create(phone).security.put(SecurityOption.Struct.AUTO_DETECT, true);
        assertMain(nextStarted(secondPhoneFormLogin()));
        assertFalse(SUMApplication.app().getCurrentAccount().isAutoDetectEnabled());
    }

    @Test
    public void failedSecurityParametersLeaveTheSecondPhoneFormUsable() throws Exception {
        server.store().create(phone);
        // Every GetSecurity call fails, which comes after the code has been accepted in the phone
        // form.
        server.on("Auth", "GetSecurity", call -> call.fail("ConnectionError"));
        try {
            Activity activity = secondPhoneFormLogin();
            // The error reaches the informer in upper case, and the form is left with its button
            // enabled and its spinner hidden, so the user can try again.
            waitFor(() -> informer(activity).equals(activity.getString(R.string.server_error).toUpperCase()));
            assertTrue(activity.findViewById(R.id.loginButton).isEnabled());
            assertFalse(activity.findViewById(R.id.pb_login_progress).isShown());
        } finally {
            new LoginActions().register(server);
        }
    }

    @Test
    public void refusedKeyRequestsOfTheSecondPhoneFormAreCounted() throws Exception {
        // Updated inside the server handler and read in the test's waits.
        AtomicInteger keyRequests = new AtomicInteger();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_multi).performClick();
        waitFor(() -> activity.findViewById(R.id.etTelephone) != null);
        // Saved only after LoginActivity has started, so it does not set off the login at start
        // that a saved session otherwise causes.
        AutoLogin.getInstance().writeData(phone, server.store().create(phone).newSession());
        server.on("Auth", "GetKeyUnique", call -> {
            keyRequests.incrementAndGet();
            call.fail("ConnectionError");
        });
        try {
            // Clearing the server key makes the login ask for one through GetKeyUnique, which now
            // always fails.
            SUMApplication.app().getCurrentAccount().setServerPublicKey(null);
            ((EditText) activity.findViewById(R.id.etTelephone)).setText(phone);
            activity.findViewById(R.id.loginButton).performClick();
            // The requests are expected to stop at six: the test waits for at least six, lets
            // another second pass with the main looper still running, and then asserts that no
            // seventh came.
            waitFor(() -> keyRequests.get() >= 6);
            long end = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > end);
            assertEquals(6, keyRequests.get());
        } finally {
            // GetKeyUnique belongs to the core handlers, so those are the ones registered again.
            new CoreActions().register(server);
        }
    }

    /** The second phone form: the number's code sent and typed, then the login button. */
    private Activity secondPhoneFormLogin() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.btn_multi).performClick();
        waitFor(() -> activity.findViewById(R.id.etTelephone) != null);
        ((EditText) activity.findViewById(R.id.etTelephone)).setText(phone);
        activity.findViewById(R.id.loginButton).performClick();
        // The code goes out as a REGSMS broadcast limited to this app's package, as if read from
        // an SMS; sentCode first waits until the server has stored it.
        activity.sendBroadcast(new Intent("REGSMS").putExtra("message", sentCode()).setPackage(activity.getPackageName()));
        // Waiting for six characters in etSmsPin shows the broadcast was received before the
        // second click submits the code.
        waitFor(() -> ((EditText) activity.findViewById(R.id.etSmsPin)).length() == 6);
        activity.findViewById(R.id.loginButton).performClick();
        return activity;
    }
}
