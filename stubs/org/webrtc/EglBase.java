// Stand-in for the WebRTC library's org.webrtc.EglBase: the calls code only makes one and hands it
// to the peer connection client and releases it when the call ends; audio calls draw nothing, so
// it holds no EGL context.
package org.webrtc;

public class EglBase {

    public static EglBase create() {
        return new EglBase();
    }

    private EglBase() {
    }

    /** Ends the context; as in the library, a second release throws. */
    public void release() {
        if (released) throw new RuntimeException("This object has been released");
        released = true;
    }

    private boolean released;
}
