/*
 * Reads the system audio mode anew on every call and classifies it, with nothing cached.
 */
package fm.android.conference.webrtc;

import android.content.Context;
import android.media.AudioManager;

import im.sum.store.SUMApplication;

/**
 * Tells whether the device is busy with a call outside this app: a phone (GSM) call ringing or
 * going on, or another app's voice call (audio in communication mode).
 */
public class SumOutBoxCallIndicator {

    private int mode() {
        AudioManager audioManager = (AudioManager) SUMApplication.app().getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service the mode counts as normal, so both checks answer false.
        return audioManager == null ? AudioManager.MODE_NORMAL : audioManager.getMode();
    }

    public boolean isGsmCallActive() {
        int mode = mode();
        // A ringing phone counts as a phone call, as well as one in progress.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE;
    }

    public boolean isInCommunication() {
        return mode() == AudioManager.MODE_IN_COMMUNICATION;
    }
}
