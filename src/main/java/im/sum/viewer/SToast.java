/*
 * Shows toasts from any thread by posting each one to the main looper, using the application
 * context.
 */
package im.sum.viewer;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import im.sum.store.SUMApplication;

/**
 * Toasts from any thread: the text is shown on the main thread.
 */
public class SToast {

    public static void show(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showFast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    private static void show(String text, int duration) {
        // The toast is always posted, even from the main thread, so it appears after the caller's
        // current work finishes.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(SUMApplication.app(), text, duration).show());
    }
}
