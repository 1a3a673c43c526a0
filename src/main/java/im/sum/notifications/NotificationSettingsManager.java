/*
 * A lazily created singleton with no fields of its own: each getter reads the preferences or the
 * AudioManager afresh, so a change made elsewhere shows on the next call.
 */
package im.sum.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import im.sum.store.SUMApplication;

/**
 * The user's notification settings, kept in the app's preferences: sounds on or off (on by
 * default) and the chosen message ringtone file.
 */
public class NotificationSettingsManager {

    private static final String PREFS = "notification_settings";
    private static final String AUDIO_NOTIFICATION = "audio_notification";
    private static final String RINGTONE = "incoming_message_ringtone";
    private static NotificationSettingsManager instance;

    public static synchronized NotificationSettingsManager getInstance() {
        // Synchronizing on the class makes two first callers share one instance.
        if (instance == null) instance = new NotificationSettingsManager();
        return instance;
    }

    private SharedPreferences prefs() {
        return SUMApplication.app().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isAudioNotification() {
        // Unset means on.
        return prefs().getBoolean(AUDIO_NOTIFICATION, true);
    }

    /** The ringer is in normal mode (neither silent nor vibrate). */
    public boolean isNotSilenceMode() {
        AudioManager audioManager = (AudioManager) SUMApplication.app().getSystemService(Context.AUDIO_SERVICE);
        // If the audio service is unavailable, the method answers true, as if the ringer were
        // normal.
        return audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /** Path of the chosen ringtone file, or null for the default one. */
    public String getCurrentIncomingMessageRingtoneUri() {
        // Null until a file has been chosen and saved under this key.
        return prefs().getString(RINGTONE, null);
    }
}
