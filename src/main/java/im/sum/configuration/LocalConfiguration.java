/*
 * Holds the auto-login flag in memory. load reads it from the private "configuration" preferences
 * and defaults to enabled when nothing is stored. The setter changes only this copy, and save
 * writes it back with apply, which returns before the write reaches disk.
 */
package im.sum.configuration;

import android.content.Context;

/**
 * The app's settings kept on the device (its private preferences).
 */
public class LocalConfiguration {

    private static final String PREFERENCES = "configuration";
    private static final String AUTO_LOGIN = "autologin";

    private boolean autoLoginEnabled;

    public static LocalConfiguration load(Context context) {
        LocalConfiguration configuration = new LocalConfiguration();
        configuration.autoLoginEnabled = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(AUTO_LOGIN, true);
        return configuration;
    }

    public boolean isAutoLoginEnabled() {
        return autoLoginEnabled;
    }

    public void setAutoLoginEnabled(boolean enabled) {
        autoLoginEnabled = enabled;
    }

    public void save(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(AUTO_LOGIN, autoLoginEnabled).apply();
    }
}
