/*
 * Runs one peer-to-peer call over WebRTC, using the account's messages client as the signaling
 * channel. The constructor builds the peer connection at once. The calling side then calls link()
 * to create an offer, while the called side feeds remote SDP through receiveOfferAnswer() and
 * answers once a remote offer is applied and pickUpHeadset() has been called. Local descriptions
 * and IPv4 candidates reported through the PeerConnectionEvents callbacks are sent to the opponent
 * as signals tagged with the call id, which is static and so shared by every engine in the
 * process. Candidates that arrived before the engine existed are replayed from the temporary query
 * storage, and dispose() closes the connection and releases the EGL context once.
 */
package im.sum.p2p.webrtcengine;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import fm.android.conference.webrtc.RemoteByeListener;
import fm.android.conference.webrtc.storage.QueryDataElement;
import fm.android.conference.webrtc.storage.QueryEntry;
import fm.android.conference.webrtc.storage.TemporaryAudioQueriesStorage;

import im.sum.apihandler.AbstractInvoker;
import im.sum.chat.R;
import im.sum.chat.Utils;
import im.sum.connections.MessagesClient;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messages.AbstractJMessage;
import im.sum.data_types.api.messagesV2.SendData;
import im.sum.data_types.api.messagesV2.SendDataRequest;
import im.sum.debuger.DebugArg;
import im.sum.debuger.DebugType;
import im.sum.event.EventController;
import im.sum.p2p.CallItem;
import im.sum.p2p.engine.ChannelType;
import im.sum.p2p.engine.P2PState;
import im.sum.store.Account;
import im.sum.store.SUMApplication;
import im.sum.utils.Ipv4validator;
import im.sum.utils.Log;
import im.sum.viewer.SToast;
import im.sum.viewer.calls.CallIncomingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bradarex.apprtc.AppRTCClient;
import org.bradarex.apprtc.PeerConnectionClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * Acts as the event sink of its own PeerConnectionClient, which initPeerConnection creates with
 * this as the listener.
 */
