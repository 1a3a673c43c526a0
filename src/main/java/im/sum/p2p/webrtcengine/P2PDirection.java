/*
 * Runs one WebRTC peer connection to one other member of a group call, built by PeersManager and
 * sharing its factory, ICE servers, local audio stream and messages client. link() asks for an
 * offer; the SDP observer sets each created description locally and sends it, and answers once a
 * remote offer is set. Incoming offers, answers and candidates come in through offerAnswer and
 * candidate, while each locally gathered candidate is sent at once. Every signal sent is also kept
 * so respawnSignal can resend it. When ICE reaches CONNECTED the manager is told.
 */
package im.sum.p2p.webrtcengine;

import im.sum.chat.Utils;
import im.sum.connections.BaseClient;
import im.sum.data_types.GroupData;
import im.sum.data_types.api.JSONUtiles;
import im.sum.data_types.api.messagesV2.MessageData;
import im.sum.p2p.engine.ChannelType;
import im.sum.utils.Log;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Class that describes the direction between the two parties
 */
public class P2PDirection {

    private static final String TAG = P2PDirection.class.getSimpleName();

    /**
     * Every signal this direction sent, in order, for respawnSignal to replay.
     */
    private SignalContainer signalContainer;
    /**
     * True while this side is the offerer; starts true, and is cleared when this side yields to a
     * remote offer or when PeersManager marks the direction to the call initiator.
     */
    private boolean isInitiator;
    private String contact;
    private ChannelType type;
    private PeerConnection peerConnection;
    private PeerConnectionFactory factory;
    private List<PeerConnection.IceServer> iceServers;
    private PeerConnection.Observer pcObserver;
    private MediaConstraints mediaConstraints;
    private MediaStream localMediaStream;
    private SdpObserver sdpObserver;
    private GroupData group;
    private BaseClient messagesClient;
    private PeersManager peerManager;

    /**
     * Starts as offerer for the peer (PeersManager turns the direction to the call initiator into
     * the answerer); its signals are addressed to the peer within the group.
     */
    P2PDirection(String contact, PeersManager peerManager) {
        this.contact = contact;
        this.peerManager = peerManager;
        isInitiator = true;
        type = peerManager.getChannelType();
        group = peerManager.group;
        factory = peerManager.factory;
        iceServers = peerManager.iceServers;
        localMediaStream = peerManager.localMediaStream;
        messagesClient = peerManager.messagesClient;
        signalContainer = new SignalContainer();
        mediaConstraints = new MediaConstraints();
        sdpObserver = new DirectionSdpObserver();
        pcObserver = new DirectionObserver();
        peerConnection = factory.createPeerConnection(iceServers, mediaConstraints, pcObserver);
        peerConnection.addStream(localMediaStream);
    }

    /**
     * Each signal is a group signal addressed to this one contact with the call's channel type; it
     * is stored before it goes out, so a later respawn includes it.
     */
    private void send(Signal.Builder builder) {
        Signal signal = builder.isGroup(true).group(group).users(contact).type(type).build();
        signalContainer.add(signal);
        signal.execute(messagesClient);
    }

