/*
 * Drives the app's SIP calling screens under Robolectric against a StandInServer started per test:
 * each test logs a fresh login in, then dials out or receives a call through the server's console
 * commands. It then checks the dial pad, the call screen, the client's engine state and the
 * server's call record. Before each test the AUTH connection is resumed until the account holds
 * this server's public key, then SIP is resumed and polled until connected; every test relies on
 * that order. The helpers idle the main looper after each key press, advance its clock in 16 ms
 * frames, lay out the participants pager to read row states, and fetch the next activity the app
 * asked to start so the test can build it itself.
 */
package im.sum.viewer.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import fm.android.conference.webrtc.AudioCallActivity;
import fm.android.conference.webrtc.GroupCallTest;

import im.sum.R;
import im.sum.connections.AccountConnections;
import im.sum.connections.SipClient;
import im.sum.data_types.api.sip.SipData;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.observers.TestSubscriber;
import rx.schedulers.Schedulers;

import standin.server.PlainPeer;
import standin.server.StandInServer;
import standin.server.Wait;
import standin.server.actions.SipActions;

@RunWith(RobolectricTestRunner.class)
public class SipCallTest {

    /**
     * The nanosecond clock makes the login differ from run to run, so the server store gets a new
     * account for each test instance.
     */
    private final String login = "sip" + System.nanoTime();
    private StandInServer server;
    private SipClient sip;

    @Before
    public void logIn() throws Exception {
        server = StandInServer.startForTests();
        SUMApplication app = SUMApplication.app();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        Account account = app.getCurrentAccount();
        account.setLogin(login);
        // The server store creates the account and issues a session for it, and the app then
        // connects with that session ID.
        account.setSessionID(server.store().create(login).newSession());
        // the app may have met another run's server at its start: wait for this server's key
        Wait.until(() -> {
            // AUTH is resumed again on every poll, so the handshake is retried until the key the
            // account holds equals this server's key in JSON form. orNull turns a missing key into
            // a plain mismatch.
            account.getConnections().resume(AccountConnections.ConnectionType.AUTH);
            return server.key().publicJson().equals(account.getServerPublicKey().orNull());
        });
        // SIP is resumed only after the key check passes. The client is then read back and polled
        // until isConnectedSUM holds.
        account.getConnections().resume(AccountConnections.ConnectionType.SIP);
        sip = account.getConnections().getSipClient();
        Wait.until(sip::isConnectedSUM);
    }

    @Test
    public void dialPadShowsRateAndCountryOfNumber() throws Exception {
        Activity pad = dial();
        TextView rate = pad.findViewById(R.id.mRate);
        // The rate arrives asynchronously, so its text is polled rather than read once. The
        // country text is expected with two trailing spaces, exactly as the view shows it.
        Wait.until(() -> "0.02\u20AC".equals(rate.getText().toString()));
        assertEquals("Germany  ", ((TextView) pad.findViewById(R.id.mCountryName)).getText().toString());
    }

    @Test
    public void dialPadShowsNoRateForANumberWithNoRoute() throws Exception {
        // The pad is built directly rather than through dial(), because this test types a number
        // of its own.
        Activity pad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        TextView rate = pad.findViewById(R.id.mRate), country = pad.findViewById(R.id.mCountryName);
        View keys = pad.findViewById(android.R.id.content);
        // Two presses of 3 show +33, for which the server gives a rate of 0.04€ and France.
        press(keys, R.id.number_3, R.id.number_3);
        Wait.until(() -> "0.04\u20AC".equals(rate.getText().toString()));
        assertEquals("France  ", country.getText().toString());

        // One delete and two 9s turn +33 into +3, then +39, then +399, a prefix with no route: the
        // rate falls to 0€ and the country clears.
        press(keys, R.id.delNumberBtn, R.id.number_9, R.id.number_9);
        assertEquals("+399", ((TextView) pad.findViewById(R.id.phone_number)).getText().toString());
        Wait.until(() -> "0\u20AC".equals(rate.getText().toString()) && "".equals(country.getText().toString()));
    }

