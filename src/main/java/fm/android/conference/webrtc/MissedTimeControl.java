package fm.android.conference.webrtc;

import android.os.Handler;
import android.os.Looper;

import im.sum.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This runs the missed-call task once, 60 s (1000 * 60 ms) after start() on the Timer thread.
 * missedNow() runs it at once on the main thread instead.
 */
public class MissedTimeControl {
    public static final String TAG = "MissedTimeControl";
    private Timer timer = new Timer();
    private TimerTask missedTimerTask;
    private boolean isStarted;

    public MissedTimeControl(TimerTask missedTimerTask) {
        this.missedTimerTask = missedTimerTask;
        Log.d(TAG, "create");
    }

    public void start() {
        Log.d(TAG, "start " + isStarted);
        if (!isStarted) {
            timer.schedule(missedTimerTask, 1000 * 60);
            isStarted = true;
        }
    }

    public void cancel() {
        Log.d(TAG, "cancel " + isStarted);
        if (isStarted) {
            // A cancelled java.util.Timer cannot schedule again, so calling start() after cancel()
            // throws IllegalStateException.
            timer.cancel();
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
