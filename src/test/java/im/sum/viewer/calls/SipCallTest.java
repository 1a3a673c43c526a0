package im.sum.viewer.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import fm.android.conference.webrtc.AudioCallActivity;

import im.sum.R;
import im.sum.connections.AccountConnections;
import im.sum.connections.SipClient;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

import java.util.Arrays;
import java.util.Map;

import standin.server.StandInServer;
import standin.server.Wait;
import standin.server.actions.SipActions;

@RunWith(RobolectricTestRunner.class)
public class SipCallTest {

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
        account.setSessionID(server.store().create(login).newSession());
        // the app may have met another run's server at its start: wait for this server's key
        Wait.until(() -> {
            account.getConnections().resume(AccountConnections.ConnectionType.AUTH);
            return server.key().publicJson().equals(account.getServerPublicKey().orNull());
        });
        account.getConnections().resume(AccountConnections.ConnectionType.SIP);
        sip = account.getConnections().getSipClient();
        Wait.until(sip::isConnectedSUM);
    }

    @Test
    public void dialPadShowsRateAndCountryOfNumber() throws Exception {
        Activity pad = dial();
        TextView rate = pad.findViewById(R.id.mRate);
        Wait.until(() -> "0.02\u20AC".equals(rate.getText().toString()));
        assertEquals("Germany  ", ((TextView) pad.findViewById(R.id.mCountryName)).getText().toString());
    }

    @Test
    public void dialPadCallIsAnsweredSendsDtmfAndHangsUp() throws Exception {
        dial().findViewById(R.id.callBtn).performClick();
        Activity call = Robolectric.buildActivity(AudioCallActivity.class, nextStarted()).setup().get();
        // the call screen with its keys is laid out a frame after the connection
        Wait.until(() -> connected(sip.getSipRTCEngine()) && call.findViewById(R.id.toggle_dtmf) != null);
        Map<String, Object> data = server.store().account(login).data;
        assertTrue(data.containsKey(SipActions.CALL));

        SipRTCEngine engine = sip.getSipRTCEngine();
        call.findViewById(R.id.toggle_dtmf).performClick();
        View keypad = call.findViewById(R.id.fragment_dial_pad);
        press(keypad, R.id.number_1, R.id.number_2, R.id.number_diez);
        assertEquals(Arrays.asList("1", "2", "#"),
                engine.getPeerConnectionClient().getPeerConnection().getSenders().get(0).dtmf().sentTones());

        call.findViewById(R.id.btn_cancel).performClick();
        Wait.until(() -> !data.containsKey(SipActions.CALL) && sip.getSipRTCEngine() == null);
        assertTrue(call.isFinishing());
    }

    @Test
    public void incomingSipCallIsAcceptedAndEndsOnRemoteBye() throws Exception {
        server.console("sipcall " + login + " +4930555123");
        Intent intent = nextStarted();
        assertEquals("+4930555123", intent.getStringExtra("USER_LOGIN"));
        Activity call = Robolectric.buildActivity(AudioCallActivity.class, intent).setup().get();
        Wait.until(() -> sip.getSipRTCEngine() != null);
        call.findViewById(R.id.accept_call).performClick();
        SipActions.GatewayCall gateway = (SipActions.GatewayCall) server.store().account(login).data.get(SipActions.CALL);
        Wait.until(() -> connected(sip.getSipRTCEngine()) && gateway.connection.getRemoteDescription() != null);

        server.console("sipbye " + login);
        Wait.until(call::isFinishing);
        Wait.until(() -> sip.getSipRTCEngine() == null);
    }

    /** Opens the dial pad and types +4930123456. */
    private Activity dial() throws InterruptedException {
        Activity pad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        press(pad.findViewById(android.R.id.content), R.id.number_4, R.id.number_9, R.id.number_3, R.id.number_0,
                R.id.number_1, R.id.number_2, R.id.number_3, R.id.number_4, R.id.number_5, R.id.number_6);
        assertEquals("+4930123456", ((TextView) pad.findViewById(R.id.phone_number)).getText().toString());
        return pad;
    }

    private static void press(View root, int... keys) {
        for (int key : keys) {
            root.findViewById(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean connected(SipRTCEngine engine) {
        return engine != null && engine.getPeerConnectionClient().getPeerConnection().iceConnectionState()
                == PeerConnection.IceConnectionState.CONNECTED;
    }

    private static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(SUMApplication.app()).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }
}
