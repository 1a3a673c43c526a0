/*
 * Covers sign-up from the login screen's button through SignUpActivity and
 * SignPhoneWelcomeActivity, against a test server started before each test. It also holds the
 * static helpers LoginTest imports: waitFor polls while running the main looper, connectApp points
 * the app at the server, disconnectApp closes every client, and nextStarted returns the next
 * intent an activity started. Robolectric only records a started intent, so each step builds the
 * next activity from the intent the one before it started. The SMS code is read from the server's
 * store rather than from a message.
 */
package im.sum.viewer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.safeum.android.R;

import im.sum.chat.MainActivity;
import im.sum.connections.AccountConnections;
import im.sum.connections.BaseClient;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.viewer.settings.platform_security.PlatformSecurityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import standin.server.actions.RegisterActions;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private StandInServer server;
    /**
     * Seven random digits after "+1555", for example "+15551234567" when nextInt returns 234,567.
     */
    private final String phone = "+1555" + (1_000_000 + new Random().nextInt(9_000_000));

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
        connectApp(server);
    }

    @Test
    public void signUpByPhoneOpensMainActivity() throws Exception {
        Activity signUp = sendCode();
        waitFor(() -> server.store().smsCodes.containsKey(phone));
        // typeCode submits the code and returns the intent SignUpActivity started, which carries
        // what the welcome screen needs.
        Activity welcome = Robolectric.buildActivity(SignPhoneWelcomeActivity.class,
                typeCode(signUp, server.store().smsCodes.get(phone))).setup().get();

        // The begin button sends the registration; only after it does the server's store hold the
        // account.
        welcome.findViewById(R.id.btnBeginToUse).performClick();
        Intent main = nextStarted(welcome);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNotNull(server.store().account(phone));
        Activity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(phone, ((TextView) mainActivity.findViewById(R.id.main_login)).getText().toString());
        Intent next = shadowOf(mainActivity).getNextStartedActivity();
        // Passes when nothing was started, and fails only if a new account is routed to
        // ActivityWelcomeRoute.
        assertFalse(next != null && next.filterEquals(new Intent(mainActivity, ActivityWelcomeRoute.class)));
        // the server allows every platform to a new account
        Activity security = Robolectric.buildActivity(PlatformSecurityActivity.class,
                PlatformSecurityActivity.getInstance(mainActivity)).setup().get();
        // getInstance supplies the intent, so the screen reads the account MainActivity logged in
        // with.
        assertTrue(((ToggleButton) security.findViewById(R.id.platform_security_switch)).isChecked());
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        Activity signUp = sendCode();
        waitFor(() -> server.store().smsCodes.containsKey(phone));
        // Always differs from the real code: "111111" when the code is "000000", otherwise
        // "000000".
        String wrong = server.store().smsCodes.get(phone).equals("000000") ? "111111" : "000000";
        ((EditText) signUp.findViewById(im.sum.R.id.et_sms_verify_number)).setText(wrong);
        signUp.findViewById(im.sum.R.id.btn_send_reg_sms_to_server).performClick();

        waitFor(() -> signUp.getString(im.sum.R.string.invalid_sms_pin).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(signUp).getNextStartedActivity());
        // A refused code must not create the account on the server.
        assertNull(server.store().account(phone));
    }

    @Test
    public void registeredPhoneGoesBackToPhoneLogin() throws Exception {
        // The number exists before sign-up starts, so the number check sends the user back to the
        // login screen.
        server.store().create(phone);
        Activity signUp = sendCode();
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda hand the intent out; getNextStartedActivity removes
        // the intent it returns.
        waitFor(() -> (next[0] = shadowOf(signUp).getNextStartedActivity()) != null);

        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("loadPhoneFragment", false));
        Activity login = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
        // The loadPhoneFragment extra makes LoginActivity place PhoneAuthFragment in fl_main.
        assertTrue(login.getFragmentManager().findFragmentById(R.id.fl_main) instanceof PhoneAuthFragment);
    }

    /** From the login screen's sign-up button: the phone number is sent for a code. */
    private Activity sendCode() {
        // The sign-up click only records an intent, which builds SignUpActivity below.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sign_up_button).performClick();
        Activity signUp = Robolectric.buildActivity(SignUpActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        ((EditText) signUp.findViewById(im.sum.R.id.et_phone_number)).setText(phone);
        signUp.findViewById(im.sum.R.id.btn_send_sms).performClick();
        return signUp;
    }

    private static Intent typeCode(Activity signUp, String code) throws InterruptedException {
        ((EditText) signUp.findViewById(im.sum.R.id.et_sms_verify_number)).setText(code);
        signUp.findViewById(im.sum.R.id.btn_send_reg_sms_to_server).performClick();
        // Waits because the app starts the next activity only after the server accepts the code.
        return nextStarted(signUp);
    }

    /**
     * Waits for what the app does on its socket threads, moving the clock by 10 ms a step to run
     * what is due meanwhile (frames only as the clock moves: the spinners animate endlessly).
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fifteen seconds of wall time; each pass runs ten milliseconds of main-looper time and
        // also sleeps ten, so the socket threads get real time and their posts then run on the
        // paused clock, roughly 1500 passes at most.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            // Checked before idling, so a condition that never holds fails with "timed out" rather
            // than hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The app's auth and register clients on this test's server (the app may have started first). */
    static void connectApp(StandInServer server) throws InterruptedException {
        Account account = SUMApplication.app().getCurrentAccount();
        // The account may still hold the key of an earlier server from the app's start, and both
        // clients reconnect to the current node only then; when the keys already match, the
        // sockets are left alone.
        if (!server.key().publicJson().equals(account.getServerPublicKey().orNull())) {
            account.getConnections().getAuthClient().reconnectToAddress(account.getCurrentNode());
            account.getConnections().getRegisterClient().reconnectToAddress(account.getCurrentNode());
        }
        // Waits for both the register connection and the new key, since the key arrives only after
        // the connection.
        waitFor(() -> account.getConnections().getRegisterClient().isConnectedSUM()
                && server.key().publicJson().equals(account.getServerPublicKey().orNull()));
    }

    /** The app's sockets closed and what they posted run here, so none of it lands in the next test. */
    static void disconnectApp() throws InterruptedException {
        AccountConnections c = SUMApplication.app().getCurrentAccount().getConnections();
        BaseClient[] clients = {c.getAuthClient(), c.getRegisterClient(), c.getContactsClient(),
                c.getMessagesClient(), c.getSipClient(), c.getLogClient()};
        // Disconnects are started together, then the wait holds until none of the six clients
        // reports a connection.
        for (BaseClient client : clients) client.disconnect();
        waitFor(() -> {
            for (BaseClient client : clients) if (client.isConnected()) return false;
            return true;
        });
        // A last ten milliseconds runs what the closed sockets posted to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Each call takes the oldest recorded intent, so an earlier getNextStartedActivity on the
        // same activity would already have taken it.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void signUpScreenRegistersItsSmsReceiverForThisAppOnly() {
        // as the platform does for an app of this target: a receiver must say who may send to it
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            Robolectric.buildActivity(SignUpActivity.class).setup();
        } finally {
            // Cleared in finally so later tests in the same JVM run without the check.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void refusedRegistrationLetsTheUserTryAgain() throws Exception {
        Activity signUp = sendCode();
        waitFor(() -> server.store().smsCodes.containsKey(phone));
        String wrong = server.store().smsCodes.get(phone).equals("000000") ? "111111" : "000000";
        // Built directly with a wrong code in the extras, so the refusal comes at the begin click
        // rather than at the code check.
        Activity welcome = Robolectric.buildActivity(SignPhoneWelcomeActivity.class,
                new Intent().putExtra("smspin", wrong).putExtra("tel_number", phone)).setup().get();
        Button begin = welcome.findViewById(R.id.btnBeginToUse);
        begin.performClick();

        waitFor(() -> "Oops! InvalidSMSPin".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is enabled again and shows its first label.
        assertTrue(begin.isEnabled());
        assertEquals(welcome.getString(R.string.begin_to_use), begin.getText().toString());
    }

    @Test
    public void failedNumberCheckIsShownInTheDialog() throws Exception {
        // Every UExist call fails, so the number check after the send click comes back as an
        // error.
        server.on("Register", "UExist", call -> call.fail("ConnectionError"));
        try {
            Activity signUp = sendCode();
            // The message view is taken from the dialog the send click opened, before waiting;
            // waitFor then polls its text.
            TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(im.sum.R.id.message);
            waitFor(() -> signUp.getString(im.sum.R.string.check_phone_error).equals(text.getText().toString()));
            assertFalse(signUp.findViewById(im.sum.R.id.pb_send_sms_bar).isShown());
        } finally {
            new RegisterActions().register(server);
        }
    }

    @Test
    public void leavingSignUpWhileTheRegisteredNumberIsShownDoesNotCrash() throws Exception {
        server.store().create(phone);
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        Activity signUp = controller.get();
        ((EditText) signUp.findViewById(im.sum.R.id.et_phone_number)).setText(phone);
        signUp.findViewById(im.sum.R.id.btn_send_sms).performClick();
        // The spinner hides once the server's answer arrives, here the answer that the number is
        // already registered.
        waitFor(() -> !signUp.findViewById(im.sum.R.id.pb_send_sms_bar).isShown());

        controller.pause().stop().destroy();
        // Runs three seconds of work posted after the activity was destroyed; the test passes if
        // none of it throws and nothing is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void phoneNumberDialogOutlivesTurningThePhone() {
        String line = "+15551234567";
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        // Gives the telephony service a line number for the dialog to offer.
        shadowOf(controller.get().getSystemService(TelephonyManager.class)).setLine1Number(line);
        controller.get().findViewById(im.sum.R.id.et_phone_number)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(line, ((EditText) controller.get().findViewById(im.sum.R.id.et_phone_number)).getText().toString());
    }
}
