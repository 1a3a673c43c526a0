// Stand-in for the WebRTC library's org.webrtc.DtmfSender: checks tone requests as the library
// does and, as there is no RTP stream to put them in, records each accepted tone string in order
// (sentTones()) so that a test can see what the keypad sent.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class DtmfSender {

    private static final String VALID_TONES = "0123456789*#ABCDabcd,";

    private final PeerConnection owner;
    private final List<String> sent = new ArrayList<>();

    DtmfSender(PeerConnection owner) {
        this.owner = owner;
    }

    /** True while the peer connection is open. */
    public boolean canInsertDtmf() {
        // The library also needs telephone-event to be agreed with the remote side, so this can be
        // true where the library would say false.
        return !owner.isClosed();
    }

    /**
     * Duration 40..6000 ms and a gap of at least 30 ms, tones from 0-9, A-D, * and # (comma is a
     * pause); anything else is refused with false, as by the library.
     */
    public boolean insertDtmf(String tones, int duration, int interToneGap) {
        if (!canInsertDtmf() || tones == null) return false;
        if (duration < 40 || duration > 6000 || interToneGap < 30) return false;
        for (int i = 0; i < tones.length(); i++) {
            if (VALID_TONES.indexOf(tones.charAt(i)) < 0) return false;
        }
        synchronized (sent) {
            sent.add(tones);
        }
        return true;
    }

    /** Stand-in only: the tone strings accepted so far, oldest first. */
    public List<String> sentTones() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
