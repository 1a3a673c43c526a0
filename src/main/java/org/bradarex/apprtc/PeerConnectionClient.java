/*
 * Calls must follow a fixed order: createPeerConnectionFactory, then createPeerConnection, then
 * offer or answer, remote description and candidates, and close last. Every call before the
 * connection exists returns without effect. One SDP observer serves every create and set, so
 * onCreateSuccess stores and sets the local description and a later onSetSuccess reports it.
 * Remote candidates sit in a list guarded by this object's monitor until a set succeeds with a
 * remote description present; then the list is drained and new ones go straight to the connection.
 */
package org.bradarex.apprtc;

import android.content.Context;

import im.sum.utils.Log;
import im.sum.webrtc.SipSignallingBridge;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;

import java.util.ArrayList;
import java.util.List;

/**
 * One audio peer connection of a call (after the AppRTC demo's client): makes the factory and the
 * connection with a local microphone stream, creates offers and answers, applies remote
 * descriptions and candidates (candidates that come before the remote description wait for it),
 * and reports to the engine through {@link PeerConnectionEvents}. Signalling-state and
 * gathering-state changes go to every account's engine through {@link SipSignallingBridge}.
 * All callbacks come on the factory's signalling thread.
 */
public class PeerConnectionClient {

    private static final String TAG = "PCRTCClient";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String LOCAL_STREAM_ID = "ARDAMS";

    private final PeerConnectionParameters parameters;
    private final PeerConnectionEvents events;
    /**
     * One observer instance handles every SDP operation, so its reported flag covers the client's
     * whole life.
     */
    private final SdpObserver sdpObserver = new SDPObserver();
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private MediaStream localStream;
    private boolean isInitiator;
    /**
     * The last local description created; it lets a second creation of the same type be ignored
     * and is compared with the description the connection reports.
     */
    private SessionDescription localSdp;
    /**
     * Non-null means candidates are being buffered because the remote description is not applied
     * yet; null means they go straight to the connection. It is also null before
     * createPeerConnection, but addRemoteIceCandidate returns early then because there is no
     * connection.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * Remembered so that a track made later by createPeerConnection starts in the state last given
     * to setAudioEnabled.
     */
    private boolean enableAudio = true;

    public PeerConnectionClient(Context context, EglBase eglBase, PeerConnectionParameters parameters,
                                PeerConnectionEvents events) {
        this.parameters = parameters;
        this.events = events;
    }

    public void createPeerConnectionFactory(PeerConnectionFactory.Options options) {
        factory = new PeerConnectionFactory(options);
    }

    /** Sinks and capturer are for video, which these calls do not carry. */
    public void createPeerConnection(Object localRender, List<?> remoteRenders, VideoCapturer videoCapturer,
                                     AppRTCClient.SignalingParameters signalingParameters) {
        // Without a factory nothing is built, and all later calls do nothing because they return
        // on a null connection.
        if (factory == null) {
            Log.e(TAG, "createPeerConnection: no factory", null);
            return;
        }
        isInitiator = signalingParameters.initiator;
        // Each new connection gets a fresh empty queue, which turns buffering on until its remote
        // description is set.
        queuedRemoteCandidates = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(signalingParameters.iceServers);
        if (parameters.continualGatheringPolicy != null) {
            rtcConfig.continualGatheringPolicy = parameters.continualGatheringPolicy;
        }
        // Connection events go to a new PCObserver, which passes them to events or to the
        // signalling bridge.
        peerConnection = factory.createPeerConnection(rtcConfig, new MediaConstraints(), new PCObserver());
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        // Applies a mute set earlier: after setAudioEnabled(false) with no connection yet, the new
        // track starts disabled.
        localAudioTrack.setEnabled(enableAudio);
        localStream = factory.createLocalMediaStream(LOCAL_STREAM_ID);
        localStream.addTrack(localAudioTrack);
        // The microphone stream is attached before any offer or answer is made, so the
        // descriptions include the audio track.
        peerConnection.addStream(localStream);
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void createOffer() {
        if (peerConnection == null) return;
        // Offer and answer each set isInitiator to the role actually taken, whatever the
        // signalling parameters said.
        isInitiator = true;
        peerConnection.createOffer(sdpObserver, audioConstraints());
    }

    public void createAnswer() {
        if (peerConnection == null) return;
        isInitiator = false;
        peerConnection.createAnswer(sdpObserver, audioConstraints());
    }

    public void setRemoteDescription(SessionDescription sdp) {
        if (peerConnection == null) return;
        // On success onSetSuccess runs, and since a remote description now exists it drains the
        // buffered candidates.
        peerConnection.setRemoteDescription(sdpObserver, sdp);
    }

    /** Queued until the remote description is set. */
    public void addRemoteIceCandidate(IceCandidate candidate) {
        if (peerConnection == null) return;
        // The queue is checked under the monitor because drainCandidates swaps it to null;
        // checking without the lock could put a candidate into a list that was already drained,
        // and it would never reach the connection.
        synchronized (this) {
            if (queuedRemoteCandidates != null) {
                queuedRemoteCandidates.add(candidate);
                return;
            }
        }
        peerConnection.addIceCandidate(candidate);
    }

    /** Switches the local microphone track on or off (a GSM call on hold). */
    public void setAudioEnabled(boolean enable) {
        enableAudio = enable;
        if (localAudioTrack != null) localAudioTrack.setEnabled(enable);
    }

    /**
     * Disposes the connection and the audio source before the factory that made them. Each is
     * nulled, so a second close disposes nothing and only reports the close event again.
     */
    public void close() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        events.onPeerConnectionClosed();
    }

