/*
 * Runs one-to-one audio calls end to end under Robolectric between the app's current account and a
 * Peer client, both logged in on a fresh StandInServer. Each test opens AudioCallActivity or
 * MainActivity and then trades call signals with the peer. The peer keeps every message the
 * request executor does not claim in its inbox, so tests wait on a signal type such as
 * audiocalloffer or audiocallbye and compare its callid. On outgoing calls the peer answers
 * through its own org.webrtc peer connection; incoming calls start with Peer.call. Call timeouts
 * are reached by idling the main looper's clock, and awaitCallTeardown drains the AsyncTask pool
 * and the looper before the next test starts.
 */
package fm.android.conference.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.codebutler.android_websockets.WebSocketClient;
import com.safeum.android.R;

import im.sum.apihandler.RequestsExecutor;
import im.sum.chat.MainActivity;
import im.sum.chat.Utils;
import im.sum.connections.AccountConnections;
import im.sum.connections.BaseClient;
import im.sum.connections.control.ALTLoginChain;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.auth.ALTLoginResponse;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.notifications.Payload;
import im.sum.notifications.PushType;
import im.sum.p2p.CallItem;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.Signal;
import im.sum.store.Account;
import im.sum.store.SUMApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import standin.server.ServerAccount;
import standin.server.StandInServer;
import standin.server.Wait;

