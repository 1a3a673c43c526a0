/*
 * Plays the call sounds through one shared instance. Every sound first checks soundAllowed, which
 * needs both the audio-notification setting and the not-silent setting. Vibration follows only the
 * app's vibration switch. The ringtone and the vibration run until stopSound, while the
 * second-line sound and the end tone play once and clean up after themselves.
 */
package fm.android.conference.webrtc;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.safeum.android.R;

import im.sum.notifications.NotificationSettingsManager;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

/**
 * Sounds of the call screens: the incoming ringtone (the phone's ringtone, with vibration), the
 * second-line tone of a call refused while busy, and the short tone at the end of a call. Sounds
 * follow the user's sound setting and the ringer mode.
 */
public class SoundsPlayer {

    private static final String TAG = "SoundsPlayer";
    /**
     * Vibrator pattern: wait 0 ms, vibrate 700 ms, pause 800 ms. With repeat index 1, the 700/800
     * pair repeats until it is cancelled.
     */
    private static final long[] VIBRATION = {0, 700, 800};
    private static SoundsPlayer instance;
    private Ringtone ringtone;

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized SoundsPlayer getInstance() {
        if (instance == null) instance = new SoundsPlayer();
        return instance;
    }

    private boolean soundAllowed() {
        NotificationSettingsManager settings = NotificationSettingsManager.getInstance();
        return settings.isAudioNotification() && settings.isNotSilenceMode();
    }

    public synchronized void playRingtone() {
        Log.d(TAG, "playRingtone");
        if (soundAllowed()) {
            // Built once and reused; a later call starts it only if it is not already playing.
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(SUMApplication.app(),
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            if (ringtone != null && !ringtone.isPlaying()) ringtone.play();
        }
        // Checked separately from soundAllowed, so the phone can vibrate while the ringtone is
        // muted.
        if (SUMApplication.isVibrationEnable()) vibrationSignal();
    }

    public synchronized void stopSound() {
        // The ringtone object is kept, so the next playRingtone reuses it.
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        stopVibrationSignal();
    }

    public void playSecondLineCall() {
        if (!soundAllowed()) return;
        MediaPlayer player = MediaPlayer.create(SUMApplication.app(), R.raw.ringtone_secondline);
        if (player != null) {
            // Each call makes its own player, which is released when it finishes; a null from
            // create means the sound is skipped.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    public void playFinishCall() {
        if (!soundAllowed()) return;
        try {
            // Uses the voice-call stream at volume 80 of 100 and plays the acknowledge tone for
            // 300 ms. The constructor throws a RuntimeException when the tone generator cannot be
            // set up; that is logged and ignored.
            new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80).startTone(ToneGenerator.TONE_PROP_ACK, 300);
        } catch (RuntimeException e) {
            Log.e(TAG, "playFinishCall", e);
        }
    }

    public void vibrationSignal() {
        Vibrator vibrator = vibrator();
        if (vibrator != null) vibrator.vibrate(VIBRATION, 1);
    }

    public void stopVibrationSignal() {
        Vibrator vibrator = vibrator();
        if (vibrator != null) vibrator.cancel();
    }

    private static Vibrator vibrator() {
        return (Vibrator) SUMApplication.app().getSystemService(Context.VIBRATOR_SERVICE);
    }
}
