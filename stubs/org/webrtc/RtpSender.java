// Stand-in for the WebRTC library's org.webrtc.RtpSender: the sender of one local track of a peer
// connection, with its DTMF sender for audio tracks.
package org.webrtc;

public class RtpSender {

    private final MediaStreamTrack track;
    private final DtmfSender dtmf;

    RtpSender(MediaStreamTrack track, PeerConnection owner) {
        this.track = track;
        this.dtmf = "audio".equals(track.kind()) ? new DtmfSender(owner) : null;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** The DTMF sender of an audio track; null for other kinds, as in the library. */
    public DtmfSender dtmf() {
        return dtmf;
    }
}
