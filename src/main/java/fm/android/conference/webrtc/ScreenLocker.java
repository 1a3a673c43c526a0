/*
 * Handles two separate things for a call screen: window flags that show it over the lock screen
 * and turn and keep the display on, and a keyguard lock that dismisses the keyguard. screenUnlock
 * and cancelScreenUnlock add and clear the flags, while keyguardUnlock and keyguardLock are used
 * as a pair around the call. A null activity makes every method do nothing.
 */
package fm.android.conference.webrtc;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.WindowManager;

/**
 * Lets a call screen show over the lock screen and keep the display on, and lifts the keyguard
 * for the time of a call.
 */
public class ScreenLocker {

    /**
     * The same three flags are added and cleared, so cancelScreenUnlock undoes exactly what
     * screenUnlock set.
     */
    private static final int FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    private final Activity activity;
    private final boolean keepLocked;
    private KeyguardManager.KeyguardLock keyguardLock;

    public ScreenLocker(Activity activity, boolean keepLocked) {
        this.activity = activity;
        this.keepLocked = keepLocked;
    }

    public void screenUnlock() {
        if (activity != null) activity.getWindow().addFlags(FLAGS);
    }

    public void cancelScreenUnlock() {
        if (activity != null) activity.getWindow().clearFlags(FLAGS);
    }

    public void keyguardUnlock() {
        // With keepLocked the keyguard is left alone, and keyguardLock then finds nothing to
        // re-enable.
        if (keepLocked || activity == null) return;
        KeyguardManager manager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (manager == null) return;
        keyguardLock = manager.newKeyguardLock(ScreenLocker.class.getSimpleName());
        keyguardLock.disableKeyguard();
    }

    public void keyguardLock() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            // Cleared so that a second keyguardLock call does nothing.
            keyguardLock = null;
        }
    }
}
