// Stand-in for the WebRTC library's org.webrtc.SdpObserver: results of create/set description,
// delivered on the factory's signalling thread.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
