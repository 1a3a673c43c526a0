// Stand-in for the WebRTC library's org.webrtc.AudioTrack: the local microphone track of a call.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }
}
