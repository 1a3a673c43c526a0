package fm.android.conference.webrtc;

import android.os.Handler;
import android.os.Looper;

import im.sum.utils.Log;

import java.util.TimerTask;

/**
 * This runs the missed-call task once, 60 s (1000 * 60 ms) after start() on the main thread.
 * missedNow() runs it at once on the main thread instead.
 */
public class MissedTimeControl {
    public static final String TAG = "MissedTimeControl";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isCanceled;
    private TimerTask missedTimerTask;
    private boolean isStarted;

    public MissedTimeControl(TimerTask missedTimerTask) {
        this.missedTimerTask = missedTimerTask;
        Log.d(TAG, "create");
    }

    public void start() {
        Log.d(TAG, "start " + isStarted);
        if (!isStarted && !isCanceled) {
            handler.postDelayed(missedTimerTask, 1000 * 60);
            isStarted = true;
        }
    }

    public void cancel() {
        Log.d(TAG, "cancel " + isStarted);
        if (isStarted) {
            // Once cancelled, the timer does not start again.
            handler.removeCallbacks(missedTimerTask);
            isCanceled = true;
            isStarted = false;
        }
    }

    public void missedNow() {
        Log.d(TAG, "missedNow");
        cancel();
        Handler missedHandler = new Handler(Looper.getMainLooper());
        missedHandler.post(missedTimerTask);
    }
}