    @Test
    public void dialPadCallIsAnsweredSendsDtmfAndHangsUp() throws Exception {
        dial().findViewById(R.id.callBtn).performClick();
        // Clicking call only records an intent for AudioCallActivity. nextStarted fetches that
        // intent and the test builds the activity from it.
        Activity call = Robolectric.buildActivity(AudioCallActivity.class, nextStarted()).setup().get();
        // the call screen with its keys is laid out a frame after the connection
        Wait.until(() -> connected(sip.getSipRTCEngine()) && call.findViewById(R.id.toggle_dtmf) != null);
        // While a call is up, the server account's data map holds an entry under SipActions.CALL.
        // Its removal at the end shows that the hang-up reached the server.
        Map<String, Object> data = server.store().account(login).data;
        assertTrue(data.containsKey(SipActions.CALL));

        assertEquals("Calling to", ((TextView) call.findViewById(R.id.tv_calling_to)).getText().toString());
        // the participants page was made after the number had answered
        Wait.until(() -> participantStates((AudioCallActivity) call).equals(Arrays.asList("Connected")));

        SipRTCEngine engine = sip.getSipRTCEngine();
        View functions = call.findViewById(R.id.ll_call_functions), keypad = call.findViewById(R.id.fragment_dial_pad);
        TextView status = call.findViewById(R.id.tv_encrypted_call);
        // This is the height of the function row before the keypad opens. It must be positive,
        // meaning laid out, for the later height equalities to mean anything.
        int height = functions.getHeight();
        assertTrue(height > 0);
        call.findViewById(R.id.toggle_dtmf).performClick();
        // Advancing a second of looper time lets the keypad's open animation finish before
        // positions are read.
        settle(Duration.ofSeconds(1));
        // open: the keypad rests on the row of call functions, which keeps its keys
        assertEquals(height, functions.getHeight());
        assertEquals(0f, keypad.getTranslationY(), 0f);
        // The row's top is offset by its parent's top, so it is compared in the same frame as the
        // keypad's bottom edge.
        assertEquals(functions.getTop() + ((View) functions.getParent()).getTop(), keypad.getBottom());
        for (int key : new int[]{R.id.toggle_dtmf, R.id.toggle_mic, R.id.toggle_spk, R.id.btn_cancel}) {
            View view = call.findViewById(key);
            assertTrue(view.isShown() && view.getHeight() > 0);
        }
        // the time shows where "Encrypted call" was, above the keypad: the chronometer is not in
        // the hidden fl_chronometer, so it is still shown (a chronometer runs while shown) and its
        // ticks are copied. (No chronometer runs in this test's graphics mode, whose window is not
        // visible; under native graphics, as in the host, the copied time goes on.)
        Chronometer chronometer = call.findViewById(R.id.chronometer);
        assertEquals(View.GONE, call.findViewById(R.id.fl_chronometer).getVisibility());
        assertTrue(chronometer.isShown());
        assertTrue(status.isShown() && status.getBottom() <= keypad.getTop());
        // The tick listener is called by hand because no chronometer runs here. The status text
        // must then read mm:ss and match the chronometer's text.
        chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
        assertTrue(status.getText().toString(), status.getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(chronometer.getText().toString(), status.getText().toString());

        // Each key sends a DTMF tone on the first sender. The tones are kept in order, so 1, 2 and
        // the # key give [1, 2, #].
        press(keypad, R.id.number_1, R.id.number_2, R.id.number_diez);
        assertEquals(Arrays.asList("1", "2", "#"),
                engine.getPeerConnectionClient().getPeerConnection().getSenders().get(0).dtmf().sentTones());

        call.findViewById(R.id.toggle_dtmf).performClick();
        settle(Duration.ofSeconds(1));
        // closed: the keypad is out of sight, the row as it was, the chronometer back
        assertTrue(keypad.getTop() + keypad.getTranslationY() >= ((View) keypad.getParent()).getHeight());
        assertEquals(height, functions.getHeight());
        assertEquals("Encrypted call", status.getText().toString());
        assertTrue(call.findViewById(R.id.chronometer).isShown());

        call.findViewById(R.id.btn_cancel).performClick();
        // Cancel must clear both the server's call record and the client's engine, and it must
        // also finish the activity.
        Wait.until(() -> !data.containsKey(SipActions.CALL) && sip.getSipRTCEngine() == null);
        assertTrue(call.isFinishing());
    }

    @Test
    public void incomingSipCallIsAcceptedAndEndsOnRemoteBye() throws Exception {
        // The console starts an incoming call from +4930555123 to this login. The app answers by
        // asking to start the call screen, with the caller in USER_LOGIN.
        server.console("sipcall " + login + " +4930555123");
        Intent intent = nextStarted();
        assertEquals("+4930555123", intent.getStringExtra("USER_LOGIN"));
        Activity call = Robolectric.buildActivity(AudioCallActivity.class, intent).setup().get();
        // The accept click waits for the engine that the incoming call creates.
        Wait.until(() -> sip.getSipRTCEngine() != null);
        call.findViewById(R.id.accept_call).performClick();
        // the call screen is laid out a frame after the accept
        Wait.until(() -> call.findViewById(R.id.tv_calling_to) != null);
        assertEquals("Call from", ((TextView) call.findViewById(R.id.tv_calling_to)).getText().toString());
        Wait.until(() -> participantStates((AudioCallActivity) call).equals(Arrays.asList("Connected")));
        // The server keeps its side of the call as a GatewayCall under SipActions.CALL. A remote
        // description on its connection shows the app's answer reached the server.
        SipActions.GatewayCall gateway = (SipActions.GatewayCall) server.store().account(login).data.get(SipActions.CALL);
        Wait.until(() -> connected(sip.getSipRTCEngine()) && gateway.connection.getRemoteDescription() != null);

        // sipbye hangs up from the server side. The screen must finish and the engine must be
        // released with no local click.
        server.console("sipbye " + login);
        Wait.until(call::isFinishing);
        Wait.until(() -> sip.getSipRTCEngine() == null);
    }

    /** Opens the dial pad and types +4930123456. */
    private Activity dial() throws InterruptedException {
        Activity pad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        // Only digits are pressed, yet the expected text starts with +, so the pad puts the plus
        // in itself.
        press(pad.findViewById(android.R.id.content), R.id.number_4, R.id.number_9, R.id.number_3, R.id.number_0,
                R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6);
        assertEquals("+4930123456", ((TextView) pad.findViewById(R.id.phone_number)).getText().toString());
        return pad;
    }

    private static void press(View root, int... keys) {
        for (int key : keys) {
            root.findViewById(key).performClick();
            // Idling after every click runs the work each click posted before the next key is
            // pressed, which keeps the digits in order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper for this long of its clock (animations, chronometer ticks, layout). */
    private static void settle(Duration duration) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The clock advances in 16 ms frames rather than one jump, so each frame's callbacks run
        // in turn. For one second that is 63 steps, from 0 to 992 ms, 1008 ms in all.
        for (long ms = 0; ms < duration.toMillis(); ms += 16) main.idleFor(Duration.ofMillis(16));
    }

    /** The states the participants page shows, row by row, with the page laid out. */
    private static List<String> participantStates(AudioCallActivity call) {
        View pager = call.findViewById(R.id.pager);
        // The pager is measured and laid out again at its own size with EXACTLY specs, so its
        // participant rows are bound before they are looked up.
        pager.measure(View.MeasureSpec.makeMeasureSpec(pager.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pager.getHeight(), View.MeasureSpec.EXACTLY));
        pager.layout(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom());
        RecyclerView list = call.getAudioTransactionFragment().getAudioParticipantsFragment().getView()
                .findViewById(R.id.participantsRecycler);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A row that is not laid out adds null, so the list stays as long as the adapter and
            // only equals [Connected] once the row is bound and shows that state.
            states.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.item_call_participant_desc)).getText().toString());
        }
        return states;
    }

    /**
     * A null engine counts as not connected, so this can be polled both before the engine exists
     * and after it is gone.
     */
    private static boolean connected(SipRTCEngine engine) {
        return engine != null && engine.getPeerConnectionClient().getPeerConnection().iceConnectionState()
                == PeerConnection.IceConnectionState.CONNECTED;
    }

    private static Intent nextStarted() throws InterruptedException {
        // The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // removes each intent as it returns it.
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(SUMApplication.app()).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    @Test
    public void sipDataHandsEveryPieceToItsSubscriber() throws Exception {
        SipData data = new SipData("+4930123456");
        TestSubscriber<JSONObject> subscriber = new TestSubscriber<>();
        // SipData serves as the Observable's OnSubscribe. Observing on a new thread delivers
        // values off the test thread, hence the timed await.
        Observable.create(data).observeOn(Schedulers.newThread()).subscribe(subscriber);
        data.putOfferAnswer(new SessionDescription(SessionDescription.Type.OFFER, GroupCallTest.SDP));
        for (String type : new String[]{"host", "srflx", "relay"}) {
            data.addCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ " + type));
        }
        subscriber.awaitTerminalEvent(5, TimeUnit.SECONDS);
        // One offer plus three candidates make four values, after which the stream must complete.
        subscriber.assertValueCount(4);
        subscriber.assertCompleted();
    }

    @Test
    public void incomingSipOfferKeepsOneBundleGroupAndOneMid() throws Exception {
        server.console("sipcall " + login + " +4930555123");
        Activity call = Robolectric.buildActivity(AudioCallActivity.class, nextStarted()).setup().get();
        Wait.until(() -> sip.getSipRTCEngine() != null);
        call.findViewById(R.id.accept_call).performClick();
        Wait.until(() -> sip.getSipRTCEngine().getPeerConnectionClient().getPeerConnection().getRemoteDescription() != null);
        String sdp = sip.getSipRTCEngine().getPeerConnectionClient().getPeerConnection().getRemoteDescription().description;
        // Splitting on a marker found mid-text gives one more piece than occurrences. Length 2
        // therefore means exactly one BUNDLE group line and one mid line.
        assertEquals(sdp, 2, sdp.split("a=group:BUNDLE").length);
        assertEquals(sdp, 2, sdp.split("a=mid:").length);
        server.console("sipbye " + login);
        Wait.until(() -> sip.getSipRTCEngine() == null);
    }

    @Test
    public void audioOfferDuringASipCallIsRefusedAndOpensNoScreen() throws Exception {
        dial().findViewById(R.id.callBtn).performClick();
        Activity call = Robolectric.buildActivity(AudioCallActivity.class, nextStarted()).setup().get();
        Wait.until(() -> connected(sip.getSipRTCEngine()) && call.findViewById(R.id.btn_cancel) != null);
        Account account = SUMApplication.app().getCurrentAccount();
        // The MESSAGES connection must be up before the peer's audio offers can reach this app.
        account.getConnections().resume(AccountConnections.ConnectionType.MESSAGES);
        Wait.until(() -> account.getConnections().getMessagesClient().isConnectedSUM());
        PlainPeer peer = new PlainPeer(server, "p" + login);
        // the flag is the app's, not the account's: another account's call that ends clears it
        SUMApplication.app().setBusy(false);
        // Two offers go out with distinct call IDs, and each must get its own audiocallbye naming
        // that ID. This shows the refusal holds for repeated offers as well as the first.
        for (String callId : new String[]{UUID.randomUUID().toString(), UUID.randomUUID().toString()}) {
            peer.signal(login, null, "audiocalloffer", new JSONObject().put("type", "offer").put("sdp", GroupCallTest.SDP).put("callid", callId));
            Wait.until(() -> peer.last("audiocallbye") != null && peer.last("audiocallbye").optString("message").contains(callId));
        }
        // No activity was asked for and the busy flag is still false, so the offers opened no
        // screen.
        assertNull(shadowOf(SUMApplication.app()).getNextStartedActivity());
        assertTrue(!SUMApplication.app().isBusy());
        call.findViewById(R.id.btn_cancel).performClick();
        Wait.until(() -> sip.getSipRTCEngine() == null);
    }
}
