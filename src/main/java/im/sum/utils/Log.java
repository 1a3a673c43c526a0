/*
 * Thin wrapper over android.util.Log with debug, info, warning and error levels.
 */
package im.sum.utils;

/**
 * The app's logger: every line goes to the platform log under its tag.
 */
public class Log {

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so the platform logger never
        // gets a null message.
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, String.valueOf(message), throwable);
    }
}
