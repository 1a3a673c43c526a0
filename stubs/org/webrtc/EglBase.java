// Stand-in for the WebRTC library's org.webrtc.EglBase: the calls code only makes one and hands it
// to the peer connection client; audio calls draw nothing, so it holds no EGL context.
package org.webrtc;

public class EglBase {

    public static EglBase create() {
        return new EglBase();
    }

    private EglBase() {
    }
}