    /** Sends each local description made; a remote offer once set is answered. */
    private class DirectionSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The same observer gets onSetSuccess for this local description, but the state is
            // then not HAVE_REMOTE_OFFER, so no further answer is made.
            peerConnection.setLocalDescription(this, sdp);
            send(Signal.newOfferAnswer().sessionDescription(sdp));
        }

        @Override
        public void onSetSuccess() {
            // Only a remote offer leads to an answer; setting a remote answer or a local
            // description leaves another state and ends the exchange here.
            if (peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                peerConnection.createAnswer(this, mediaConstraints);
            }
        }

        @Override
        public void onCreateFailure(String error) {
            Log.d(TAG, contact + " onCreateFailure: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.d(TAG, contact + " onSetFailure: " + error);
        }
    }

    private class DirectionObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.d(TAG, contact + " ice: " + newState);
            // Only CONNECTED is passed on; every other state, including a drop, is only logged.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) peerManager.onConnected(contact);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Trickle ICE: each gathered candidate is sent on its own, as soon as it is found.
            send(Signal.newCandidate().iceCandidate(candidate));
        }
    }

    /**
     * The new connection is assigned before the old one is disposed, so the field never points at
     * a disposed connection; the old one gives up the shared local stream first.
     */
    private void reinitialize() {
        Log.d(TAG, "reinitialize " + contact);
        PeerConnection pcLink = peerConnection;
        peerConnection = factory.createPeerConnection(iceServers, mediaConstraints, pcObserver); // ! important
        peerConnection.addStream(localMediaStream);

        if( pcLink != null ){
            pcLink.removeStream(localMediaStream);
            pcLink.dispose();
        }
    }

    public boolean isInitiator() {
        return isInitiator;
    }

    public void setInitiator(boolean initiator) {
        isInitiator = initiator;
    }

    /**
     * Cases: an offer while this side is still the offerer means both sides offered. If the
     * manager did not start the call, this side yields: a fresh connection drops its own offer,
     * the direction becomes the answerer and the offer is set, after which onSetSuccess creates
     * the answer. If the manager started the call, the incoming offer is ignored and this side's
     * offer stands. Any other offer or answer is simply set as the remote description. Parse and
     * WebRTC errors are only logged.
     */
    public void offerAnswer(String offerAnswerJSON) {
        try {
            Log.d(TAG, isInitiator ? "need answer" : "need offer");
            Log.d(TAG, UtilsEngine.isOffer(offerAnswerJSON) ? "offer" : "answer");
            Log.d(TAG, "" + contact + " offerAnswer: " + offerAnswerJSON);
            JSONObject jsonObject = JSONUtiles.unescapeJSON(offerAnswerJSON);
            SessionDescription sessionDescription = UtilsEngine.newSessionDescription(jsonObject);
            if( isInitiator && UtilsEngine.isOffer(offerAnswerJSON)){ // initiator enabled state
                if( !peerManager.isInitiator() ) {
                    reinitialize();
                    isInitiator = false;
                    peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
                }else{
                    Log.d(TAG, "ignored case "+ contact);
                }
            }else{
                peerConnection.setRemoteDescription(sdpObserver, sessionDescription);
            }
            Log.d(TAG, "" + contact + " offerAnswer success: ");
        } catch (Throwable e) {
            Log.d(TAG, "offerAnswer exception:" + Utils.fullStackTrace(e));
        }
    }

    public void candidate(String candidateJSONData) {
        try {
            Log.d(TAG, "" + contact + " candidate");
            // A candidate that fails to parse is logged and not added.
            JSONObject jsonObject = JSONUtiles.unescapeJSON(candidateJSONData);
            IceCandidate iceCandidate = UtilsEngine.newIceCandidate(jsonObject);
            peerConnection.addIceCandidate(iceCandidate);
        } catch (Exception e) {
            Log.d(TAG, "offerAnswer exception:" + Utils.fullStackTrace(e));
        }
    }

    void candidate(IceCandidate iceCandidate) {
        // After remoteDisconnect the connection is null, so replayed candidates are dropped here.
        if (peerConnection != null) peerConnection.addIceCandidate(iceCandidate);
    }

    public void link() {
        Log.d(TAG, "link " + contact);
        // Marks this side as offerer before asking, so a crossing remote offer is handled as the
        // both-offered case in offerAnswer.
        isInitiator = true;
        peerConnection.createOffer(sdpObserver, mediaConstraints);
        Log.d(TAG, "createOffer(link) success: " + contact);
    }

    @Override
    public String toString() {
        return Utils.toStringHelper(this)
                .add("isInitiator", isInitiator)
                .add("contact", contact)
                .add("type", type)
                .add("peerConnection", peerConnection)
                .add("group", group)
                .toString();
    }

    /**
     * Can be called more than once: the null check and the reset to null make later calls do
     * nothing.
     */
    public void remoteDisconnect() {
        if( peerConnection != null ) {
            peerConnection.removeStream(localMediaStream);
            peerConnection.dispose();
            peerConnection = null;
        }
    }

    public boolean isConnected() {
        // True only for exactly CONNECTED; COMPLETED or a drop counts as not connected.
        return peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED;
    }

    /**
     * Resends every stored signal of this direction, in the order sent, on a background thread.
     */
    public void respawnSignal(MessageData data) {
        signalContainer.respawn(messagesClient);
    }
}