/**
 * One-to-one audio calls of the app's account with a peer that is the test's own client of the
 * stand-in messages server (its media side is a plain org.webrtc peer connection).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCallTest {

    private StandInServer server;
    private Account me;
    private Peer peer;

    /**
     * Each test gets a new server and new login names, with a nanoTime suffix so names never
     * repeat between tests. Both sides must have finished logging in before the test body sends or
     * awaits any signal.
     */
    @Before
    public void logIn() throws Exception {
        server = StandInServer.startForTests();
        AudioStreamManager.instance = null; // made again on this test's application
        me = SUMApplication.app().getCurrentAccount();
        // At its start the app may have met another test run's server on the port: use this one's key.
        me.setServerPublicKey(server.key().publicJson());
        // This only sets the login and a fresh session on the account; the connection is opened by
        // the resume on the next line.
        login(me, "callsA" + System.nanoTime());
        me.getConnections().resume(AccountConnections.ConnectionType.MESSAGES);
        peer = new Peer("callsB" + System.nanoTime());
        Wait.until(() -> me.getConnections().getMessagesClient().isConnectedSUM() && peer.isConnectedSUM());
    }

    /**
     * The app ends a call on the AsyncTask pool after its bye has gone (and once more from the call
     * screen it tells): that must be over before the next test's application, or it lands there.
     */
    @After
    public void awaitCallTeardown() throws Exception {
        // The cast holds because the platform builds the AsyncTask pool as a ThreadPoolExecutor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three checks are needed. A task running on the pool can post to the main looper, and
        // the looper can queue more pool work, so an idle looper alone or an empty pool alone is
        // not enough.
        Wait.until(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void outgoingCallConnectsAndLocalHangUpReachesPeer() throws Exception {
        AudioCallActivity activity = Robolectric.buildActivity(AudioCallActivity.class,
                AudioCallActivity.getOutIntent(peer.login, MainActivity.class)).setup().get();
        // The peer sees the app's offer only through its inbox. It answers with its own SDP and
        // then its gathered ICE candidates.
        JSONObject offer = peer.await("audiocalloffer");
        peer.answer(offer);
        // The transaction fragment replaces the outgoing screen, and audiocallstart is the app's
        // signal that the call connected.
        Wait.until(() -> activity.getAudioTransactionFragment() != null && peer.has("audiocallstart"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chronometer).getVisibility());
        assertEquals("Calling to", text(activity, R.id.tv_calling_to));
        // the page was made after the call had connected
        assertEquals(List.of("Connected"), GroupCallTest.statuses(activity));

        // Both toggles go through AudioStreamManager's AudioManager, whose shadow keeps the mute
        // and speaker flags that are read back below.
        activity.findViewById(R.id.toggle_mic).performClick();
        activity.findViewById(R.id.toggle_spk).performClick();
        AudioManager audio = AudioStreamManager.getInstance().getAudioManager();
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());

        // An off-hook phone state, as when a cellular call takes the line, makes the app put this
        // call on hold and send audiocallpause under the same call id.
        SUMApplication.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertEquals(offer.getString("callid"), peer.await("audiocallpause").getString("callid"));

        // Hanging up sends audiocallbye and finishes the screen. The new login has no earlier
        // calls, so the history's item 0 can only be this call.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertEquals(offer.getString("callid"), peer.await("audiocallbye").getString("callid"));
        assertTrue(activity.isFinishing());
        assertEquals(peer.login, ((CallItem) me.getCallsController().getCallItems().get(0)).getOpponent());
    }

    @Test
    public void unansweredOutgoingCallSendsMissedAfterOneMinute() throws Exception {
        AudioCallActivity activity = Robolectric.buildActivity(AudioCallActivity.class,
                AudioCallActivity.getOutIntent(peer.login, MainActivity.class)).setup().get();
        // The offer is left unanswered, so only the app's own timer can end this call.
        String callId = peer.await("audiocalloffer").getString("callid");
        assertTrue(texts(activity.findViewById(R.id.fragment)).contains("Calling to"));
        // Idling moves the looper's clock 61 seconds in one step, which fires any timer posted for
        // one minute without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(callId, peer.await("audiocallmissed").getString("callid"));
        assertTrue(activity.isFinishing());
    }

    /**
     * A respawn signal from the peer that carries the call's id makes the app send its offer
     * again, so the peer ends up holding two offers.
     */
    @Test
    public void respawnFromPeerResendsTheOffer() throws Exception {
        Robolectric.buildActivity(AudioCallActivity.class, AudioCallActivity.getOutIntent(peer.login, MainActivity.class)).setup();
        String callId = peer.await("audiocalloffer").getString("callid");
        SendData data = new SendData();
        data.setType(ChannelType.AUDIO_CALL.RESPAWN);
        data.setMy(new JSONObject().put("callid", callId));
        // The request is sent over the peer's socket to the app's login, so the app receives it as
        // a signal from the peer.
        SendDataRequest.genericSignal(me.getLogin(), data).execute(peer);
        Wait.until(() -> peer.count("audiocalloffer") == 2);
    }

    /**
     * A push can open the screen before any offer has arrived. The app then asks the caller for a
     * respawn, and the peer replies with an offer under the pushed call id, so accepting answers
     * that same id.
     */
    @Test
    public void pushedIncomingCallAsksForRespawnAndAnswers() throws Exception {
        String callId = java.util.UUID.randomUUID().toString();
        Payload payload = new Payload.Builder().setSender(peer.login).setReciever(me.getLogin())
                .setCallId(callId).setType(PushType.AUDIOCALL).build();
        AudioCallActivity activity = Robolectric.buildActivity(AudioCallActivity.class,
                AudioCallActivity.getInPushedIntent(payload, MainActivity.class, false)).setup().get();
        Wait.until(() -> peer.has("audiocallrespawn"));
        peer.call(me.getLogin(), callId);
        activity.findViewById(R.id.accept_call).performClick();
        assertEquals(callId, peer.await("audiocallanswer").getString("callid"));
    }

    @Test
    public void acceptedIncomingCallEndsOnRemoteBye() throws Exception {
        // The offer and its candidates go out first; the app reacts by starting the incoming
        // screen, which incomingScreen picks up.
        String callId = peer.call(me.getLogin());
        AudioCallActivity activity = incomingScreen();
        activity.findViewById(R.id.accept_call).performClick();
        peer.await("audiocallanswer");
        Wait.until(() -> peer.has("audiocallstart"));
        assertNotNull(activity.getAudioTransactionFragment());
        assertEquals("Call from", text(activity, R.id.tv_calling_to));
        // The status row is waited for, because the participants page can show the call before it
        // has connected.
        Wait.until(() -> GroupCallTest.statuses(activity).equals(List.of("Connected")));

        // A bye with the current call id from the peer ends the call and finishes the screen.
        SendDataRequest.genericSignal_withCallID(me.getLogin(), "audiocallbye", callId).execute(peer);
        Wait.until(activity::isFinishing);
    }

    @Test
    public void declinedIncomingCallSendsBye() throws Exception {
        String callId = peer.call(me.getLogin());
        AudioCallActivity activity = incomingScreen();
        activity.findViewById(R.id.decline_call).performClick();
        assertEquals(callId, peer.await("audiocallbye").getString("callid"));
        assertTrue(activity.isFinishing());
    }

    /**
     * An incoming call that is never accepted must still be open at 59 seconds and closed by 61.
     * That places the app's timeout within those two seconds of one minute.
     */
    @Test
    public void unansweredIncomingCallIsMissedAfterOneMinute() throws Exception {
        peer.call(me.getLogin());
        ActivityController<AudioCallActivity> controller = Robolectric.buildActivity(AudioCallActivity.class, startedIntent());
        AudioCallActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(!activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        // Destroying the screen and idling afterwards lets work posted during teardown run before
        // the history is read.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        CallItem item = (CallItem) me.getCallsController().getCallItems().get(0);
        assertEquals(CallItem.CallState.INCOME_MISSED, item.getState());
        // The missed call counts once toward the calls the account has to inform about.
        assertEquals(1, me.getCallsController().getInformCount());
    }

    @Test
    public void callsTabListsVoiceMailAndCallsAndRefreshAsksAgain() throws Exception {
        // The server's console adds a voicemail for the account; its 75 shows in the row as 1:15,
        // that is 75 seconds as minutes and seconds.
        server.console("voicemail " + me.getLogin() + " +15550001 75");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The calls page stays hidden until the activity gets an intent with SET_TAB 2.
        assertEquals(View.GONE, main.findViewById(R.id.main_calls).getVisibility());
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("SET_TAB", 2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_calls).getVisibility());
        RecyclerView list = main.findViewById(R.id.calls_list);
        // The history arrives from the server asynchronously, so the row count is waited for.
        Wait.until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Calls (1)", ((TextView) main.findViewById(R.id.main_tab_calls)).getText().toString());
        assertRow(list, 0, "+15550001", R.drawable.ic_action_phone_missed, "voice mail 1:15");

        // An outgoing call adds a second row. It is listed first, with the outgoing icon and
        // nothing after its time.
        Robolectric.buildActivity(AudioCallActivity.class, AudioCallActivity.getOutIntent(peer.login, MainActivity.class)).setup();
        peer.await("audiocalloffer");
        Wait.until(() -> list.getAdapter().getItemCount() == 2);
        assertRow(list, 0, peer.login, R.drawable.ic_action_phone_outgoing, "");

        // The second voicemail reaches the app only if the refresh button asks the server again;
        // the inform count then goes from 1 to 2.
        server.console("voicemail " + me.getLogin() + " +15550002 5");
        main.findViewById(R.id.calls_refresh).performClick();
        Wait.until(() -> me.getCallsController().getInformCount() == 2);
        controller.pause();
    }

    /** The calls page's row at that position: opponent, kind's icon and the text after its time. */
    private static void assertRow(RecyclerView list, int position, String opponent, int icon, String suffix) {
        // A fresh holder of view type 0 is bound at the position instead of reading the list's own
        // rows. This works without layout, but it relies on every row using type 0.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        assertEquals(opponent, ((TextView) holder.itemView.findViewById(R.id.call_opponent)).getText().toString());
        // The drawable's shadow remembers the resource it was inflated from, so the icon is
        // compared by resource id.
        assertEquals(icon, shadowOf(((ImageView) holder.itemView.findViewById(R.id.call_state)).getDrawable()).getCreatedFromResId());
        assertTrue(((TextView) holder.itemView.findViewById(R.id.call_when)).getText().toString().endsWith(suffix));
    }

    /** The texts of the TextViews in a view tree. */
    private static List<String> texts(View view) {
        // Walks the tree depth first, so a parent's text comes before its children's texts.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    private static String text(AudioCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AudioCallActivity incomingScreen() throws Exception {
        // The intent is the one the app started for the peer's offer. An incoming call must open
        // on the incoming fragment.
        AudioCallActivity activity = Robolectric.buildActivity(AudioCallActivity.class, startedIntent()).setup().get();
        assertNotNull(activity.getIncomingCallFragment());
        return activity;
    }

    /** The call screen the app opened for the peer's offer. */
    private static Intent startedIntent() throws Exception {
        // The array lets the lambda store the intent. getNextStartedActivity removes the intent it
        // returns, so polling until it is non-null takes exactly one started activity.
        Intent[] started = new Intent[1];
        Wait.until(() -> (started[0] = shadowOf(SUMApplication.app()).getNextStartedActivity()) != null);
        assertEquals(AudioCallActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private void login(Account account, String login) {
        // The server store creates the account; the client side only receives the login and a new
        // session and is not connected here.
        ServerAccount serverAccount = server.store().create(login);
        account.setLogin(login);
        account.setSessionID(serverAccount.newSession());
    }

    /** The other party: logged in on the messages server, keeps what it receives. */
    private class Peer extends BaseClient implements ALTLoginChain.ALtLoginListener {
        final String login;
        /**
         * Both lists are written on socket and WebRTC callback threads while the test thread reads
         * them, hence copy-on-write lists.
         */
        final List<JSONObject> inbox = new CopyOnWriteArrayList<>();
        final List<IceCandidate> candidates = new CopyOnWriteArrayList<>();
        final PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
        PeerConnection connection;
        String callId;

        Peer(String login) {
            this.login = login;
            account = new Account(SUMApplication.app().getNode());
            AudioCallTest.this.login(account, login);
            webSocketConnection = new WebSocketClient("Peer", new AbstractListener() {
                @Override
                protected void handleResponse(String response) {
                    // Replies to requests the peer sent are consumed by the request executor;
                    // everything else is an incoming signal and is kept.
                    if (!RequestsExecutor.getInstance().handleResponse(response)) {
                        inbox.add(JSONUtiles.asJson(response));
                    }
                }

                @Override
                public void onConnect() {
                    // After the socket opens, the peer logs in with its existing session key.
                    // onSuccess then marks it connected and sends whatever was queued before.
                    super.onConnect();
                    ALTLoginChain.newALTLoginChain().account(account).client(Peer.this)
                            .nodeUrl(account.getCurrentNode()).clientName("Peer")
                            .mode(ALTLoginChain.Mode.EXIST_SESSION_KEY).listener(Peer.this)
                            .needKeyThrowClient().build().execute();
                }
            }, extraHeaders, this);
            setServerAddress(account.getCurrentNode());
            connect();
        }

        @Override
        public void setServerAddress(String address) {
            serverAddress = address;
            // The messages server's socket is reached at port 8080, path Chats, of the node's
            // address.
            uri = Utils.toWssURI(address, "8080/Chats");
        }

        @Override
        public void onSuccess(ALTLoginResponse response) {
            isConnectedSUM = true;
            sendMessageQueue();
        }

        @Override
        public void onFail(ALTLoginChain.Reason reason) {
        }

        boolean has(String type) {
            return count(type) > 0;
        }

        int count(String type) {
            int n = 0;
            // optString gives an empty string for a message without a type, so such messages never
            // match.
            for (JSONObject message : inbox) if (type.equals(message.optString("type"))) n++;
            return n;
        }

        /** The signal's text, once a signal of this type has come. */
        JSONObject await(String type) throws Exception {
            Wait.until(() -> has(type));
            for (JSONObject message : inbox) {
                // Returns the first matching signal in arrival order. Its message field holds the
                // signal body as escaped JSON, which is unescaped here.
                if (type.equals(message.optString("type"))) return JSONUtiles.unescapeJSON(message.getString("message"));
            }
            // Unreachable once the wait has passed, because nothing is ever removed from the
            // inbox.
            throw new AssertionError();
        }

        /** Calls the login: an offer and its candidates, under a new call id. */
        String call(String to) throws Exception {
            return call(to, java.util.UUID.randomUUID().toString());
        }

        /**
         * The steps go in order: a new connection, an offer created and set as local, the offer
         * signal, then the candidates, which are gathered only after the local description is set.
         */
        String call(String to, String callId) throws Exception {
            this.callId = callId;
            connect(to);
            SessionDescription offer = create(true);
            Signal.newOfferAnswer().callid(callId).sessionDescription(offer).users(to).type(ChannelType.AUDIO_CALL).build().execute(this);
            sendCandidates(to);
            return callId;
        }

        void answer(JSONObject offer) throws Exception {
            callId = offer.getString("callid");
            String to = me.getLogin();
            connect(to);
            // The app's offer must be set as the remote description before createAnswer can
            // produce an answer.
            apply(new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")), false);
            SessionDescription answer = create(false);
            Signal.newOfferAnswer().callid(callId).sessionDescription(answer).users(to).type(ChannelType.AUDIO_CALL).build().execute(this);
            sendCandidates(to);
        }

        private void connect(String to) {
            // With no ICE servers, only host candidates are gathered. The observer only collects
            // them for sendCandidates.
            connection = factory.createPeerConnection(new ArrayList<>(), new MediaConstraints(), new PeerConnection.Observer() {
                public void onSignalingChange(PeerConnection.SignalingState state) {
                }

                public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                }

                public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
                }

                public void onIceCandidate(IceCandidate candidate) {
                    candidates.add(candidate);
                }
            });
            // The local stream has no tracks; it gives the connection a stream to describe in its
            // SDP.
            connection.addStream(factory.createLocalMediaStream("peer"));
        }

        /**
         * Creation completes on a WebRTC callback, so the result is waited for and then set as the
         * local description, which starts candidate gathering.
         */
        private SessionDescription create(boolean offer) throws Exception {
            SessionDescription[] made = new SessionDescription[1];
            SdpObserver observer = new Observer() {
                @Override
                public void onCreateSuccess(SessionDescription sdp) {
                    made[0] = sdp;
                }
            };
            MediaConstraints constraints = new MediaConstraints();
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            if (offer) connection.createOffer(observer, constraints);
            else connection.createAnswer(observer, constraints);
            Wait.until(() -> made[0] != null);
            apply(made[0], true);
            return made[0];
        }

        private void apply(SessionDescription sdp, boolean local) throws Exception {
            // Single-element array so the anonymous observer can report success to the waiting
            // lambda.
            boolean[] set = {false};
            Observer observer = new Observer() {
                @Override
                public void onSetSuccess() {
                    set[0] = true;
                }
            };
            if (local) connection.setLocalDescription(observer, sdp);
            else connection.setRemoteDescription(observer, sdp);
            Wait.until(() -> set[0]);
        }

        private void sendCandidates(String to) throws Exception {
            // At least one candidate must exist before sending. Iterating a copy-on-write list
            // walks a snapshot, so candidates gathered during the loop are not sent.
            Wait.until(() -> !candidates.isEmpty());
            for (IceCandidate candidate : candidates) {
                Signal.newCandidate().callid(callId).iceCandidate(candidate).users(to)
                        .type(ChannelType.AUDIO_CALL.CANDIDATE).build().execute(this);
            }
        }
    }

    /**
     * No-op adapter, so each anonymous observer above overrides only the one callback it needs.
     */
    private abstract static class Observer implements SdpObserver {
        public void onCreateSuccess(SessionDescription sdp) {
        }

        public void onSetSuccess() {
        }

        public void onCreateFailure(String error) {
        }

        public void onSetFailure(String error) {
        }
    }

    @Test
    public void ringingToneIsReleasedOnceTheCallConnects() throws Exception {
        // Without media info the shadow player cannot prepare a source; giving every source info
        // lets the ringing tone play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the tone can play
        AudioCallActivity activity = Robolectric.buildActivity(AudioCallActivity.class,
                AudioCallActivity.getOutIntent(peer.login, MainActivity.class)).setup().get();
        // The outgoing fragment's player is read from its mp field before the call connects, so
        // the same player can be checked afterwards.
        MediaPlayer tone = ReflectionHelpers.getField(
                activity.getFragmentManager().findFragmentByTag(OutgoingCallFragment.TAG), "mp");
        peer.answer(peer.await("audiocalloffer"));
        Wait.until(() -> activity.getAudioTransactionFragment() != null);
        // END is the shadow's state after release, so the tone was freed rather than merely
        // stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
    }

    @Test
    public void callsHistoryWithNoReplyIsAskedForAgain() throws Exception {
        BaseClient messages = me.getConnections().getMessagesClient();
        // With the messages connection closed, the history request sent when the tab opens gets no
        // reply.
        messages.disconnect();
        Wait.until(() -> !messages.isConnectedSUM());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("SET_TAB", 2));
        // the history request waits for the closed connection past its waiting time
        Thread.sleep(AbstractJMessage.DEFAULT_WAITING_TIME + 1000);
        me.getConnections().resume(AccountConnections.ConnectionType.MESSAGES);
        Wait.until(messages::isConnectedSUM);
        // Pausing and resuming the activity asks for the history again on the restored connection.
        // The new account has no calls, so the empty view shows.
        controller.pause().resume();
        Wait.until(() -> main.findViewById(R.id.calls_empty).getVisibility() == View.VISIBLE);
        controller.pause();
    }

    @Test
    public void byeOfAnotherCallKeepsTheCallAndTheNextOfferIsRefused() throws Exception {
        AudioCallActivity activity = Robolectric.buildActivity(AudioCallActivity.class,
                AudioCallActivity.getOutIntent(peer.login, MainActivity.class)).setup().get();
        peer.answer(peer.await("audiocalloffer"));
        Wait.until(() -> peer.has("audiocallstart"));
        // A bye whose call id matches no call must leave the running call alone.
        SendDataRequest.genericSignal_withCallID(me.getLogin(), "audiocallbye", java.util.UUID.randomUUID().toString()).execute(peer);
        // A second offer during the call is refused: the peer gets a bye under the second call's
        // id, while the app stays busy and the screen stays open.
        String second = peer.call(me.getLogin());
        assertEquals(second, peer.await("audiocallbye").getString("callid"));
        assertTrue(SUMApplication.app().isBusy());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void candidateWithoutCallIdIsSkippedDuringACall() throws Exception {
        Robolectric.buildActivity(AudioCallActivity.class, AudioCallActivity.getOutIntent(peer.login, MainActivity.class)).setup();
        peer.await("audiocalloffer");
        // The candidate carries no callid. Passing it straight to the P2P controller during an
        // outgoing call must return without throwing; the test has no other check.
        MessageData data = MessageData.valueOf(new JSONObject().put("sender", peer.login).put("receiver", me.getLogin())
                .put("type", "audiocallcandidate").put("message", GroupCallTest.candidate().toString()).toString());
        me.getP2PController().receiveCallCandidate(data.getMessage(), data);
    }

    @Test
    public void holdToneEndsOnResumeAfterTwoHolds() throws Exception {
        List<MediaPlayer> holdTones = new CopyOnWriteArrayList<>();
        // Only the hold tone's raw resource is given media info, so only that player can be
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + SUMApplication.app().getPackageName()
                + "/" + R.raw.ring_reserve), new ShadowMediaPlayer.MediaInfo());
        // Records every MediaPlayer created from here on, so the hold tones can be picked out
        // afterwards by their source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> holdTones.add(player));
        Robolectric.buildActivity(AudioCallActivity.class, AudioCallActivity.getOutIntent(peer.login, MainActivity.class)).setup();
        String callId = peer.await("audiocalloffer").getString("callid");
        // Two pauses create two hold-tone players; the resume must release both, which the wait
        // checks as exactly two players in END state.
        for (String signal : new String[]{"audiocallpause", "audiocallpause", "audiocallresume"}) {
            SendDataRequest.genericSignal_withCallID(me.getLogin(), signal, callId).execute(peer);
        }
        Wait.until(() -> ringReserve(holdTones).size() == 2 && ringReserve(holdTones).stream()
                .allMatch(player -> shadowOf(player).getState() == ShadowMediaPlayer.State.END));
    }

    /** The players made of the hold tone. */
    private static List<MediaPlayer> ringReserve(List<MediaPlayer> players) {
        List<MediaPlayer> found = new ArrayList<>();
        // A player is kept only if its shadow was set from the hold tone's resource id.
        for (MediaPlayer player : players) if (shadowOf(player).getSourceResId() == R.raw.ring_reserve) found.add(player);
        return found;
    }
}