public class WebRTCEngine implements PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = WebRTCEngine.class.getSimpleName();

    private PeerConnectionClient peerConnectionClient = null;
    private CallListener listener;
    /**
     * Filled by UtilsEngine.addIceServer in the constructor before initPeerConnection passes it to
     * the signaling parameters, so those two steps must keep their order.
     */
    private final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private boolean isInitiator;
    private Queue<AbstractJMessage> candidateChain = new ConcurrentLinkedQueue<>();
    private String opponent;
    private CallItem callItem;
    private ChannelType channelType;
    private boolean isReconnecting;
    private boolean isLogEnabled;
    private P2PState state;
    private static String GOOGLE_SERVERADRESS = "stun:stun.l.google.com:19302";
    PeerConnectionFactory.Options options = null;

    /**
     * A one-element array serves as both the lock and the flag, so concurrent or repeated dispose
     * calls release eglBase only once.
     */
    private final Boolean[] quit = {false};
    /**
     * Holds the last local offer for respawnSignal. It is set only in the OFFER branch of
     * onLocalDescription, so an engine that only answers never resends anything.
     */
    private SessionDescription temporarySessionDescription;
    /**
     * Every IPv4 candidate sent to the opponent is also kept here, so respawnSignal can send the
     * whole set again.
     */
    private Vector<IceCandidate> temporaryIceCandidateSet;
    private SessionDescription temporaryIncomingOffer;
    private SessionDescription temporaryOutgoingAnswer;
    private boolean isOfferAnswer;
    private String label = String.valueOf(System.currentTimeMillis());

    private Account account;

    private MessagesClient messagesClient;

    //call identifier - generatedded at first offer creation stage, transfered in all further presentable messages in api
    private static UUID callid;

    /**
     * These flags let each SDP step run at most once: applying the remote offer, applying the
     * remote answer (or scheduling the answer on the called side), and creating the local offer or
     * answer.
     */
    private boolean offerDescriptionIsSet;
    private boolean answerDescriptionIsSet;
    private boolean offerIsCreated;
    private boolean answerIsCreated;

    /**
     * Each engine has its own EGL context. dispose() releases it, guarded by quit.
     */
    final EglBase eglBase = EglBase.create();

    /**
     * isPickedUp and haveRemoteOffer together decide when the answer is created: whichever of
     * pickUpHeadset or the HAVE_REMOTE_OFFER signaling change happens second triggers
     * createAnswer.
     */
    private boolean isPickedUp;

    /**
     * Used only as a running number in the candidate log; a new remote offer on the called side
     * resets it to zero.
     */
    private int candidateCount = 0;

    private boolean haveRemoteOffer;

    /**
     * Starts in state DOWN with every SDP flag false. isInitiator stays false until setCallItem
     * derives it from the call direction.
     */
    public WebRTCEngine(Account acc, String id, ChannelType type, CallListener listener, CallItem callItem) {
        Log.d(TAG, "Constructing WebRTCEngine 1");
        this.account = acc;
        this.messagesClient = (MessagesClient) acc.getConnections().getMessagesClient();
        UtilsEngine.addIceServer(account, iceServers, acc.getCurrentNode());
        offerDescriptionIsSet = false;
        answerDescriptionIsSet = false;
        offerIsCreated = false;
        answerIsCreated = false;
        opponent = id;
        channelType = type;
        state = P2PState.DOWN;
        // Building the factory and peer connection here means link(), receiveOfferAnswer() and
        // receiveCandidate() can use peerConnectionClient right after construction.
        initPeerConnection(false);
        setListener(listener);
        Log.d(this.getClass().getSimpleName(), TAG);
        if (isLogEnabled)
            EventController.e(DebugArg.newBuilder().type(DebugType.WBRTC).additional("init call: "+ acc.getLogin() + " opp: " + id).build());

        temporarySessionDescription = null;
        temporaryIceCandidateSet = new Vector<>();
        temporaryIncomingOffer = null;
        temporaryOutgoingAnswer = null;
        this.callItem = callItem;
        isPickedUp = false;
        haveRemoteOffer = false;
    }

    public PeerConnectionClient getPeerConnectionClient() {
        return peerConnectionClient;
    }

    public UUID getCallid() {
        return callid;
    }

    public void setCallid(UUID callid) {
        this.callid = callid;
    }

    public boolean isOfferDescriptionIsSet() {
        return offerDescriptionIsSet;
    }

    public boolean isAnswerDescriptionIsSet() {
        return answerDescriptionIsSet;
    }

    /**
     * Replays an offer or answer that the P2P controller stored before this engine existed; if
     * nothing is stored, nothing happens.
     */
    public void postConstructionOffer()
    {
        Log.d(TAG, "=== post construction offer processing ===");
        if (account.getP2PController().getTemporaryOfferAnswer() != null)
        {
            receiveOfferAnswer(account.getP2PController().getTemporaryOfferAnswer(), opponent);
        }
    }

    /**
     * The argument only chooses the path: a non-null value looks up pending candidates by the
     * current getCallid(), and null looks them up by opponent login. Each stored candidate goes
     * through receiveCandidate, in list order.
     */
    public void postConstructionCandidates(String targetCallidString)
    {
        Log.d(TAG, "=== post construction candidates processing ===");
        if (targetCallidString != null)
        {
            UUID calluuid = getCallid();
            HashMap<UUID, QueryEntry> incomingQueries = TemporaryAudioQueriesStorage.getInstance().getIncomingQueries();
            Log.d(TAG, "=== processing hashmap ===");
            Log.d(TAG, "Hashmap size: " + incomingQueries.size());
            // A missing entry means no candidates were buffered for this call, and the storage is
            // left untouched.
            QueryEntry targetquery = incomingQueries.get(calluuid);
            if (targetquery == null)
            {
                Log.d(TAG, "No candidates were sent, doing nothing");
            } else
            {
                List<QueryDataElement> mylist = targetquery.getQuerriesData();
                Log.d(TAG, "Going through some particular candidates stuff, size: " + mylist.size());
                for (QueryDataElement targetelement : mylist)
                {
                    Log.d(TAG, "taking into consideration candidate: " + targetelement.getMessageString());
                    Log.d(TAG, "for opponent: " + targetelement.getMessageData().getSender());
                    receiveCandidate(targetelement.getMessageString(), targetelement.getMessageData().getSender());
                }
                Log.d(TAG, "removing: ");
                // Only the key equal to the current call id is removed. For example, with entries
                // for calls A and B and callid A, A's candidates are applied and B's entry stays
                // for its own engine.
                Iterator<UUID> iterator = incomingQueries.keySet().iterator();
                while (iterator.hasNext())
                {
                    UUID keytocheck = iterator.next();
                    if (keytocheck.equals(getCallid()))
                    {
                        Log.d(TAG, "removing entry for " + keytocheck);
                        iterator.remove();
                    }
                }
                Log.d(TAG, "after remove, hashmap size: " + incomingQueries.size());
            }
        } else
        {
            Log.d(TAG, "Post construction, null callid, shity routine");
            Log.d(TAG, "opponent: " + opponent);
            HashMap<String, QueryEntry> incomingqueries = TemporaryAudioQueriesStorage.getInstance().getOldShityQueries();
            QueryEntry targetquery = incomingqueries.get(opponent);
            if (targetquery != null)
            {
                List<QueryDataElement> mylist = targetquery.getQuerriesData();
                Log.d(TAG, "Going through some particular candidates stuff, size: " + mylist.size());
                for (QueryDataElement targetelement : mylist)
                {
                    Log.d(TAG, "taking into consideration candidate: " + targetelement.getMessageString());
                    Log.d(TAG, "for opponent: " + targetelement.getMessageData().getSender());
                    receiveCandidate(targetelement.getMessageString(), targetelement.getMessageData().getSender());
                }
            }
            // On this path the whole map is cleared, including entries for other opponents,
            // whether or not one was found for this opponent.
            incomingqueries.clear();
        }
    }


    /**
     * Sends the PAUSE signal to the opponent, carrying the call id when one is known. If building
     * the JSON fails, nothing is sent.
     */
    public void sendHoldCallMessage() {
        SendDataRequest request = null;
        try {
            if (callid != null)
                request = SendDataRequest.genericSignal_withCallID(getOpponent(), getChannelType().PAUSE, callid.toString());
            else
                request = SendDataRequest.genericSignal(getOpponent(), getChannelType().PAUSE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (request != null)
            request.execute(account.getConnections().getMessagesClient());
    }


    /**
     * Mirror of sendHoldCallMessage with the RESUME signal type.
     */
    public void sendResumeCallMessage() {
        SendDataRequest request = null;
        try {
            if (callid != null)
                request = SendDataRequest.genericSignal_withCallID(getOpponent(), getChannelType().RESUME, callid.toString());
            else
                request = SendDataRequest.genericSignal(getOpponent(), getChannelType().RESUME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (request != null)
            request.execute(account.getConnections().getMessagesClient());
    }

    /**
     * Static variant for callers without an engine. It sends the "audiocallbye" signal whenever
     * channelType is non-null, using the shared static call id if one is set.
     */
    public static void notifyCommunicationBreak(Account account, final String opp, ChannelType channelType) {
        SendDataRequest request = null;
        Log.d("notifyCommunicationBreak","1");
        // send SIGNAL to OPP:
        Log.d("notifyCommunicationBreak","2");
        if (channelType != null) {
            Log.d("notifyCommunicationBreak","3");
            if (channelType != null) {
                Log.d("notifyCommunicationBreak","4");
                Log.d("notifyCommunicationBreak","5");
                try {
                    if (callid != null)
                        request = SendDataRequest.genericSignal_withCallID(opp, "audiocallbye", callid.toString());
                    else
                        request = SendDataRequest.genericSignal(opp, "audiocallbye");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                request.execute(account.getConnections().getMessagesClient());
                }
            }
        }

    /**
     * Used by dispose(true): tells the opponent that this side hung up, with the call id when
     * known.
     */
    public void notifyCommunicationBreak(final String opp, ChannelType channelType) {
            SendDataRequest request = null;
            try {
                if (callid != null)
                    request = SendDataRequest.genericSignal_withCallID(opp, "audiocallbye", callid.toString());
                else
                request = SendDataRequest.genericSignal(opp, "audiocallbye");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.execute(account.getConnections().getMessagesClient());
    }

    /**
     * The factory must exist before createPeerConnection. The ICE servers come from the list
     * filled in the constructor, and continual gathering means onIceCandidate can keep firing
     * after the connection is up.
     */
    private synchronized void initPeerConnection(boolean isCamera2Supported) {
        PeerConnectionClient.PeerConnectionParameters peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                false, false,
                false, 0, 0, 0, 0,
                null, true,
                false, 0, "",
                false, false, false,
                false, false, false,
                false,
                false,
                false, false, null, PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY);
        peerConnectionClient = new PeerConnectionClient(SUMApplication.app(),
                eglBase,
                peerConnectionParameters,
                this);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionClient.createPeerConnectionFactory(options);
        AppRTCClient.SignalingParameters params = new AppRTCClient.SignalingParameters(
                iceServers, true, "123", "null", "null", null, null);
        peerConnectionClient.createPeerConnection(null, null, null, params);
    }

    /**
     * Asks the opponent to resend its signals. With a call id, both the "my" and "opponent" blocks
     * carry {"callid": id}; without one, the default blocks are set. A JSONException is only
     * printed.
     */
    public void sendRespawnSignal() {
        try {
            SendDataRequest request = new SendDataRequest();
            request.setParameters(SendDataRequest.Struct.RECEIVER, opponent);
            SendData data = new SendData();
            data.setType(channelType.RESPAWN);
            if (callid != null) {
                Log.d(TAG, "Sending respawn signal for <" + callid + ">");
                JSONObject object = new JSONObject();
                object.put("callid", callid.toString());
                data.setMy(object);
                JSONObject obj = new JSONObject();
                obj.put("callid", callid.toString());
                data.setOpponent(obj);
            }  else {
                Log.d(TAG, "Sending respawn signal for <" + opponent + ">");
                data.setMy();
                data.setOpponent();
            }
            request.setData(data);
            request.execute(account.getConnections().getMessagesClient());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Entry point for remote SDP. On the called side only the first SDP is acted on: it is applied
     * as the remote offer and the call id is adopted or buffered candidates are replayed. On the
     * calling side the first ANSWER is applied and pending candidates are replayed. Any failure is
     * logged and swallowed.
     */
    public void receiveOfferAnswer(String offerAnswer, String id) {
        Log.d(TAG, " ==== receive offeranswer ====");
        Log.d(TAG, "Local callItem: " + callItem);
        Log.d(TAG, "pushed: " + callItem.isPushed());
        Log.d(TAG, "Incoming: " + callItem.isIncoming());
        Log.d(TAG, "IsInitiator: " + isInitiator());
        try {
            JSONObject json;
            Log.d(TAG, "OfferAnswer: " + offerAnswer);

            state = P2PState.INITIALIZING;
            json = JSONUtiles.unescapeJSON(offerAnswer);
            SessionDescription sessionDescription = UtilsEngine.newSessionDescription(json);
            String uuidString = null;
            // When the message has no callid, the engine is disposed as a local hang-up, which
            // closes the peer connection and sends a bye, and processing then continues below.
            if (json.has("callid")) {
                uuidString = UtilsEngine.newCallId(json);
                Log.d(TAG, "regular call, got callid: " + uuidString);
            } else {
                Log.d(TAG, "old shity call,got null callid");
                uuidString = null;
                dispose(true);
            }
            // On the non-initiating side, a new offer discards candidates from any earlier
            // exchange and restarts the candidate count.
            if (!isInitiator) {
                // clear IceCandidate on all call
                if (callItem != null) callItem.clearCandidates();
                // clear IceCandidate by new offer
                candidateChain.clear();
                isOfferAnswer = true;
                candidateCount = 0;
            }
            if (callItem.isIncoming()) {
                Log.d(TAG, "Incoming call branch");
                // temporaryIncomingOffer doubles as the "already handled" marker: once set, later
                // SDPs only reach the duplicate comparison in the else branch.
                if (temporaryIncomingOffer == null) {
                    temporaryIncomingOffer = sessionDescription;
                if (peerConnectionClient != null) {
                    Log.d(TAG, "transfering answer SDP inside the library, type: " + sessionDescription.type +  " offered: " + offerDescriptionIsSet);
                        // The remote description is applied only for an OFFER, and only once; it
                        // must be set before remote candidates can be added.
                        if (!isOfferDescriptionIsSet() && sessionDescription.type == SessionDescription.Type.OFFER) {
                            Log.d(TAG, "transiting to peerconnection");
                            peerConnectionClient.setRemoteDescription(sessionDescription);
                            offerDescriptionIsSet = true;
                        }
                        // An online call adopts the caller's id so later signals carry it. A
                        // missing id makes UUID.fromString throw, which the outer catch logs.
                        if (!callItem.isPushed()) {
                            Log.d(TAG, "online call, accepting call ID");
                            callid = UUID.fromString(uuidString);
                            Log.d(TAG, "received UUID: " + callid.toString());
                        } else {
                            Log.d(TAG, "Pushed call, after offering, working with candidates.");
                            // For a call started by push, candidates buffered while the app was
                            // starting are replayed now that the remote offer is applied.
                            postConstructionCandidates(uuidString);
                        }
                        Log.d(TAG, "des type: " + sessionDescription.type + ", pushed: "  + callItem.isPushed() + ", picked up: " + isPickedUp + ", answered: " + answerDescriptionIsSet);
                        if (sessionDescription.type == SessionDescription.Type.OFFER) {
                            temporaryIncomingOffer = sessionDescription;
                            // This covers a user who picked up before the offer arrived. Setting
                            // answerDescriptionIsSet first keeps this branch from answering twice.
                            if (callItem.isPushed()) {
                                Log.d(TAG, "Pushed");
                                if (isPickedUp) {
                                    Log.d(TAG, "picked up");
                                    if (!isAnswerDescriptionIsSet()) {
                                        answerDescriptionIsSet = true;
                                        Log.d(TAG, "Offer type, proceeding to create answer");
                                        // the same single answer as onSignalingChange() makes for
                                        // an early pick-up: a second one fails and drops the call
                                        createAnswer();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Two SDPs count as the same offer when both type and full description text
                    // match; either way nothing further is done.
                    if (sessionDescription.type.equals(temporaryIncomingOffer.type) && sessionDescription.description.equals(temporaryIncomingOffer.description)) {
                        Log.d(TAG, "Duplication of offer, doing nothing");
                    } else {
                        Log.d(TAG, "Incoming offer is not equal with stored value");
                    }
                }
            } else {
                Log.d(TAG, "Outgoing call branch");
                if (peerConnectionClient != null) {
                    Log.d(TAG, "transfering answer SDP inside the library, type: " + sessionDescription.type + " answered: " + answerDescriptionIsSet);
                    // Only the first ANSWER is applied. The candidates are replayed after
                    // setRemoteDescription so they find a remote description in place.
                    if (!answerDescriptionIsSet && sessionDescription.type == SessionDescription.Type.ANSWER) {
                        Log.d(TAG, "transiting to peerconnection");
                        peerConnectionClient.setRemoteDescription(sessionDescription);
                        if (callid != null) {
                            Log.d(TAG, "non-shity calls postproc candidates ");
                            // fixing and processing candidates here
                            postConstructionCandidates(callid.toString());
                        } else
                        {
                            Log.d(TAG, "shity calls postproc candidates");
                            postConstructionCandidates(null);
                        }
                        answerDescriptionIsSet = true;
                    }
                }
            }
        } catch (Throwable t) {
            // The catch covers parsing errors too, so a malformed message leaves the state at
            // INITIALIZING with no other change.
            Log.d(this.getClass().getSimpleName(), "offerAnswer exception:" + Utils.fullStackTrace(t));
        }
    }

    /**
     * The id is only logged; the candidate is parsed from the escaped JSON and handed to the peer
     * connection. Parse or add errors are logged and dropped.
     */
    public void receiveCandidate(String iceCandidate, String id) {
            Log.d(TAG, "receive candidate: " + iceCandidate);
            Log.d(TAG, "peer ID: " + id);
            try {
                JSONObject js = JSONUtiles.unescapeJSON(iceCandidate);
                IceCandidate candidate = UtilsEngine.newIceCandidate(js);

                Log.d(TAG, "adding candidate to peerconnection");
                peerConnectionClient.addRemoteIceCandidate(candidate);


            } catch (Exception e) {
                Log.d(TAG, "receiveCandidate: " + Utils.fullStackTrace(e));
            }
    }

    /**
     * Starts the calling side. The created offer comes back through onLocalDescription, which
     * generates the call id and sends it.
     */
    public void link() {
        Log.d(TAG, "== link ==");
        Log.d(TAG, "isInitiator: " + isInitiator);

        state = P2PState.INITIALIZING;
        peerConnectionClient.createOffer();
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    public String getOpponent() {
        return opponent;
    }

    public void setListener(CallListener listener) {
        this.listener = listener;
    }

    /**
     * peerConnectionClient is never reset to null here, so later calls still reach the closed
     * client.
     */
    private void disposePeerConnection() {
        Log.d(TAG, "============== disposePeerConnection ==============");
        if (peerConnectionClient != null) peerConnectionClient.close();
    }

    /**
     * The connection is closed first, and the EGL context released on the first dispose. A bye
     * goes out only for a local hang-up, and the busy flag is cleared in both cases.
     */
    public void dispose(boolean byLocal) {
        disposePeerConnection();
        synchronized (quit) {
            if (!quit[0]) eglBase.release();
            quit[0] = true;
        }
        Log.d("WebRTCEngineDispose","1");
        if (byLocal) {
            Log.d("WebRTCEngineDispose","2");
            notifyCommunicationBreak(opponent, channelType);
            Log.d("WebRTCEngineDispose","3");
        }
        SUMApplication.app().setBusy(false);
    }

    /**
     * The listener is told first with false, then the engine is disposed without sending a bye
     * back, since the opponent already hung up.
     */
    public void remoteDisconnect() {
        Log.d(TAG, "==== remoteDisconnect: ====");
        if (listener != null) listener.onDispose(false);
        dispose(false);
    }

    public CallItem getCallItem() {
        return callItem;
    }

    /**
     * An outgoing call makes this engine the initiator. That choice controls the candidate reset
     * in receiveOfferAnswer and the direction sent in onIceConnected.
     */
    public void setCallItem(CallItem callItem) {
        Log.d(TAG, "setCallItem callItem=[" + callItem + "]");
        this.callItem = callItem;
        isInitiator = !callItem.isIncoming();
    }

    /**
     * Resends the stored local offer followed by every sent IPv4 candidate, all tagged with the
     * current call id, or null if there is none. Does nothing if no local offer was made.
     */
    public void respawnSignal() {
        Log.d(TAG, "respawnSignal: " + isInitiator);

        if (temporarySessionDescription != null) {
            String shityid = null;
            if (callid != null)
                shityid = callid.toString();
            Signal.newOfferAnswer()
                    .callid(shityid)
                    .sessionDescription(temporarySessionDescription)
                    .users(opponent)
                    .type(channelType)
                    .build()
                    .execute(messagesClient);
            Log.d(TAG, "Processing " + temporaryIceCandidateSet.size() + " candidates");
            for (IceCandidate cand : temporaryIceCandidateSet)
                Signal.newCandidate()
                        .callid(shityid)
                        .iceCandidate(cand)
                        .users(opponent)
                        .type(channelType.CANDIDATE)
                        .build()
                        .execute(messagesClient);
        }
    }

    /**
     * The SDP is rewritten by UtilsEngine.confSDP before it is sent; the library's own copy is not
     * changed here.
     */
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        Log.d(TAG, "onLocalDescription: " + sdp.description);
        Log.d(TAG, "onCreateSuccess " + opponent + " " + sdp.type);
        final SessionDescription sessionDescription = new SessionDescription(sdp.type, UtilsEngine.confSDP(sdp.description));

                // The OFFER and ANSWER branches differ in one point: an offer generates a fresh
                // random call id and is stored for respawn, while an answer reuses the id already
                // adopted from the caller.
                switch (sdp.type) {
                    case OFFER: {
                        temporarySessionDescription = sessionDescription;
                        // Because callid is static, this new id replaces the one seen by every
                        // engine in the process, and all later signals carry it.
                        callid = UUID.randomUUID();
                        Signal toSend;
                        if (callid != null) {
                            Log.d(TAG, "new callid generated: " + callid);
                            toSend = Signal.newOfferAnswer().callid(callid.toString()).sessionDescription(sessionDescription).users(opponent).type(channelType).build();
                        } else {
                            Log.d(TAG, "callID: null (for test purposes");
                            toSend = Signal.newOfferAnswer().callid(null).sessionDescription(sessionDescription).users(opponent).type(channelType).build();
                        }

                        toSend.execute(messagesClient);
                        break;
                    }
                    case ANSWER:
                        Signal toSend = null;
                        if (callid != null)
                            toSend = Signal.newOfferAnswer().callid(callid.toString()).sessionDescription(sessionDescription).users(opponent).type(channelType).build();
                        else
                            toSend = Signal.newOfferAnswer().callid(null).sessionDescription(sessionDescription).users(opponent).type(channelType).build();

                        toSend.execute(messagesClient);
                        break;

                }
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log.d(TAG, "onIceCandidate: " + candidate.toString());
            Log.d(TAG, ++candidateCount + " onIceCandidate " + candidate);
            String parse[] = candidate.toString().split("\\s+");
            if (parse.length > 5) {

                Log.d(TAG, "address accepted: " + parse[4]);
                boolean isIpv4 = Ipv4validator.validate_ipv4addr(parse[4]);
                if (isIpv4) {
                    Log.d(TAG, "ip4 validated, ok, sending to remote");
                    Signal toSend;
                    if (callid != null) {
                        toSend = Signal.newCandidate().callid(callid.toString()).iceCandidate(candidate).users(opponent).type(channelType.CANDIDATE).build();
                        toSend.execute(messagesClient);
                    } else {
                        toSend = Signal.newCandidate().callid(null).iceCandidate(candidate).users(opponent).type(channelType.CANDIDATE).build();
                        toSend.execute(messagesClient);
                    }

                    temporaryIceCandidateSet.add(candidate);

                } else {
                    Log.d(TAG, "looks like it is ipV6 or any other shit, doing nothing ");
                }
            }
        }

    /**
     * Removals reported by the library are ignored; candidates already sent stay in
     * temporaryIceCandidateSet.
     */
    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {

    }

    /**
     * Marks the call UP and starts the call item. The listener is then notified in a fixed order:
     * UI thread start, UI ready, conversation start. A START signal then goes to the opponent,
     * whose direction field always names the caller's login.
     */
    @Override
    public void onIceConnected() {
        Log.d(TAG, "onIceConnected");
        state = P2PState.UP;

            callItem.startCall();
            callItem.setCallStatus(true);
            isReconnecting = false;
            if (listener != null) {
                listener.onStartCallUIThread();
                listener.onUIReady(opponent);
                listener.onStartConversation();
            }
            SendData data = new SendData();
            data.setType(channelType.START);

            if (isInitiator)
                data.setDirection(account.getLogin());
            else
                data.setDirection(opponent);

            SendDataRequest request = SendDataRequest.genericSignal(opponent, data);
            request.setCallBack(new AbstractInvoker() {
                @Override
                public void onBackground(AbstractJMessage msg) {
                    Log.d(TAG, channelType.START + ": " + opponent);
                }
            });
            request.execute(messagesClient);
    }

    /**
     * A disconnect changes no state here; the call stays UP until an error or dispose.
     */
    @Override
    public void onIceDisconnected() {
        Log.d(TAG, "onIceDisconnected");
    }

    @Override
    public void onPeerConnectionClosed() {
        Log.d(TAG, "onPeerConnectionClosed");
    }

    /**
     * Toasts are posted to the main looper because the peer connection callbacks may arrive on
     * other threads.
     */
    private void postErrorMessage(final String msg)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            SToast.show(msg);
        });
    }

    /**
     * An ICE failure only shows a toast and returns, leaving the call as it is. Any other error
     * shows a toast, broadcasts the close intents, clears both in-call flags and disposes as a
     * local hang-up, which also sends a bye.
     */
    @Override
    public void onPeerConnectionError(final String error) {
        Log.d(TAG, "onPeerConnectionError: " + error + ", call status: ");
        if (error.equals("ICE connection failed.")) {
             postErrorMessage(SUMApplication.app().getApplicationContext().getResources().getString(R.string.ice_conn_failed));
            return;
        }
        postErrorMessage(SUMApplication.app().getApplicationContext().getResources().getString(R.string.exception) + error);


        Intent intent = new Intent(CallIncomingActivity.class.toString());
        SUMApplication.app().sendBroadcast(intent);
        SUMApplication.app().sendBroadcast(RemoteByeListener.getIntent(account.getLogin()));
        account.getCallsController().setInAudioCall(false);
        account.getCallsController().setInVideoCall(false);
        dispose(true);
        // setting busy
        SUMApplication.app().setBusy(false);
    }

    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(TAG, "onIceGatheringChange: " + iceGatheringState);
    }

    /**
     * Runs under the same lock as pickUpHeadset and createAnswer, so the two triggers cannot both
     * pass the checks at once. For example, if the user picked up first, the answer is created
     * here; if the offer comes first, haveRemoteOffer lets pickUpHeadset create it later.
     */
    public synchronized void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(TAG, "SignalingState: " + newState);

        if (newState == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            if (callItem.isIncoming()) {
                Log.d(TAG, "Incoming call check ok");
                if (isPickedUp)
                    createAnswer();
            }
            haveRemoteOffer = true;
        }
    }

    /**
     * Creates the answer at once if the remote offer is already applied; otherwise isPickedUp lets
     * onSignalingChange answer when the offer lands.
     */
    public synchronized void pickUpHeadset() {
        Log.d(TAG, "pickUpHeadset, answered: " + answerDescriptionIsSet + ", pushed: " + callItem.isPushed());
        Log.d(TAG, "incoming offer equ null: " + (temporaryIncomingOffer == null));
        if (haveRemoteOffer)
            createAnswer();
        isPickedUp = true;
    }

    /**
     * answerIsCreated limits the answer to one creation per engine, and a pushed call also
     * requires the remote offer to have been applied. The result arrives in the ANSWER branch of
     * onLocalDescription.
     */
    private synchronized void createAnswer()
    {
        if (callItem.isPushed()) {
            if (offerDescriptionIsSet) {
                Log.d(TAG, "temporaryIncomingOffer not null");
                if (offerDescriptionIsSet) {
                    Log.d(TAG, "Creating answer");
                    if (!answerIsCreated) {
                        peerConnectionClient.createAnswer();
                        answerIsCreated = true;
                    }
                }
            }
        } else {
            Log.d(TAG, "for online");
            if (!answerIsCreated) {
                Log.d(TAG, "Creating answer");
                peerConnectionClient.createAnswer();
                answerIsCreated = true;
            }
        }
    }


}
