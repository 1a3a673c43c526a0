/*
 * Static helpers: a check that throws on a false condition, a thread description for log lines,
 * and a device description logged at debug level.
 */
package fm.android.conference.webrtc;

import android.os.Build;

import im.sum.utils.Log;

/**
 * Helpers of the AppRTC demo the audio manager uses.
 */
public final class AppRTCUtils {

    private AppRTCUtils() {
    }

    public static void assertIsTrue(boolean condition) {
        // Throws whether or not Java assertions are enabled, unlike an assert statement.
        if (!condition) throw new AssertionError("Expected condition to be true");
    }

    public static String getThreadInfo() {
        // For a thread named main with id 1 this gives "@[name=main, id=1]".
        return "@[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    public static void logDeviceInfo(String tag) {
        Log.d(tag, "Android SDK: " + Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE
                + ", Brand: " + Build.BRAND + ", Device: " + Build.DEVICE + ", Model: " + Build.MODEL);
    }
}
