// Stand-in for the WebRTC library's org.webrtc.AudioSource: the microphone source behind a local
// audio track. The stand-in captures no audio, so there is nothing to release.
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
    }
}
