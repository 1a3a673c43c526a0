package im.sum.notifications.soundplayers;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import androidx.core.content.FileProvider;

import im.sum.notifications.NotificationSettingsManager;
import im.sum.store.SUMApplication;
import im.sum.utils.Log;

import java.io.File;

public class RingtonePlayer {
    private static final String TAG = RingtonePlayer.class.getCanonicalName();
    /**
     * Created eagerly when the class loads, so the constructor reads the saved ringtone setting
     * once, at first use of the class.
     */
    private static RingtonePlayer instance = new RingtonePlayer();

    private final Uri defaultIncomingMessageRingtoneUri = Uri.parse("android.resource://com.safeum.android/raw/incoming_gcm_message");

    private Ringtone ringtone;

    private RingtonePlayer() {
        String ringtoneFilePath = NotificationSettingsManager.getInstance().getCurrentIncomingMessageRingtoneUri();

        // A saved file is served through FileProvider. With no saved path, or one that gives no
        // ringtone, the bundled default resource is used.
        updateRingtone(ringtoneFilePath);
        if (ringtone == null)
            ringtone = RingtoneManager.getRingtone(SUMApplication.app(), defaultIncomingMessageRingtoneUri);
    }

    public static RingtonePlayer getInstance() {
        return instance;
    }

    public void mediaNotification() {
        if (!SUMApplication.app().isBusy()) {
            getInstance().play();
        }
        // Vibration does not depend on the busy state: a 500 ms buzz happens even when sound is
        // suppressed.
        if (SUMApplication.isVibrationEnable()) {
            ((Vibrator) SUMApplication.app().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
        }
    }

    public void play() {
        if (NotificationSettingsManager.getInstance().isAudioNotification()
                && NotificationSettingsManager.getInstance().isNotSilenceMode()
                && !SUMApplication.app().isBusy()) {
            // Skipping when already playing keeps a burst of messages from restarting the same
            // sound.
            if (!getInstance().ringtone.isPlaying()) {
                Log.d(TAG, "play()");
                getInstance().ringtone.play();
            }
        }
    }

    /**
     * A null path keeps the current ringtone. If FileProvider rejects the file, the error is
     * logged and the previous ringtone stays, as it does when the file gives no ringtone.
     */
    public void updateRingtone(String path) {
        if (path == null)
            return;

        try {
            Uri newRingtoneUri = FileProvider.getUriForFile(SUMApplication.app(), "com.safeum.provider", new File(path));
            Ringtone newRingtone = RingtoneManager.getRingtone(SUMApplication.app(), newRingtoneUri);
            if (newRingtone != null)
                ringtone = newRingtone;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
