/*
 * Declares what the call screens invoke on a call controller; soundSpeaker takes the choice as a
 * flag, while the other audio methods each take no argument and pick one fixed output.
 */
package fm.android.conference.webrtc;

import im.sum.controllers.calls.AudioDirection;

/**
 * Audio routing and UI actions a call controller offers to the call screens.
 */
public interface IEngineActionUI {
    void acceptCallUI();

    void bluetoothA2dpOn();

    void earpeaceSpeakerOn();

    AudioDirection getAudioDirection();

    boolean isFinishedBeforeUiStarted();

    void onActivityStartVideoCallUI();

    void soundSpeaker(boolean isSpeaker);

    void soundSpeakerOn();
}
