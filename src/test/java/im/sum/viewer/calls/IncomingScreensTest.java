/*
 * Checks the screens of an incoming audio call against the StandInServer, using the login, SDP and
 * candidate helpers from GroupCallTest. Before each test an account is logged in and a PlainPeer
 * with its own login is made. offer() has the peer send an offer and a candidate for this test's
 * call ID, which makes the app start a call screen. legacyScreen() opens that intent in
 * CallIncomingActivity, whose buttons are checked through the answer or bye the peer then records.
 * Other tests cover the PushCallViewWrapper overlay on MainActivity, the background flag on the
 * call intent and a group call meant for another account.
 */
package im.sum.viewer.calls;

import static fm.android.conference.webrtc.GroupCallTest.SDP;
import static fm.android.conference.webrtc.GroupCallTest.candidate;
import static fm.android.conference.webrtc.GroupCallTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.safeum.android.R;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.chat.MainActivity;
import im.sum.notifications.Payload;
import im.sum.notifications.PushType;
import im.sum.p2p.engine.ChannelType;
import im.sum.store.Account;
import im.sum.store.ApplicationCycle;
import im.sum.store.SUMApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.util.UUID;

import standin.server.PlainPeer;
import standin.server.StandInServer;
import standin.server.Wait;

@RunWith(RobolectricTestRunner.class)
public class IncomingScreensTest {

    /**
     * The last eight digits of nanoTime make this test's logins unique on the shared server.
     */
    private final String n = String.valueOf(System.nanoTime() % 100_000_000);
    /**
     * JUnit makes a new instance for each test, so each test has its own call ID.
     */
    private final String callId = UUID.randomUUID().toString();
    private Account account;
    private PlainPeer peer;

    @Before
    public void setUp() throws Exception {
        StandInServer server = StandInServer.startForTests();
        // The peer is a second login that sends signals to the account and records the ones it
        // receives.
        account = logIn(server, "ia" + n);
        peer = new PlainPeer(server, "ip" + n);
    }

