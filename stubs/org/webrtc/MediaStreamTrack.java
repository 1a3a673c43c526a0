// Stand-in for the WebRTC library's org.webrtc.MediaStreamTrack: a local track that can be
// switched on and off (a disabled audio track sends silence).
package org.webrtc;

public abstract class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean enabled() {
        return enabled;
    }

    /** Returns false once the track is disposed, like the native call. */
    public boolean setEnabled(boolean enable) {
        if (disposed) return false;
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
