/*
 * Wraps one Guava EventBus held by a single eagerly created instance. register, unregister and
 * post pass straight to the bus, and e adds a debug log line before posting.
 */
package im.sum.event;

import com.google.common.eventbus.EventBus;

import im.sum.utils.Log;

/**
 * The app's event bus: subscribers get posted events by their @Subscribe methods. Debug events
 * (e) are logged and posted too.
 */
public class EventController {

    private static final String TAG = "Debugger";
    private static final EventController INSTANCE = new EventController();

    private final EventBus bus = new EventBus(EventController.class.getSimpleName());

    public static EventController getInstance() {
        return INSTANCE;
    }

    public static void e(Object debugEvent) {
        // The event is logged through its toString, e.g. DebugArg's field list, before subscribers
        // see it.
        Log.d(TAG, String.valueOf(debugEvent));
        INSTANCE.post(debugEvent);
    }

    public void post(Object event) {
        bus.post(event);
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }
}
