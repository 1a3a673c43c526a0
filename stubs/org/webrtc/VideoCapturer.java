// Stand-in for the WebRTC library's org.webrtc.VideoCapturer: only a type here (audio calls
// capture no video), with the dispose() the SIP engine calls on it.
package org.webrtc;

public interface VideoCapturer {
    void dispose();
}
