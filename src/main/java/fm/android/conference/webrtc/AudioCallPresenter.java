/*
 * Drives one audio call's setup and teardown through one of three back ends: a PeersManager for
 * group calls, a WebRTCEngine for one-to-one calls, or a SipRTCEngine for SIP calls. The
 * constructor builds the group or WebRTC back end at once; initialize then runs this object's run
 * on an executor, which starts outgoing calls or builds the SIP engine. accept and
 * disconnectAndExit may arrive before that work is done, so they set needExecution or needFinish,
 * and checkInitState replays them when the future completes. The remaining methods mute, hold,
 * resume or report a missed call on whichever engine exists.
 */
package fm.android.conference.webrtc;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.MainActivity;
import im.sum.connections.SipClient;
import im.sum.connections.control.messages.MessageQueueResend;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.notifications.Payload;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.webrtcengine.CallListener;
import im.sum.p2p.webrtcengine.GroupCallItem;
import im.sum.p2p.webrtcengine.PeersManager;
import im.sum.p2p.webrtcengine.SipRTCBuilder;
import im.sum.p2p.webrtcengine.SipRTCEngine;
import im.sum.p2p.webrtcengine.WebRTCBuilder;
import im.sum.p2p.webrtcengine.WebRTCEngine;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.util.UUID;

public class AudioCallPresenter implements Runnable {
    public static final String TAG = "AudioCallPresenter";

    private GroupData groupData;
    private Payload payload;

    /**
     * Future of run on the executor; it stays null until initialize is called, and accept and
     * disconnectAndExit act only once it is done.
     */
    private ListenableFuture<?> initFutures;
    private Account account;

    private CallArgument callArgument;
    private PeersManager peersManager;
    private WebRTCEngine webRTCEngine;
    private SipRTCEngine sipRTCEngine;
    private CallListener audioCallListener;

    private String opponent;
    /**
     * needExecution records an accept that came before initialization finished, and needFinish
     * records a disconnect that did; checkInitState acts on both.
     */
    private boolean needExecution;
    private boolean needFinish;


    public AudioCallPresenter(Account account, CallArgument callArgument, CallListener audioCallListener) {
        this.account = account;
        this.callArgument = callArgument;
        this.audioCallListener = audioCallListener;
        this.opponent = callArgument.user;
        this.payload = callArgument.payload;
        this.needFinish = false;

        // groupData stays null for calls without a group; the group call's PeersManager and the
        // group branch of disconnectAndExit read it.
        if (callArgument.hasGroup()) groupData = account.getGroup(callArgument.roomID);

        if (callArgument.hasGroup()) {
            // A group call runs on one direction per member, not on a one-to-one engine.
            peersManager = new PeersManager(account, groupData, ChannelType.AUDIO_CALL, audioCallListener);
        } else if (!callArgument.isSipCall) {
            Log.d(TAG, "Creating webrtc engine here, it is unavailable");
            Log.d("CALL_ERRROR_TEST", "opponent: " + opponent);
            webRTCEngine = WebRTCBuilder.newBuilder()
                    .callitem(callArgument.getCallItem())
                    .account(account)
                    .opponent(opponent)
                    .type(ChannelType.AUDIO_CALL)
                    .callListener(audioCallListener)
                    .build();
            Log.d(TAG, "Webrtcengine created: " + webRTCEngine);
            account.getP2PController().setWebRTCEngine(webRTCEngine);
            Log.d(TAG, "payload: " + payload);
            Log.d(TAG, "callitem: " + callArgument.getCallItem());
            Log.d(TAG, "callarg: " + callArgument);
            Log.d(TAG, "isFast: " + callArgument.getCallItem().isFast());
            Log.d(TAG, "isPushed: " + callArgument.getCallItem().isPushed());
            Log.d(TAG, "isIncoming: " + callArgument.getCallItem().isIncoming());
            webRTCEngine.setCallItem(callArgument.getCallItem());
            String callIdText = null;
            if (payload != null) {
                callIdText = payload.getCallId();
            }
            // With no payload, or no call id in it, the engine's call id is null; a present id
            // must be a UUID string, or UUID.fromString throws IllegalArgumentException out of the
            // constructor.
            if(callIdText != null) {
                webRTCEngine.setCallid(UUID.fromString(callIdText));
            } else {
                webRTCEngine.setCallid(null);
            }
            if(callIdText == null) {
                Log.d(TAG, "Call id is null");
            } else {
                Log.d(TAG, "CallID: " + callIdText);
            }
            // A pushed call is registered as the controller's current call item and sends a
            // respawn signal; any other call posts its offer and then its candidates for this call
            // id.
            if(callArgument.getCallItem().isPushed()) {
                Log.d(TAG, "pushed call, respawning here");
                account.getP2PController().setCurrentCallItem(callArgument.getCallItem());
                webRTCEngine.sendRespawnSignal();
            } else {
                Log.d(TAG, "non-pushed call, post-construction routine");
                webRTCEngine.postConstructionOffer();
                webRTCEngine.postConstructionCandidates(callIdText);
            }
        }
    }