    /**
     * Each offer and answer asks to receive audio and not video.
     */
    private MediaConstraints audioConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        return constraints;
    }

    /**
     * Takes the queue and sets it to null under the monitor, then adds the candidates outside the
     * lock; after that, addRemoteIceCandidate sends candidates straight on. Example: two
     * candidates that arrive before the answer are both added right after the answer is set, and a
     * third one goes in directly.
     */
    private void drainCandidates() {
        List<IceCandidate> queued;
        synchronized (this) {
            queued = queuedRemoteCandidates;
            queuedRemoteCandidates = null;
        }
        // A second drain finds null and adds nothing.
        if (queued != null && peerConnection != null) {
            for (IceCandidate candidate : queued) peerConnection.addIceCandidate(candidate);
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
            SipSignallingBridge.getInstance().onSignalingChange(newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Log.d(TAG, "IceConnectionState: " + newState);
            // Only CONNECTED, DISCONNECTED and FAILED reach events; all other states are only
            // logged.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                events.onIceDisconnected();
            } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                events.onPeerConnectionError("ICE connection failed.");
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            Log.d(TAG, "IceGatheringState: " + newState);
            SipSignallingBridge.getInstance().onIceGatheringChange(newState);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            events.onIceCandidate(candidate);
        }
    }

    /** Local descriptions are handed on once set; a set remote description releases the queue. */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // A second create of the same type keeps the first one: after two createOffer calls,
            // only the first offer is stored and set, while an answer after an offer is still
            // taken.
            if (localSdp != null && localSdp.type == sdp.type) {
                Log.d(TAG, "local " + sdp.type + " already created");
                return;
            }
            localSdp = sdp;
            if (peerConnection != null) peerConnection.setLocalDescription(sdpObserver, sdp);
        }

        @Override
        public void onSetSuccess() {
            if (peerConnection == null) return;
            // Runs after both local and remote sets; the first success with a remote description
            // present drains the queue, and later ones find it null.
            if (peerConnection.getRemoteDescription() != null) drainCandidates();
            SessionDescription local = peerConnection.getLocalDescription();
            // Reports only when the connection's local description is the very object stored in
            // localSdp, compared by reference, and at most once for this client, since nothing
            // resets reported.
            if (local != null && local == localSdp && !reported) {
                reported = true;
                events.onLocalDescription(localSdp);
            }
        }

        private boolean reported;

        /**
         * Create and set failures both go up as errors, with a prefix telling which stage failed.
         */
        @Override
        public void onCreateFailure(String error) {
            events.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            events.onPeerConnectionError("setSDP error: " + error);
        }
    }

    /** Settings of a call; the audio calls here use only the gathering policy. */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final boolean disableWebRtcAGCAndHPF;
        public final boolean enableRtcEventLog;
        public final boolean useLegacyAudioDevice;
        public final Object dataChannelParameters;
        /**
         * May be null; createPeerConnection then keeps the configuration's default policy.
         */
        public final PeerConnection.ContinualGatheringPolicy continualGatheringPolicy;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                                        String videoCodec, boolean videoCodecHwAcceleration,
                                        boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean enableLevelControl,
                                        boolean disableWebRtcAGCAndHPF, boolean enableRtcEventLog,
                                        boolean useLegacyAudioDevice, Object dataChannelParameters,
                                        PeerConnection.ContinualGatheringPolicy continualGatheringPolicy) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.enableRtcEventLog = enableRtcEventLog;
            this.useLegacyAudioDevice = useLegacyAudioDevice;
            this.dataChannelParameters = dataChannelParameters;
            this.continualGatheringPolicy = continualGatheringPolicy;
        }
    }

    /** What the client reports to its engine, on the signalling thread. */
    public interface PeerConnectionEvents {
        /**
         * Called at most once per client, after a local description has been set.
         */
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        /**
         * Called by close after everything is disposed, on whatever thread called close.
         */
        void onPeerConnectionClosed();

        /**
         * Called when the ICE connection fails and when an SDP create or set fails, with a short
         * description.
         */
        void onPeerConnectionError(String description);
    }
}
