/*
 * Tells whether the app is in the background by counting its started activities through the
 * lifecycle callbacks. When one activity opens another, the new one starts before the old one
 * stops, so the count does not touch zero during the switch. Only the instance held in the static
 * field is consulted.
 */
package im.sum.store;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Whether the app is in the background: no activity of it is started.
 */
public class ApplicationCycle implements ApplicationLifeCycle, Application.ActivityLifecycleCallbacks {

    private static ApplicationCycle instance;
    /**
     * Read and written only under this object's lock.
     */
    private int started;

    /**
     * Starts watching the application's activities; the application calls it from its onCreate,
     * before any activity of it starts. A new application (process) gets a new count.
     */
    public static synchronized ApplicationCycle watch(Application application) {
        instance = new ApplicationCycle();
        application.registerActivityLifecycleCallbacks(instance);
        return instance;
    }

    public static synchronized ApplicationCycle get() {
        if (instance == null) {
            // Only when the application has not called watch(): counts from now on.
            watch(SUMApplication.app());
        }
        return instance;
    }

    public synchronized boolean isBackground() {
        return started == 0;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        // Kept at zero or above. A stop with no counted start, such as one for an activity started
        // before this instance registered, leaves the count at 0.
        if (started > 0) started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
