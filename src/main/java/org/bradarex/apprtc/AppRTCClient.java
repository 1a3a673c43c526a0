/*
 * Declares only the value type a call starts with; PeerConnectionClient reads the ICE servers and
 * the initiator flag from it when it builds the connection.
 */
package org.bradarex.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * Signalling side of a call as the peer connection client sees it.
 */
public interface AppRTCClient {

    /**
     * What a call is set up with: the ICE servers, whether this side starts it, and the
     * signalling addresses and any offer/candidates already known.
     */
    class SignalingParameters {
        /**
         * All fields are final and set once by the constructor; the lists are stored as given, not
         * copied, so a caller that changes them later changes what this object holds.
         */
        public final List<PeerConnection.IceServer> iceServers;
        public final boolean initiator;
        public final String clientId;
        public final String wssUrl;
        public final String wssPostUrl;
        public final SessionDescription offerSdp;
        public final List<IceCandidate> iceCandidates;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                                   String clientId, String wssUrl, String wssPostUrl,
                                   SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.iceServers = iceServers;
            this.initiator = initiator;
            this.clientId = clientId;
            this.wssUrl = wssUrl;
            this.wssPostUrl = wssPostUrl;
            this.offerSdp = offerSdp;
            this.iceCandidates = iceCandidates;
        }
    }
}