    @Test
    public void legacyScreenAcceptOpensTheAcceptedCall() throws Exception {
        CallIncomingActivity screen = legacyScreen();
        // The screen shows the caller's login.
        assertEquals(peer.login, ((TextView) screen.findViewById(R.id.text_is_calling)).getText().toString());
        screen.findViewById(R.id.accept_button).performClick();
        Intent accepted = shadowOf(screen).getNextStartedActivity();
        assertTrue(accepted.getBooleanExtra("accept_call_now", false));
        // Opening the call screen with the accept intent is what sends the answer to the peer, and
        // the answer must carry this call's ID.
        Robolectric.buildActivity(AudioCallActivity.class, accepted).setup();
        Wait.until(() -> peer.last("audiocallanswer") != null);
        assertTrue(peer.last("audiocallanswer").getString("message").contains(callId));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void legacyScreenDeclineSendsBye() throws Exception {
        CallIncomingActivity screen = legacyScreen();
        screen.findViewById(R.id.decline_button).performClick();
        // Declining sends a bye to the peer and closes the screen.
        Wait.until(() -> peer.last("audiocallbye") != null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushOverlayShowsThePushedCallAndAcceptStartsItsFuture() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Creating the wrapper shows the overlay in the main screen, filled from the payload.
        PushCallViewWrapper overlay = new PushCallViewWrapper(main, pushPayload());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
        assertEquals(peer.login, ((TextView) main.findViewById(R.id.sender_login)).getText().toString());

        boolean[] accepted = new boolean[1];
        overlay.setAcceptListener(new PushCallViewWrapper.AcceptListener() {
            @Override
            public void accept(View view) {
                accepted[0] = true;
            }

            @Override
            public void decline(View view) {
            }
        });
        main.findViewById(R.id.accept_call).performClick();
        // Accept must reach the listener and also mark the app as push-clicked.
        assertTrue(accepted[0] && SUMApplication.app().isPushClicked());
    }

    @Test
    public void callIntentTellsWhetherTheAppWasInFront() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        offer();
        // the call screen's intent, after the main screen's permission request
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity takes one intent off the queue. Other activities, such as
        // the permission request, are skipped until the call screen's intent appears.
        Wait.until(() -> {
            Intent next = shadowOf(SUMApplication.app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && AudioCallActivity.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        Intent incoming = started[0];
        // With a default of true, a missing extra fails the test; the main screen was resumed, so
        // the flag must be false.
        assertFalse(incoming.getBooleanExtra("OPENED_FROM_BACKGROUND", true));

        // Pausing and stopping the only screen puts the app's cycle tracker into the background
        // state.
        main.pause().stop();
        assertTrue(ApplicationCycle.get().isBackground());
    }

    /** The peer calls the app; the call's incoming intent opens the legacy screen instead. */
    private CallIncomingActivity legacyScreen() throws Exception {
        offer();
        // Peek leaves the intent queued, so the get below takes that same intent.
        Wait.until(() -> shadowOf(SUMApplication.app()).peekNextStartedActivity() != null);
        Intent incoming = shadowOf(SUMApplication.app()).getNextStartedActivity();
        // Only the target class changes; the extras the app put on the incoming intent stay.
        incoming.setClass(SUMApplication.app(), CallIncomingActivity.class);
        return Robolectric.buildActivity(CallIncomingActivity.class, incoming).setup().get();
    }

    private void offer() throws Exception {
        // The offer and the candidate carry the same call ID, which the later signals and screens
        // are checked against.
        peer.signal(account.getLogin(), null, "audiocalloffer", new JSONObject().put("type", "offer").put("sdp", SDP).put("callid", callId));
        peer.signal(account.getLogin(), null, "audiocallcandidate", candidate().put("callid", callId));
    }

    @Test
    public void pushOverlayEnablesTheKeyguardAgainWhenDeclinedOrHidden() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PushCallViewWrapper overlay = new PushCallViewWrapper(main, pushPayload());
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(
                ((KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test"));
        // Showing the overlay disabled the keyguard; declining, and later hiding, must enable it
        // again.
        assertFalse(keyguard.isEnabled());
        main.findViewById(R.id.decline_call).performClick();
        assertTrue(keyguard.isEnabled());
        overlay.visible();
        assertFalse(keyguard.isEnabled());
        overlay.gone();
        assertTrue(keyguard.isEnabled());
    }

    @Test
    public void legacyScreenOfAGroupCallForNoAccountHereShowsAndDeclines() throws Exception {
        // The receiver is not this account and a room ID is set, making this a group call for an
        // account the app does not hold.
        Payload payload = new Payload.Builder().setSender(peer.login).setReciever("other" + n)
                .setRoomid("room" + n).setCallId(callId).setType(PushType.AUDIOCALL).build();
        Intent intent = new Intent(SUMApplication.app(), CallIncomingActivity.class)
                .putExtra("PAYLOAD", payload.toJsonString()).putExtra("USER_LOGIN", "room" + n)
                .putExtra("CALL_TYPE", ChannelType.AUDIO_CALL);
        CallIncomingActivity screen = Robolectric.buildActivity(CallIncomingActivity.class, intent).setup().get();
        // The screen names the receiver the call was meant for.
        assertEquals("other" + n, ((TextView) screen.findViewById(R.id.receiver_owner_login)).getText().toString());
        screen.findViewById(R.id.decline_button).performClick();
        assertTrue(screen.isFinishing());
    }

    /** A pushed one-to-one call of the peer to the app's account. */
    private Payload pushPayload() {
        // With no room ID, this is a one-to-one call to the logged-in account.
        return new Payload.Builder().setSender(peer.login).setReciever(account.getLogin())
                .setCallId(callId).setType(PushType.AUDIOCALL).build();
    }
}