    void disconnectAndExit(final boolean isLocalDispose, final String callTime) {
        // This runs even when the disconnect is deferred, so MainActivity is the current activity
        // from the first call on.
        SUMApplication.app().setCurrentActivity(MainActivity.class);
        // initialization still running: the pending finish is handled in checkInitState
        if (initFutures == null || !initFutures.isDone()) {
            // A null future, before initialize, also defers; the flag is replayed only by
            // checkInitState once the future completes.
            needFinish = true;
            return;
        }
        // Disposal runs on AsyncTask's shared pool, off the calling thread; the branches are
        // checked in order: SIP first, then one-to-one, then group.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (callArgument.isSipCall) {
                    if (sipRTCEngine != null) {
                        sipRTCEngine.dispose(isLocalDispose);
                    }
                    account.getConnections().getSipClient().unbind();
                } else if (!callArgument.hasGroup()) {
                    if (webRTCEngine != null) {
                        webRTCEngine.dispose(isLocalDispose);
                        // After disposal the one-to-one call is removed from the controller by the
                        // engine's opponent.
                        account.getP2PController().removeCall(webRTCEngine.getOpponent());
                    }
                } else if (peersManager != null) {
                    GroupCallItem callItem = peersManager.getCallItem();
                    // callTime is null when the finish was replayed by checkInitState.
                    if (callItem != null) callItem.setCallTime(callTime);
                    account.getGroupP2PController()
                            .removeCall(groupData.getRoomID());
                    if (peersManager != null) {
                        peersManager.dispose(isLocalDispose);
                    }
                }

            }
        });
    }

    private void initializeSipCall() {
        Log.d(TAG, "initializeSipCall");
        sipRTCEngine = SipRTCBuilder.newBuilder()
                .account(account)
                .opponent(callArgument.user)
                .type(ChannelType.AUDIO_CALL)
                .callListener(audioCallListener)
                .build();
        SipClient sipClient = account.getConnections().getSipClient();
        // The engine is bound before the client is initialized. Only the side that placed the call
        // (isMyCall) initializes here; the other side waits for accept, which initializes the
        // client for pushed or incoming calls.
        sipClient.bind(sipRTCEngine);
        if (callArgument.isMyCall) {
            Log.d(TAG, "isMyCall");
            sipClient.initialize();
        } else {
            Log.d(TAG, "skipping init sip client");
        }
        // This runs inside run on the executor thread, so initFutures is not done yet: an accept
        // here only sets needExecution again and a finish only sets needFinish, and the completion
        // listener replays both.
        checkInitState();
    }

    /**
     * Synchronized with accept, because it is called both from the executor thread in run and from
     * the main thread through the completion listener.
     */
    private synchronized void checkInitState() {
        Log.d(TAG, "state: Webrtc[" + (webRTCEngine != null) + "], Peersmanager[" + (peersManager != null) + "]" + " needExecution[" + needExecution + "] needFinish[" + needFinish + "]");
        // initFutures can still be null here if the executor starts run before submit has returned
        // and the field has been assigned; accept would fail on it.
        if (needExecution && initFutures != null) accept();
        if (needFinish) {
            disconnectAndExit(true, null);
        }
    }

    public synchronized void accept() {
        Log.d(TAG, "accept: needExecution=[" + needExecution + "], initFutures=[" + initFutures.isDone() + "]");
        Log.d(TAG, "accept: payload=[" + payload + "]");
        Log.d(TAG, "?SIP: " + callArgument.isSipCall);
        // Before initialization is done the accept is only recorded, and checkInitState calls
        // accept again later.
        if (initFutures.isDone()) {
            needExecution = false;

            Log.d(TAG, "accept: " + peersManager + " " + payload);
            // A pushed SIP call is answered only by initializing the SIP client; none of the later
            // branches run for it.
            if (sipRTCEngine != null && payload != null && payload.isPushCall()) {
                Log.d(TAG, "SIP Accepting CALL");
                account.getConnections().getSipClient().initialize();
                return;
            }
            // A group call is started through the group controller only when accepted, not in run.
            if (peersManager != null) {
                account.getGroupP2PController()
                        .initiateCall(Preconditions.checkNotNull(peersManager, "Reason: " + payload));
            }
            if (!callArgument.isSipCall) {
                if (webRTCEngine != null && payload != null && payload.isPushCall()) {
                    Log.d(TAG, "accept (not pushed): " + webRTCEngine + " " + payload);
                }

                Log.d(TAG, "Incoming: " + callArgument.getCallItem().isIncoming());
                Log.d(TAG, "Pushed: " + callArgument.getCallItem().isPushed());

                // An incoming one-to-one call is answered by pickUpHeadset; outgoing calls were
                // already started in run.
                if (callArgument.getCallItem().isIncoming()) {
                    if (webRTCEngine != null) {
                        Log.d(TAG, "pickup headset");
                        webRTCEngine.pickUpHeadset();
                    }
                }
            } else {
                Log.d(TAG, "Sip pattern");
                // A SIP call that reaches here without a push initializes the client only when it
                // is incoming.
                if (callArgument.getCallItem().isIncoming()) {
                    Log.d(TAG, "Incoming");
                    account.getConnections().getSipClient().initialize();
                }
            }
        }
        else {
            needExecution = true;
        }
    }

    public void initialize() {
        // The future is stored before the listener is added, so when checkInitState runs from the
        // listener, initFutures is set and done.
        initFutures = MessageQueueResend.ServiceHolder.SCHEDULED_EXECUTOR_SERVICE()
                .submit(this);
        // Once setup is done, an accept or finish recorded meanwhile runs on the main thread.
        initFutures.addListener(this::checkInitState, new Handler(Looper.getMainLooper())::post);
    }

    @Override
    public void run() {
        Log.d(TAG, "initRunnable " + callArgument);

        if (callArgument.isSipCall) {
            initializeSipCall();
            return;
        }
        // Outgoing calls are started here, off the main thread, while incoming ones wait for
        // accept.
        if (!callArgument.isSipCall && !callArgument.getCallItem().isIncoming()) {
            Log.d(TAG, "outgoing, initiating call here");
            account.getP2PController().initiateCall(webRTCEngine);
        }
        // As in initializeSipCall, the future is not done yet, so accept and finish stay deferred
        // until the listener's call.
        checkInitState();
    }

    /**
     * onPhoneCallStart turns audio off on the peer connection of each engine that exists, and
     * onPhoneCallFinish turns it back on; neither touches the group PeersManager.
     */
    public void onPhoneCallStart() {
        if (webRTCEngine != null) {
            webRTCEngine.getPeerConnectionClient().setAudioEnabled(false);
        }

        if (sipRTCEngine != null) {
            sipRTCEngine.getPeerConnectionClient().setAudioEnabled(false);
        }
    }

    public void onPhoneCallFinish() {
        if (webRTCEngine != null) {
            webRTCEngine.getPeerConnectionClient().setAudioEnabled(true);
        }

        if (sipRTCEngine != null) {
            sipRTCEngine.getPeerConnectionClient().setAudioEnabled(true);
        }
    }


    /**
     * Hold and resume are sent only for one-to-one WebRTC calls and do nothing for group or SIP
     * calls.
     */
    public void sendHoldCallMessage() {
        if (webRTCEngine != null) {
            webRTCEngine.sendHoldCallMessage();
        }
    }


    public void sendResumeCallMessage() {
        if (webRTCEngine != null) {
            webRTCEngine.sendResumeCallMessage();
        }
    }

    public void missCall() {
        if (this.webRTCEngine != null) {
            // Only the side that started a one-to-one WebRTC call reports it as missed.
            if (this.webRTCEngine.isInitiator()) {
                try {
                    // The MISSED signal carries the call id to the opponent; any exception from
                    // building or sending the request, such as one for a call id that was never
                    // set, is logged and dropped.
                    SendDataRequest request = SendDataRequest.genericSignal_withCallID(
                            webRTCEngine.getOpponent(),
                            webRTCEngine.getChannelType().MISSED, webRTCEngine.getCallid().toString());
                    request.setCallBack(new AbstractInvoker() {
                        @Override
                        public void onSuccess(AbstractJMessage response) {
                            Log.d("MissedCall", "onSuccess: " + response);
                        }
                    });
                    Log.d(TAG, "MissedCall " + request.toString());
                    request.execute(account.getConnections().getMessagesClient());
                } catch (Exception e) {
                    Log.e(TAG, "ERROR JSON PARSING", e);
                }
            }
        }
    }

    /**
     * Sets the deferred-accept flag directly, and it takes effect the next time checkInitState
     * runs with initFutures set.
     */
    public void setExecution(boolean needExecution) {
        this.needExecution = needExecution;
    }
}
