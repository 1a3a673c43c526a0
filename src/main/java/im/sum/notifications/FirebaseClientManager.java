/*
 * Saves and reads one string under "pushid" in the "push" preferences.
 */
package im.sum.notifications;

import android.content.Context;

import im.sum.store.SUMApplication;

/**
 * Keeps the device's push id across starts.
 */
public class FirebaseClientManager {

    private static final String PREFS = "push";
    private static final String PUSH_ID = "pushid";

    public static void savePushId(String pushId) {
        // apply writes to memory at once and to disk in the background; a null id removes the
        // entry.
        SUMApplication.app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PUSH_ID, pushId).apply();
    }

    /**
     * @return the push id saved last, or null
     */
    public static String getPushId(Context context) {
        // Any context reaches the same preferences file.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PUSH_ID, null);
    }
}
